/*
 * Builds a scrolling help screen from a numbered series of HTML string resources and lets the
 * options menu jump to one section. onCreate fills the webViews array in order, one WebView per
 * text, and appends each WebView to the help layout. onOptionsItemSelected maps a menu item to an
 * array index and scrolls the NestedScrollView to that WebView's top. Any index the menu uses must
 * be below TEXT_HELP_MAX, since webViews has exactly that length.
 */
package com.norritix.serge.metaldetector;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;

import system.SettingsStore;

public class HelpActivity extends AppCompatActivity {
    /**
     * Indexed by section number: entry i shows resource text_help{i}, and menu targets index into
     * this array.
     */
    WebView[] webViews;
    NestedScrollView scrollView;
    Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();

        setContentView(R.layout.activity_help_web);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CollapsingToolbarLayout collapsingToolbar
                = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        scrollView = (NestedScrollView) findViewById(R.id.scrollview);
        collapsingToolbar.setTitle(getString(R.string.menu_help));

        LinearLayout helpLayout = (LinearLayout) findViewById(R.id.help_layout);
        int maxCount = resources.getInteger(R.integer.TEXT_HELP_MAX);
        webViews = new WebView[maxCount];
        for (int i = 0; i< maxCount; i++) {
            // Each resource is looked up by name; for example, with TEXT_HELP_MAX 8 the loop reads
            // text_help0 through text_help7. Each one must exist, because getIdentifier returns 0
            // for a missing name and getString then throws.
            String strId = "text_help" + i;
            int textId = resources.getIdentifier(strId, "string", this.getPackageName() );
            String strParam = "";
            // Only the last text receives the app version as its format argument.
            if (i == maxCount-1) strParam = SettingsStore.getAppVersion(this);
            String strHelp = getString(textId, strParam);
            webViews[i] = new WebView(this);
            webViews[i].loadData(strHelp, "text/html; charset=UTF-8", null);

            helpLayout.addView(webViews[i]);
        }


     }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int target;
        switch (item.getItemId()) {

            case R.id.menu_help0:
                target = 0;
                break;

            case R.id.menu_help1:
                target = getResources().getInteger(R.integer.menu_help_features);
                break;

            case R.id.menu_help2:
                target = getResources().getInteger(R.integer.menu_help_first_start);
                break;

            case R.id.menu_help3:
                target = getResources().getInteger(R.integer.menu_help_detector);
                break;

            case R.id.menu_help4:
                target = resources.getInteger(R.integer.menu_help_options);
                break;

            case R.id.menu_help5:
                target = resources.getInteger(R.integer.menu_help_signal);
                break;

            case R.id.menu_help6:
                target = resources.getInteger(R.integer.menu_help_policy);
                break;

            case R.id.menu_help7:
                // This is the last section, the one that received the app version in onCreate.
                target = resources.getInteger(R.integer.TEXT_HELP_MAX)-1;
                break;

            default:
                // Unlisted items, such as the Up arrow, scroll to the first section before super
                // handles them.
                target = 0;
                break;
        }

        // The scroll is posted so it runs after pending layout, when the WebView's getTop reflects
        // its place in the layout. target is final so the Runnable can capture it.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, webViews[target].getTop() );
            }
        });

        return super.onOptionsItemSelected(item);
    }
}
