/*
 * Runs the user-name step of login. onViewCreated wires the field, a length watcher and a keyboard
 * action. The Next key and the button both go through processNextButtonClick and
 * handleButtonTapWithRunnable to onNextButton, which sends the trimmed name to the Listener. Focus
 * is requested directly, again on a MainThread pass, and on every resume.
 */
package com.velvono.xert;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvono.xert.UI.UI;
import com.velvono.xert.Utils.MainThread;
import com.velvono.xert.pro.R;

public class EnterUsernameFragment extends BaseLoginFragment {

    /**
     * May be null; onNextButton then sends nothing.
     */
    public Listener mListener;

    public EditText userNameEditField;

    public Button nextButton;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void didTapNextWithUserName(String userName);
    }

    public static EnterUsernameFragment newInstance() {
        return new EnterUsernameFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_username, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View rView, Bundle savedInstanceState) {
        super.onViewCreated(rView, savedInstanceState);

        userNameEditField = rView.findViewById(R.id.username);

        userNameEditField.requestFocus();
        userNameEditField.addTextChangedListener(usernameLengthChecker());
        // The watcher and this listener both read nextButton, which is assigned further down;
        // neither runs until a later edit or key press, by which time it is set.
        userNameEditField.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the Next key with an enabled button is consumed; any other action returns
                // false and keeps the keyboard's default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT &&
                        nextButton.isEnabled()) {
                    processNextButtonClick();
                    return true;
                }
                return false;
            }
        });

        Util.constScaleText(userNameEditField);

        nextButton = rView.findViewById(R.id.login_next_button);

        // Starts disabled because the watcher only reacts to edits.
        nextButton.setEnabled(false);

        UI.onClick(nextButton, new Runnable() {
            @Override
            public void run() {
                processNextButtonClick();
            }
        });

        // Repeats the focus request on a MainThread pass, on top of the direct request made
        // earlier in this method.
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                userNameEditField.requestFocus();
            }
        });
    }

    public final void processNextButtonClick() {
        handleButtonTapWithRunnable(new Runnable() {
            @Override
            public void run() {
                onNextButton();
            }
        });
    }

    public final void onNextButton() {

        if (mListener != null) {
            // Sends the trimmed text, so "  rider " arrives as "rider".
            mListener.didTapNextWithUserName(userNameEditField.getText().toString().trim());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        userNameEditField.requestFocus();
    }

    public final TextWatcher usernameLengthChecker() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Spaces alone, such as "   ", trim to length 0 and keep Next disabled; " a" trims to
            // length 1 and enables it.
            @Override
            public void afterTextChanged(Editable editable) {
                String password = editable.toString();
                // Length is counted after trimming, as the name is trimmed when it is sent.
                nextButton.setEnabled(password.trim().length() >= 1);
            }
        };

        return textWatcher;
    }

}
