/*
 * Walks LoginActivity through its steps under Robolectric, with AccountServer running for the
 * whole class: the user name step, the password step, sign-in and a later start that uses a stored
 * token. Every test begins signed out and with no ClickFilter instance. The static helpers
 * waitFor, enterPassword and nextStarted are shared, and DashboardTest and PeriodStatisticsTest
 * use waitFor to pump the main looper while network answers arrive on other threads.
 */
package com.velvono.xert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.velvono.xert.UI.ClickFilter;
import com.velvono.xert.pro.R;
import com.velvono.xert.web_api_interface.XertAuthHelper;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import standin.server.AccountServer;

// JDK TLS on both ends: with Conscrypt installed first, the JDK's own TLS classes fail to load.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AccountServer.start();
    }

    @AfterClass
    public static void stopServer() {
        AccountServer.stop();
    }

    @Before
    public void signedOut() throws Exception {
        // Clears the signed-in user, so a token stored by an earlier test can't carry the start
        // screen past the user name step.
        XertAuthHelper.logout();
        ClickFilter.Instance = null; // the app is new in each test, so no earlier tap to filter
    }

    // Runs the main looper until done holds; answers arrive on okhttp's threads.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of about 20 ms, roughly ten seconds; when done never holds, it
        // returns without failing, and the caller's own assertions report the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static LoginActivity enterPassword(String password) throws InterruptedException {
        // The user name step is shown once state is 1 and the field exists; typing any earlier
        // would find no view.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> login.state == 1 && login.findViewById(R.id.username) != null);
        ((EditText) login.findViewById(R.id.username)).setText("rider");
        // Next leads to the password step; the password is typed in, but pressing sign-in is left
        // to each test.
        login.findViewById(R.id.login_next_button).performClick();
        waitFor(() -> login.findViewById(R.id.password) != null);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    static Intent nextStarted(LoginActivity login) throws InterruptedException {
        // peek leaves the intent queued, and getNextStartedActivity removes it, so a later call
        // sees only a newer start.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void signInReachesDashboardWithTheAthletesValues() throws Exception {
        LoginActivity login = enterPassword("pedal123");
        login.findViewById(R.id.login_sign_in_button).performClick();
        assertEquals(DashboardActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("rider", XertAuthHelper.getUser());
        // The athlete's threshold of 265 W comes from the server and is what DefaultParameters
        // holds after sign-in.
        assertEquals(265, new DefaultParameters().mAthleteParameters.CriticalPower.intValue());
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        LoginActivity login = enterPassword("pedal999");
        login.findViewById(R.id.login_sign_in_button).performClick();
        waitFor(() -> login.loginErrorView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, login.loginErrorView.getVisibility());
        // No user key is kept after the server refuses the password.
        assertNull(XertAuthHelper.getCurrentUserKey());
    }

    @Test
    public void shortPasswordIsRefusedBeforeAnyRequest() throws Exception {
        LoginActivity login = enterPassword("abc");
        // Three characters leave the sign-in button disabled, and the keyboard's Done action
        // records no password either.
        assertFalse(login.findViewById(R.id.login_sign_in_button).isEnabled());
        ((EditText) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(login.passwordEntered);
    }

    // The stored-token check answers after the start screen went to the background
    @Test
    public void lateAnswerAfterTheScreenStoppedStillShowsTheUserNameStep() throws Exception {
        ActivityController<LoginActivity> start = Robolectric.buildActivity(LoginActivity.class).create().start().resume();
        LoginActivity login = start.get();
        // State 0 is the stored-token check, before the user name step.
        assertEquals(0, login.state);
        // Saving state and stopping before the answer comes is the case under test; the answer
        // must still move state to 1.
        start.pause().saveInstanceState(new Bundle()).stop();
        waitFor(() -> login.state == 1);
        assertEquals(1, login.state);
    }

    @Test
    public void nextStartSignsInWithTheStoredToken() throws Exception {
        LoginActivity first = enterPassword("pedal123");
        first.findViewById(R.id.login_sign_in_button).performClick();
        // Consumes the first dashboard start; the token from that sign-in stays stored, since
        // nothing logs out before the second screen.
        nextStarted(first);
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(DashboardActivity.class.getName(), nextStarted(next).getComponent().getClassName());
        // State stays 0: the stored token leads straight to the dashboard, without the user name
        // step.
        assertEquals(0, next.state);
    }
}
