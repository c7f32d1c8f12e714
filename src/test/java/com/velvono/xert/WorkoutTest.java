package com.velvono.xert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.velvono.xert.pro.R;
import com.velvono.xert.web_api_interface.SelectedWorkoutFragment;
import com.velvono.xert.web_api_interface.XertAuthHelper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.AccountServer;

// The workout tabs of the ride screen and a workout ridden on a simulated ANT+ trainer.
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
        AtomicReference<Boolean> signedIn = new AtomicReference<>();
        new XertAuthHelper().loginAsync(app, "rider", "pedal123", (e, ok) -> signedIn.set(ok));
        LoginTest.waitFor(() -> signedIn.get() != null);
        service = Robolectric.buildService(MainService.class).create().get();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void selectedWorkoutShowsItsNameAndGraph() throws Exception {
        main.doStartNewWorkout(main.findViewById(R.id.container_view));
        View screen = main.getWindow().getDecorView();
        LoginTest.waitFor(() -> find(screen, TextView.class, "Tempo Builder") != null);
        assertNotNull(find(screen, TextView.class, "Tempo Builder"));
        GraphView graph = screen.findViewById(R.id.graph_view);
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertEquals(2, graph.getSeries().size());
    }
}
