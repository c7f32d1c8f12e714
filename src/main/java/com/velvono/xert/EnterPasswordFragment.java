/*
 * Wires the password screen. onCreateView inflates the layout, onViewCreated finds the field and
 * the two buttons, and taps pass through handleButtonTapWithRunnable into onNextButton or
 * onBackButton, which call the Listener. Sign-in starts disabled, and the watcher from
 * passwordLengthChecker sets it again on each edit. Because onResume and onLoginError clear the
 * field with setText, that same watcher disables the button again.
 */
package com.velvono.xert;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvono.xert.UI.UI;
import com.velvono.xert.Utils.MainThread;
import com.velvono.xert.pro.R;

/**
 * Password step of login. It enables sign-in once the field is long enough and passes the text as
 * typed to the Listener.
 */
public class EnterPasswordFragment extends BaseLoginFragment {

    /**
     * May stay null; onBackButton and onNextButton then do nothing.
     */
    public Listener listener;
    /**
     * Both views are assigned in onViewCreated; onLoginError and onResume dereference
     * passwordEditField, so they need that step to have run.
     */
    public Button signInButton;
    public EditText passwordEditField;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void didTapBack();

        void didTapSignInWithPassword(String password);
    }

    public static EnterPasswordFragment newInstance() {
        return new EnterPasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_password, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View rView, Bundle savedInstanceState) {
        super.onViewCreated(rView, savedInstanceState);

        signInButton = rView.findViewById(R.id.login_sign_in_button);
        // Starts disabled because the watcher reacts only to later edits, not to the empty
        // starting text.
        signInButton.setEnabled(false);

        passwordEditField = rView.findViewById(R.id.password);
        passwordEditField.addTextChangedListener(passwordLengthChecker());
        passwordEditField.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Returns true while sign-in is disabled, consuming any editor action so the
                // keyboard's default handling does not run; once enabled, Done submits and false
                // lets the default handling follow.
                boolean enabled = signInButton.isEnabled();
                if (actionId == EditorInfo.IME_ACTION_DONE  && enabled) {
                    // Calls onNextButton directly, without the handleButtonTapWithRunnable wrapper
                    // that the button tap goes through.
                    onNextButton();
                }
                return !enabled;
            }
        });

        Util.constScaleText(passwordEditField);

        UI.onClick(signInButton, new Runnable() {
            @Override
            public void run() {
                handleButtonTapWithRunnable(new Runnable() {
                    @Override
                    public void run() {
                        onNextButton();
                    }
                });
            }
        });

        Button backButton = rView.findViewById(R.id.login_back_button);

        UI.onClick(backButton, new Runnable() {
            @Override
            public void run() {
                handleButtonTapWithRunnable(new Runnable() {
                    @Override
                    public void run() {
                        onBackButton();
                    }
                });
            }
        });

        passwordEditField.requestFocus();
    }

    public final void onBackButton() {
        if (listener != null) {
            listener.didTapBack();
        }
    }

    public final void onNextButton() {
        if (listener != null) {
            // The text is handed over as typed. Nothing happens if no listener is set.
            listener.didTapSignInWithPassword(passwordEditField.getText().toString());
        }
    }

    public void onLoginError(){
        // Clears the field on the calling thread, which also disables sign-in through the watcher;
        // only the keyboard and focus work is handed to MainThread.run.
        passwordEditField.setText("");

        MainThread.run(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();

                // Skips showing the keyboard if the fragment has no activity by the time the
                // runnable runs, or if the system returns no InputMethodManager.
                if (activity != null) {
                    if (passwordEditField != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (imm != null) {
                            imm.showSoftInput(passwordEditField, 0);
                            passwordEditField.requestFocus();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing on each resume means the password must be typed again after returning to this
        // screen.
        passwordEditField.setText("");
        passwordEditField.requestFocus();
    }

    /**
     * Makes a new watcher on each call; with the minimum of 4, "abc" leaves sign-in disabled and
     * "abcd" enables it.
     */
    public final TextWatcher passwordLengthChecker() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String password = editable.toString();
                // Length is counted on the text as typed, which is also what onNextButton sends.
                signInButton.setEnabled(password.length() >= 4);
            }
        };

        return textWatcher;
    }
}
