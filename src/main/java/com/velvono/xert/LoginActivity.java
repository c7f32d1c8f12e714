/*
 * Runs the login flow. onCreate shows a startup fragment. With no active network connection it
 * goes straight to skipLogin; otherwise it first tries a stored token through XertAuthHelper. If
 * that fails, the username fragment is shown, then the password fragment, and attemptLogin sends
 * the entered credentials. The `state` field records which fragment is showing and drives Back
 * handling. A successful login sets up Crashlytics, writes a free-subscription default and updates
 * the signature on a background thread, then leaves through skipLogin. A failed login shows an
 * error view for a moment and then returns the controls.
 */
package com.velvono.xert;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvono.libxert.ICallback;
import com.velvono.xert.Utils.MainThread;
import com.velvono.xert.pro.R;
import com.velvono.xert.web_api_interface.XertAuthHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;

public class LoginActivity extends AppCompatActivity {

    /**
     * Opened in onCreate before the connectivity check and closed in onDestroy, so it is released
     * on the offline path as well.
     */
    public Realm realm;

    /**
     * These views and loginErrorTextView are looked up only when a connection exists. The show*
     * methods dereference them, so those methods must not run before that lookup in onCreate.
     */
    public View mProgressView;
    public View loginControlsView;
    public View loginErrorView;

    public TextView loginErrorTextView;

    /**
     * Which screen is showing: 0 startup, 1 username, 2 password. onBackPressed reads it to choose
     * between finishing and going back.
     */
    public int state = 0;

    /**
     * Each screen is created once per activity and reused across transitions, so the username and
     * password fragments get a fresh listener each time they are shown.
     */
    public LoginStartupFragment startupScreen = LoginStartupFragment.newInstance();
    public EnterUsernameFragment userNameScreen = EnterUsernameFragment.newInstance();
    public EnterPasswordFragment passwordScreen = EnterPasswordFragment.newInstance();

