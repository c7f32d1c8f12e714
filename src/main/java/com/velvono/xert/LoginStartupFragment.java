/*
 * Login startup screen: it only inflates fragment_login_startup and takes no input, and
 * LoginActivity shows it while the stored-token check runs.
 */
package com.velvono.xert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvono.xert.pro.R;

public class LoginStartupFragment extends BaseLoginFragment {

    public static LoginStartupFragment newInstance() {

        LoginStartupFragment fragment = new LoginStartupFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_login_startup, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

    }
}
