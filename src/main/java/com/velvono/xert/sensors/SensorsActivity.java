package com.velvono.xert.sensors;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velvono.xert.Receiver.ExternalDeviceList;
import com.velvono.xert.UI.UI;
import com.velvono.xert.Utils.ObjectRegistry;
import com.velvono.xert.home.ExternalDevicesByTypeFragment;
import com.velvono.xert.home.ExternalDevicesFragment;
import com.velvono.xert.pro.R;

/**
 * A Sensors Activity shows the external devices, grouped by type, in a fragment with a title and a back arrow.
 * The screen dismisses and returns to the previous screen when the fragment reports a dismissal
 * or when the hardware back button is pressed.
 * */
public class SensorsActivity extends AppCompatActivity {
    /**
     * Read in the constructor, before onCreate. Stays null unless the registry holds an
     * ExternalDeviceList under "deviceList", and the fragment is then given null.
     */
    public ExternalDeviceList deviceList;//device list shared through the ObjectRegistry
    public ExternalDevicesByTypeFragment sensorsFragment;//fragment that shows the devices by type

    public SensorsActivity() {
        Object obj = ObjectRegistry.instance().get("deviceList");
        if (obj instanceof ExternalDeviceList) {
            deviceList = (ExternalDeviceList) obj;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensors);

        // A new fragment is built on every onCreate, including after recreation, and replace()
        // swaps out any fragment already in the container.
        sensorsFragment = new ExternalDevicesByTypeFragment();
        sensorsFragment.setShowsTitle(true);
        sensorsFragment.setShowsBackArrow(true);
        sensorsFragment.setDeviceList(this.deviceList);
        // The fragment's own back arrow ends up in dismiss(), the same path as the hardware back
        // button.
        sensorsFragment.setListener(new ExternalDevicesFragment.Listener()
        {
            @Override
            public void didDismiss() {
                SensorsActivity.this.dismiss();
            }

            @Override
            public void didTapDeviceType(ExternalDeviceList deviceList, Fragment controller) {
            }
        });
        //display the fragment
         FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
         ft.replace(R.id.sensorsActivityContentView,sensorsFragment);
         ft.commit();
    }

    @Override
    public void onResume() {
        // Runs on every resume, not only the first, so the push transition also plays when coming
        // back to this screen.
        super.onResume();
        //push the current activity
        UI.doPushTransition(this);
    }

    @Override
    public void onBackPressed() {
        //when back is pressed, dismiss the activity
        dismiss();
    }

    /**
     * Both back paths go through here, so they finish the activity and play the pop transition the
     * same way.
     */
    public final void dismiss(){
        finish(); // reveal the previous activity
        UI.doPopTransition(this); // pop the current activity
    }
}
