/*
 * Hosts one screen chosen by the int extra under KEY_FRAGMENT: 1 shows About, 2 shows a tabbed
 * Settings screen, and any other value, including a missing extra read as -1, finishes the
 * activity before anything is added. Each chosen screen is reported to Firebase Analytics as the
 * current screen and as a VIEW_ITEM event. From the Settings tabs, sensor lists open in
 * SensorsActivity after the list is placed in ObjectRegistry. Leaving Settings with back may stop
 * the main service, and every resume sends a "SettingsActivityStarted" broadcast.
 */
package com.velvono.xert;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velvono.xert.Receiver.ExternalDeviceList;
import com.velvono.xert.Receiver.ExternalDevicesManager;
import com.velvono.xert.UI.SendLogsFragment;
import com.velvono.xert.Utils.ObjectRegistry;
import com.velvono.xert.home.ExternalDevicesFragment;
import com.velvono.xert.pro.R;
import com.velvono.xert.sensors.SensorsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FragmentLauncherActivity extends AppCompatActivity
{

    /**
     * Name of the int extra that callers set to pick the screen; static but not final.
     */
    public static String KEY_FRAGMENT = "key";
    /**
     * Set only for the Settings case; onBackPressed reads it together with calledFromService.
     */
    public boolean settingFragment;
    /**
     * Counts resumes so that the slide-in transition plays only on the first one.
     */
    public int appearanceCount = 0;

    /**
     * True when the launching intent has a "Source" extra, whatever its value; it keeps back from
     * stopping the main service.
     */
    public boolean calledFromService = false;

    public FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_launcher);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // setSupportActionBar just above makes the action bar non-null, both here and in the
        // setTitle call below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Fragment fragment = null;

        String title = "";

        Intent myIntent = getIntent(); // gets the previously created intent
        // One bundle holds the parameters of whichever VIEW_ITEM event the chosen case logs.
        Bundle bundle = new Bundle();
        if (myIntent.hasExtra("Source"))
        {
            calledFromService = true;
        }

        int type = myIntent.getIntExtra(KEY_FRAGMENT, -1);

        switch (type)
        {
            case 1:
                fragment = AboutFragment.newInstance();
                mFirebaseAnalytics.setCurrentScreen(this, FragmentLauncherActivity.class.getSimpleName(), "About");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "About");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                title = "About";
            break;

            case 2:
            {
                settingFragment = true;

                mFirebaseAnalytics.setCurrentScreen(this, FragmentLauncherActivity.class.getSimpleName(), "Settings");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Settings");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                TabbedFragmentLollipop.MyPagerAdapter.Builder builder = new TabbedFragmentLollipop.MyPagerAdapter.Builder();

                // A fresh DefaultParameters is built only to load the admin flag; building it also
                // constructs every other setting.
                DefaultParameters dp = new DefaultParameters();

                dp.admin.load();
                boolean showAdmin = dp.admin.booleanValue();

                // Tabs are added in the order Sensors, Options, an untitled logs tab and, for
                // admins, Physiology; each getter makes a new fragment whenever getInstance is
                // called.
                builder.addTab(new TabbedFragmentLollipop.MyPagerAdapter.FragmentGetter("Sensors")
                {
                    @Override
                    public Fragment getInstance()
                    {
                        ExternalDevicesFragment edf = new ExternalDevicesFragment();
                        edf.setShowsTitle(false);
                        edf.setShowsBackArrow(false);
                        // Device type taps open SensorsActivity through showDeviceList, and
                        // dismissing the fragment ends the device scan.
                        edf.setListener(new ExternalDevicesFragment.Listener() {
                            @Override
                            public void didTapDeviceType(ExternalDeviceList deviceList, Fragment fragment) {
                                showDeviceList(deviceList);
                            }

                            @Override
                            public void didDismiss()
                            {
                                ExternalDevicesManager.instance().endScan();
                            }

                        });
                        return edf;
                    }
                });

                builder.addTab(new TabbedFragmentLollipop.MyPagerAdapter.FragmentGetter("Options")
                {
                    @Override
                    public Fragment getInstance()
                    {
                        return PreferenceFragmentStandalone.newInstance("Options");
                    }
                });
                builder.addTab(new TabbedFragmentLollipop.MyPagerAdapter.FragmentGetter("")
                {
                    @Override
                    public Fragment getInstance()
                    {
                        return new SendLogsFragment();
                    }
                });
                if (showAdmin)
                {
                    builder.addTab(new TabbedFragmentLollipop.MyPagerAdapter.FragmentGetter(DefaultParameters.AthleteParameters.label) {
                        @Override
                        public Fragment getInstance() {
                            // AthleteParameters.label is both the tab title and the category the
                            // preference fragment is built for, so the two always match.
                            return PreferenceFragmentStandalone.newInstance(DefaultParameters.AthleteParameters.label);
                        }
                    });
                }

                fragment = TabbedFragmentLollipop.newInstance(null, builder, false);
                title = "Settings";
            }
            break;

            default:
                // The return is needed: fragment is still null here, and the setTitle and
                // transaction steps below would use it.
                finish();
                return;
        }


        getSupportActionBar().setTitle(title);


        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment);

        transaction.commit();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (appearanceCount == 0)
        {
            // Only the first resume animates; later resumes, such as coming back from
            // SensorsActivity, skip it.
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        }
        appearanceCount++;

        Intent intent = new Intent();
        // Sent on every resume, not just the first, as an implicit broadcast that carries only the
        // action.
        intent.setAction("SettingsActivityStarted");
        sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow takes the same path as the system back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onBackPressed()
    {
        // Only Settings opened without the "Source" extra checks the service; both branches then
        // call super.onBackPressed, so the screen closes the same way either way.
        if (settingFragment && !calledFromService)
        {
            // Stop the main service when no activity is detected
            if (!MyApplication.activityIsDetected(getApplicationContext())) {
                MyApplication.stopMainService(getApplicationContext());
            }

            super.onBackPressed();
        }
        else
        {
            super.onBackPressed();
        }
        // Runs after either branch, sliding out to the right as the mirror of the left slide-in
        // used on the first resume.
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    public final void showDeviceList(ExternalDeviceList deviceList)
    {
        // The list is passed through ObjectRegistry under "deviceList" rather than through the
        // intent, and is stored before SensorsActivity starts.
        ObjectRegistry.instance().set("deviceList", deviceList);
        startActivity(new Intent(this, SensorsActivity.class));
    }

}
