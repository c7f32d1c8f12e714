/*
 * Offers a button that shares the newest in-memory log lines as plain text through the system
 * share chooser. The layout is inflated in onCreateView and the button is wired in onViewCreated
 * through UI.onClick, so its taps pass through the click filter.
 */
package com.velvono.xert.UI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;

import com.velvono.xert.Utils.XertLogger;
import com.velvono.xert.pro.R;

public class SendLogsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send_logs,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UI.onClick(view.findViewById(R.id.sendLogsButton),new Runnable() {
            @Override
            public void run() {
                sendLogs();
            }
        });
    }

    /**
     * Sends up to the last 250 entries held by XertLogger, one per line; with fewer held it sends
     * them all. Uses getActivity, so it needs the fragment to be attached.
     */
    public final void sendLogs() {
        String logs = XertLogger.last(250);

        ShareCompat.IntentBuilder.from(getActivity())
                .setType("text/plain")
                .setText(logs)
                .startChooser();
    }
}
