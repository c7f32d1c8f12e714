/*
 * Implements ServiceConnection with empty handlers, so binding through it neither uses the
 * received binder nor reacts to disconnection.
 */
package lorvevo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ChildProcessConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
