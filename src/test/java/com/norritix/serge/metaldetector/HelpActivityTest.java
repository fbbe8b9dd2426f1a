/*
 * Follows the help menu from MainActivity into HelpActivity and checks its title, the eight
 * WebView sections, the jump to one section and the Up action. Each section's text is a string
 * from text_help0 to text_help7 formatted with the version, so the last section names the app and
 * its version.
 */
package com.norritix.serge.metaldetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpShowsEverySectionScrollsToItAndGoesUp() throws Exception {
        MainActivity main = new AppHost(true).launch();
        shadowOf(main).clickMenuItem(R.id.menu_help);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The activity is built from the intent MainActivity started, as Android would launch it.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();

        assertEquals("Help", ((CollapsingToolbarLayout) help.findViewById(R.id.collapsing_toolbar)).getTitle());
        LinearLayout sections = (LinearLayout) help.findViewById(R.id.help_layout);
        assertEquals(8, sections.getChildCount());
        for (int i = 0; i < 8; i++) {
            WebView section = (WebView) sections.getChildAt(i);
            // Each section holds its string formatted with "1.0" as the version.
            assertEquals(help.getString(help.getResources().getIdentifier("text_help" + i, "string", help.getPackageName()), "1.0"),
                    shadowOf(section).getLastLoadData().data);
            // WebViews have no content height here: place each section 500 px below the last.
            section.setTop(500 * i);
            section.setBottom(500 * i + 500);
        }
        assertTrue(shadowOf((WebView) sections.getChildAt(7)).getLastLoadData().data.contains("Metal Detector 1.0"));
        // Eight sections of 500 px end at 4000, so the content is tall enough to scroll to the
        // sixth section.
        sections.setBottom(4000);
        shadowOf(help).clickMenuItem(R.id.menu_help5);
        shadowOf(Looper.getMainLooper()).idle();
        // The sixth section, index 5, starts at 500 × 5 = 2500, so the scroll view stops there.
        assertEquals(2500, help.findViewById(R.id.scrollview).getScrollY());

        // Robolectric does not carry out navigateUpTo: Up is handled and leads to MainActivity.
        assertTrue(shadowOf(help).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), help.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
