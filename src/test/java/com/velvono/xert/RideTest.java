package com.velvono.xert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.calvifen.observer.NewPbEventListener;
import com.calvifen.observer.TargetPowerEventListener;
import com.velvono.xert.Events.NewPbEvent;
import com.velvono.xert.Model.RealmWexp;
import com.velvono.xert.Receiver.BleParser;
import com.velvono.xert.Receiver.Parser;
import com.velvono.xert.pro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import io.realm.Realm;
import io.realm.RealmConfiguration;

@RunWith(RobolectricTestRunner.class)
public class RideTest {
    MainService service;
    MainActivity main;

    // From the dashboard's Ride button: the service the app starts is built the way Android would
    @Before
    public void openRide() throws Exception {
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
        // The raw sounds play as on a device
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        System.err.println("T0 " + System.currentTimeMillis());
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        System.err.println("T0b " + System.currentTimeMillis());
        dash.doRide(dash.findViewById(android.R.id.content));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        LoginTest.waitFor(() -> app.peekNextStartedService() != null);
        System.err.println("T1 " + System.currentTimeMillis());
        service = Robolectric.buildService(MainService.class, app.getNextStartedService()).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        System.err.println("T2 " + System.currentTimeMillis());
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(dash).getNextStartedActivity()).setup().get();
    }

    @After
    public void closeService() {
        System.err.println("T7 " + System.currentTimeMillis());
        service.close();
    }

    DataCell cell(String reference) {
        return main.findViewById(R.id.container_view).findViewWithTag(reference);
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Tap the Time cell, then Start: the activity the fatigue model records into
    void startActivity() {
        cell("Time").performClick();
        main.doStartNewActivity(main.findViewById(R.id.player_new_activity_layout));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A power meter's samples, one a second, posted the way BleParser posts them
    void pedal(double watts, int seconds) throws Exception {
        long t = System.currentTimeMillis();
        for (int i = 0; i <= seconds; i++)
            new BleParser.Power.BlePowerDataEvent(service, Parser.PowerDataEvent.PowerSource.Both).setPower(watts, t + i * 1000L).post(service);
    }

    @Test
    public void powerFromASensorFillsThePowerCell() throws Exception {
        System.err.println("T3 " + System.currentTimeMillis());
        startActivity();
        System.err.println("T4 " + System.currentTimeMillis());
        pedal(250, 4);
        System.err.println("T5 " + System.currentTimeMillis());
        System.err.println("T6 " + System.currentTimeMillis());
        LoginTest.waitFor(() -> "250".equals(cell("Power").dataLabel().getText().toString()));
        assertEquals("250", cell("Power").dataLabel().getText().toString());
    }
}
