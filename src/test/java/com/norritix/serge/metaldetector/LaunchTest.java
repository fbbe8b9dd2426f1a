/*
 * Checks what launching builds: a toolbar, three tabs on a pager that opens on the first, the
 * alarm view and a running service. It also checks that pausing the activity ends the service.
 * Without a magnetometer, the app shows its sensor error yet stays open, and the main menu opens
 * help and shows the policy and about texts.
 */
package com.norritix.serge.metaldetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import system.CViewPager;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchBuildsToolbarAndTabsAndStartsTheService() throws Exception {
        AppHost host = new AppHost(true);
        MainActivity activity = host.launch();

        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tablayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Detect", tabs.getTabAt(0).getText());
        assertEquals("Options", tabs.getTabAt(1).getText());
        assertEquals("Signal", tabs.getTabAt(2).getText());
        CViewPager pager = (CViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(activity.findViewById(R.id.textAlarm));
        // With a magnetometer present, no error dialog appears at launch.
        assertNull(ShadowDialog.getLatestDialog());
        // The service was created from the start intent handled during launch.
        assertNotNull(host.service);

        host.showTab(2);
        assertEquals(2, pager.getCurrentItem());
        // The signal tab's oscilloscope chart exists once its page is shown.
        assertNotNull(activity.findViewById(R.id.chartOSC));

        host.activity.pause();
        // Pausing has the app stop the service; runServices carries out that stop and clears
        // host.service.
        host.runServices();
        assertEquals(null, host.service);
    }

    @Test
    public void withoutMagnetometerTheErrorAlertShowsAndTheAppOpens() throws Exception {
        MainActivity activity = new AppHost(false).launch();
        assertEquals(activity.getString(R.string.text_magnetic_sensor_error), AppHost.dialogMessage());
        // The alert does not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void mainMenuOpensHelpAndShowsPolicyAndAbout() throws Exception {
        MainActivity activity = new AppHost(true).launch();

        shadowOf(activity).clickMenuItem(R.id.menu_policy);
        assertEquals(activity.getString(R.string.help_info_policy), AppHost.dialogMessage());

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        // The about text includes the app's version, 1.0.
        assertTrue(AppHost.dialogMessage().contains("Version 1.0"));

        shadowOf(activity).clickMenuItem(R.id.menu_help);
        assertEquals(HelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
