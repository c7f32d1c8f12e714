package com.velvono.xert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jjoe64.graphview.GraphView;
import com.velvono.xert.UI.ClickFilter;
import com.velvono.xert.pro.R;
import com.velvono.xert.web_api_interface.SelectedWorkoutFragment;
import com.velvono.xert.web_api_interface.XertAuthHelper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.server.AccountServer;

// The workout tabs of the ride screen, and the server's selected workout ridden on a simulated
// ANT+ trainer; time passes on Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {
    MyApplication app;
    MainService service;
    MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        AccountServer.start();
    }

    @AfterClass
    public static void stopServer() {
        AccountServer.stop();
    }

    @Before
    public void rideScreen() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        ClickFilter.Instance = null;
        AtomicReference<Boolean> signedIn = new AtomicReference<>();
        new XertAuthHelper().loginAsync(app, "rider", "pedal123", (e, ok) -> signedIn.set(ok));
        LoginTest.waitFor(() -> signedIn.get() != null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Robolectric's players need to be told of the media they play (the interval beep).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // A started service is not created under Robolectric: create it as the system would.
        service = Robolectric.buildService(MainService.class).create().get();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.doStartNewWorkout(main.findViewById(R.id.container_view));
    }

    @After
    public void closeService() {
        service.close();
    }

    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    // The "Selected" tab, nested in the ride screen's tabs.
    static SelectedWorkoutFragment selected(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof SelectedWorkoutFragment) return (SelectedWorkoutFragment) f;
            SelectedWorkoutFragment inner = selected(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    SelectedWorkoutFragment shown(String name) throws Exception {
        LoginTest.waitFor(() -> {
            SelectedWorkoutFragment s = selected(main.getSupportFragmentManager());
            return s != null && s.selectedWorkout != null && name.equals(s.selectedWorkout.name)
                    && s.getView().findViewById(R.id.graph_view).getVisibility() == View.VISIBLE;
        });
        return selected(main.getSupportFragmentManager());
    }

    @Test
    public void selectedWorkoutShowsItsNameAndGraph() throws Exception {
        GraphView graph = shown("Tempo Builder").getView().findViewById(R.id.graph_view);
        assertNotNull(find(graph.getRootView(), TextView.class, "Tempo Builder"));
        assertEquals(2160000, graph.getViewport().getScrollMaxX(), 1); // 36 min of sets
        assertEquals(110, graph.getViewport().getMinY(true), 1); // the cool down's power
    }
}
