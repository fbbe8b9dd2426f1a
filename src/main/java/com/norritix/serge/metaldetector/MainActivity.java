/*
 * Hosts the main three-tab screen and ties HeavyService to this activity's visibility. onCreate
 * builds the tabs and a ViewPager with user swiping turned off, so two listeners keep the tabs and
 * the pager in step. It then loads settings and checks that the chosen sensor exists. onResume
 * starts the service with a plain intent and onPause stops it. A local broadcast from the
 * service's exit path closes the activity, and the options menu opens help, the policy text or an
 * about message that includes the version.
 */
package com.norritix.serge.metaldetector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import sensor.SensorSelector;

import options.DetectMetalTab;
import options.MetalOptionsTab;
import options.SignalTabFragment;

import service.HeavyService;

import system.CViewPager;
import system.SettingsStore;

public class MainActivity extends AppCompatActivity {

    /**
     * HeavyService's Exit broadcasts FINISH_ACTIVITY; registered from onCreate to onDestroy.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Creates the fragment for a tab position: 0 is detect, 1 is options and 2 is signal.
     * FragmentPagerAdapter calls getItem only when it has no fragment yet for that position.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Taken from the tab layout, so it is 3 here. getItem returns null for any position above
         * 2, so the count must not exceed the cases listed.
         */
        int tabCount;

        TabPagerAdapter(FragmentManager fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            Log.i("MAIN_ACTIVITY", "Fragment getItem " + String.valueOf(position));
            Fragment f;
            switch (position) {
                case 0:
                    f = new DetectMetalTab();
                    break;

                case 1:
                    f = new MetalOptionsTab();
                    break;

                case 2:
                    f = new SignalTabFragment();
                    break;

                default:
                    f = null;
                    break;
            }

            return f;
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }


    /**
     * Returns true for every item, including unlisted ones, which marks each selection as handled
     * without passing it to the superclass.
     */
    private boolean handleMenuItem(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_help:
                startActivity(new Intent(MainActivity.this, HelpActivity.class));
                break;

            case R.id.menu_policy:
                SettingsStore.showMessage(MainActivity.this, R.string.help_info_policy);
                break;

            case R.id.menu_about:
                String version = SettingsStore.getAppVersion(this);
                SettingsStore.showFormattedMessage(MainActivity.this, R.string.help_info_about, version);
                break;

        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.menu_detect)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.menu_options)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.menu_signal)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // The tab count is read after the three addTab calls, so the adapter sees 3.
        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        final CViewPager pager = (CViewPager) findViewById(R.id.viewpager);
        pager.setPageScrolling(false); // disable page scrolling by user
        pager.setAdapter(adapter);
        // Keeps the tabs in step with the pager; the tab listener below covers the other
        // direction, and with swiping off it is the only way pages change.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition()); // when the tab is clicked the pager swipe content to the tab position
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        pager.setCurrentItem(0);

        // initialise settings with the app name
        SettingsStore.initSettings(this, new String[] {"METAL_DETECTOR"},
                new String[] {getResources().getString(R.string.app_name)});

        // Settings are initialised and loaded before SENSOR_TYPE is read below.
        SettingsStore.loadSettings(this);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(finishReceiver, new IntentFilter("MainActivity.FINISH_ACTIVITY"));

        // check if selected sensor exists
        int[] sensorList = getResources().getIntArray(R.array.integer_sensor_list);
        // SENSOR_TYPE is an index into integer_sensor_list; for example, a stored 1 picks the
        // second entry. The value must lie within the array's length.
        int iSelectedSensor = sensorList[SettingsStore.getInt(this, "SENSOR_TYPE")];
        // Only an alert is shown; the activity keeps running when the sensor is missing.
        if (!SensorSelector.checkSensorAvailable(this, iSelectedSensor, false))
            SettingsStore.showAlert(this, R.string.text_error, R.string.text_magnetic_sensor_error);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the service runs its onDestroy, which stops monitoring and releases any wake
        // lock it still holds.
        stopService(new Intent(MainActivity.this, HeavyService.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The intent has no action, so HeavyService's onStartCommand takes its foreground branch
        // and reads the FOREGROUND2_SPEED interval.
        startService(new Intent(MainActivity.this, HeavyService.class));

    }


}