    /**
     * Set by the fragment listeners and read together by attemptLogin. The username is kept while
     * the user moves between the two screens.
     */
    public String userNameEntered;
    public String passwordEntered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); // Set day mode by default in the app
        setContentView(R.layout.activity_login);


        // The keyboard stays hidden on the startup screen and is only requested once the
        // stored-token check fails.
        hideKeyboard();
        showStartupScreen();


        realm = Realm.getDefaultInstance();


        // Without an active connection neither login path can run, so the activity hands over to
        // skipLogin and returns before any view lookup.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (!isConnected) {
            skipLogin();
            return;
        }

        loginControlsView = findViewById(R.id.loginControlsView);
        mProgressView = findViewById(R.id.login_progress);
        loginErrorView = findViewById(R.id.loginErrorView);
        loginErrorTextView = findViewById(R.id.loginErrorTextView);
        loginErrorTextView.setText(getString(R.string.error_incorrect_password));

        XertAuthHelper xertAuthHelper = new XertAuthHelper();
        // The saved token is tried first. On success, loginSuccessful runs directly on the
        // callback's thread, which works because it passes its work to a background task. On
        // failure, the keyboard and username screen are shown through the main thread.
        xertAuthHelper.authWithStoredTokenAsync(getApplicationContext(),
                new ICallback<Boolean>() {
            @Override
            public void onResult(Exception e, Boolean value) {
                if(value) {
                    loginSuccessful();
                } else {
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            showKeyboard();
                            showEnterUserNameScreen();
                        }
                    });
                }
            }
        }, new ICallback<Boolean>() {
            @Override
            public void onResult(Exception e, Boolean success) {
            }
        });

    }




    // Hides the software keyboard
    public final void hideKeyboard(){
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    // Shows the software keyboard
    public final void showKeyboard(){
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    public final void showStartupScreen(){

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace clears whatever fragment the container held, so the startup screen is the only
        // one shown.
        transaction.replace(R.id.loginControlsView, startupScreen);
        transaction.commit();


    }

    public final void showEnterUserNameScreen(){

        try {

            userNameScreen.setListener(new EnterUsernameFragment.Listener() {
                @Override
                public void didTapNextWithUserName(String userName) {
                    userNameEntered = userName;
                    proceedToPasswordScreen();
                }
            });

            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.loginControlsView, userNameScreen);
            // commitAllowingStateLoss lets the commit proceed even if the activity state has
            // already been saved, because this is reached from the asynchronous token check.
            transaction.commitAllowingStateLoss();

            state = 1;
        } catch (Exception e) {}
    }

    /**
     * Adds the password fragment and removes the username fragment in one transaction, so both
     * slide left together. The username stays in userNameEntered.
     */
    public final void proceedToPasswordScreen(){

        passwordScreen.setListener(new EnterPasswordFragment.Listener() {
            @Override
            public void didTapBack() {
                goBackToUsernameScreen();
            }

            @Override
            public void didTapSignInWithPassword(String password) {
                passwordEntered = password;
                attemptLogin();
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        transaction.add(R.id.loginControlsView, passwordScreen);
        transaction.remove(userNameScreen);
        transaction.commit();

        state = 2;
    }

    /**
     * Mirror of proceedToPasswordScreen with right-slide animations. The username fragment is
     * re-added with the listener it already has.
     */
    public final void goBackToUsernameScreen(){

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        transaction.remove(passwordScreen);
        transaction.add(R.id.loginControlsView, userNameScreen);
        transaction.commit();

        state = 1;

    }

    /**
     * Swaps the controls for the progress indicator on the main thread, then starts the network
     * login. onLoginError later restores the controls, and loginSuccessful leaves the activity.
     */
    public void attemptLogin(){

        MainThread.run(new Runnable() {
            @Override
            public void run() {
                showProgressView(true);
                showLoginControlsView(false);
            }
        });

        loginAsync(userNameEntered, passwordEntered);
    }

    public final void loginAsync(String username, String password){
        XertAuthHelper xertAuthHelper = new XertAuthHelper();

        // The result callback moves to the main thread before changing views or fragments.
        xertAuthHelper.loginAsync(getApplicationContext(), username, password, new ICallback<Boolean>() {
            @Override
            public void onResult(Exception exception, Boolean value) {
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        if(value) {
                            hideKeyboard();
                            loginSuccessful();
                        } else {
                            onLoginError();
                        }
                    }
                });
            }
        });
    }

    public final void showLoginErrorView(final boolean show) {
        loginErrorView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public final void showProgressView(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    public final void showLoginControlsView(final boolean show){
        loginControlsView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Performed when login fails
     */
    public final void onLoginError(){
        showProgressView(false);
        showLoginControlsView(true);
        showLoginErrorView(true);
        MainThread.runAfterDelayInMillis(1500, new Runnable() {
            @Override
            public void run() {
                showLoginErrorView(false);
                showLoginControlsView(true);
                passwordScreen.onLoginError();
            }
        });
    }

    /**
     * Tags crash reports with the user from XertAuthHelper.getUser, so it belongs after
     * authentication succeeds. It also enables collection and sends any reports stored earlier.
     */
    public final void setUpCrashlytics() {
        FirebaseCrashlytics mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setUserId(XertAuthHelper.getUser());
        mCrashlytics.setCrashlyticsCollectionEnabled(true);
        mCrashlytics.sendUnsentReports();
    }
    public final void loginSuccessful(){
        setUpCrashlytics();

        try {

            DefaultParameters defaultParameters = new DefaultParameters();
            defaultParameters.subscription.setValue(DefaultParameters.SubscriptionType.Free.type); // set default subscription to free

			// updateSignature runs on AsyncTask's background executor and skipLogin follows it
			// there, so the dashboard opens only after that call returns. If scheduling throws,
			// the catch leaves at once.
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					XertAuthHelper xertAuthHelper = new XertAuthHelper();
					xertAuthHelper.updateSignature();
                    skipLogin();
				}
			});

        } catch (Exception e) {
            e.printStackTrace();
            skipLogin();
        }

    }



    @Override
    public void onDestroy(){
        super.onDestroy();
        if(realm != null) {
            realm.close();
        }
    }

    /**
     * On the startup or username screen Back finishes the activity. On the password screen it
     * returns to the username screen instead.
     */
    @Override
    public void onBackPressed() {

        if(state == 0 || state == 1){
            finish();
        } else if (state == 2){
            goBackToUsernameScreen();
        }
    }

    /**
     * Launches the Dashboard Activity and closes this one
     */
    public final void skipLogin(){
        // A launcher start (ACTION_MAIN) or an intent without an action opens DashboardActivity.
        // Any other action only finishes, returning to whatever started the login.
        String action = getIntent().getAction();

        if(Intent.ACTION_MAIN.equals(action) || action == null){
            Intent dashboardIntent = new Intent(getApplicationContext(), DashboardActivity.class);
            finish();
            startActivity(dashboardIntent);
        } else {
            finish();
        }
    }



}
