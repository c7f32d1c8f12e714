/*
 * Keeps one BLE GATT connection to a device whose address a bound client passes in, and relays its
 * data between the device and parser interfaces that the client supplies. The client calls
 * register through the binder. That queues reconnectRunnable on a single-thread executor, which
 * throttles attempts, tears down any previous GATT and calls initBleConnection. The GATT callback
 * then discovers services, asks the client for one parser interface per matching characteristic
 * and marks the connection ready. Notifications and reads go to the parsers on parserExecutor.
 * Parser writes pass through sendQueue, and descriptor writes through descriptor_queue, so each
 * waits for the previous one to complete. closeConnection, run on unbind or destroy, stops
 * reconnection, disconnects and closes the GATT, and stops the workaround scan.
 */
package lorvevo;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.velvono.xert.ParameterType;
import com.velvono.xert.Receiver.BleMultiprocessReceiver;
import com.velvono.xert.Util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class represents a BLE connection. Use bindService(Intent intent, ServiceConnection conn, int flags)
 * to create and maintain a connection.
 */
public class BleReceiverService extends Service {
    public static final String TAG = BleReceiverService.class.getSimpleName();

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Device address the binder's reconnect() uses; closeConnection sets it to null, so
     * reconnect() does nothing after the connection is closed.
     */
    public String mac;

    public static int N_PROCESSES = 16;
    /**
     * Values stored in mConnectionState. isConnected counts both CONNECTED and CONNECTED_AND_READY
     * as connected, while processSendQueue sends only in CONNECTED_AND_READY.
     */
    public static final int STATE_CONNECTING = -1;
    public static final int STATE_CONNECTED = -2;
    public static final int STATE_CONNECTED_AND_READY = -3;
    public static final int STATE_DISCONNECTING = -4;
    public static final int STATE_CLOSED = -5;
    public static final int STATE_DISCONNECTED = 0;
    /**
     * Monitor for the timed waits: up to 5000 ms for a disconnect and the 1600 ms pause before
     * discovery. The GATT callback calls notifyAll on it after each connection-state change and
     * each service discovery, which can end those waits early.
     */
    public final Object mLock = new Object();
    /**
     * Written by the reconnect thread, the GATT callback thread and closeConnection, and read by
     * binder calls and processSendQueue.
     */
    public int mConnectionState;
    /**
     * Replaced with a new GATT on each initBleConnection and set to null by closeConnection.
     */
    public WeakReference<BluetoothGatt> mGatt;
    /**
     * Client callback stored by register. It is told about connection-state changes and asked for
     * parser interfaces during service discovery.
     */
    public IReceiverCallbackInterface mCallback;
    /**
     * Minimum gap, in milliseconds, between the starts of two reconnection attempts.
     */
    public static final long MIN_RECONNECT_PERIOD = 1000;
    public IReceiverInterface.Stub mBinder = new IReceiverInterface.Stub() {

        @Override
        public int getPid() throws RemoteException {
            return android.os.Process.myPid();
        }

        @Override
        public void register(String mac, IReceiverCallbackInterface callback) throws RemoteException {
            mCallback = callback;
            if (mac != null) {
                reconnectDevice(mac, false);
                setMac(mac);
            }

        }

        @Override
        public void reconnect() throws RemoteException {
            if (getMac() != null) {
                reconnectDevice(mac, false);
            }
        }

        @Override
        public boolean isConnected() {
            return (mConnectionState == STATE_CONNECTED || mConnectionState == STATE_CONNECTED_AND_READY);
        }

    };

    @Override
    public boolean onUnbind(Intent intent) {
        closeConnection();
        stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        closeConnection();
        parserExecutor.shutdown();
        super.onDestroy();
    }


    /**
     * Links each device characteristic to the parser interface the client returned for it. It is
     * filled in onServicesDiscovered, read on characteristic reads and notifications, and cleared
     * by closeConnection.
     */
    public HashMap<BluetoothGattCharacteristic, IParserCallbackInterface> parserInterfaceMap = new HashMap<BluetoothGattCharacteristic, IParserCallbackInterface>();

    public BleReceiverService() {
        super();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * This thread handles the reconnections in a different thread and request to Bluetooth Manager.
     */
    public ExecutorService reconnectExecutor = null;
    /**
     * Single thread that delivers incoming data to parsers and drains the send queue after each
     * completed write, so notifications reach parsers in arrival order.
     */
    public ExecutorService parserExecutor = Executors.newSingleThreadExecutor();
    /**
     * One shared instance: each reconnectDevice overwrites its mac and waitDisconnect and queues
     * it again, so a queued run uses whatever values are set when it starts.
     */
    public final StringRunnable reconnectRunnable = new StringRunnable() {
        @Override
        public void run() {
            if (isShuttingDown()) {
                return;
            }
            /*
             * Throttle reconnection requests to the Bluetooth Manager.
             */
            long currentTime = System.currentTimeMillis();
            // Example: the last attempt started at 10000 ms and now is 10300 ms, so reconnectWait
            // is 300, which is below 1000, and the thread sleeps 700 ms. The initial -1, or a gap
            // of 1000 or more, skips the sleep. A zero or negative gap also skips it.
            long reconnectWait = currentTime - lastReconnectTime;
            if (reconnectWait > 0 && reconnectWait < MIN_RECONNECT_PERIOD) {
                try {
                    Thread.sleep(MIN_RECONNECT_PERIOD - reconnectWait);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                } finally {

                    lastReconnectTime = System.currentTimeMillis();
                }
            } else {
                lastReconnectTime = currentTime;
            }

            // An existing GATT is disconnected first, and, when asked, the thread waits for the
            // disconnect callback. The GATT is then closed before a new one is opened.
            if (mGatt != null && mGatt.get() != null) {
                if (mConnectionState != BleReceiverService.this.STATE_DISCONNECTED) {
                    mConnectionState = BleReceiverService.this.STATE_DISCONNECTING;
                    mGatt.get().disconnect();
                    if (getWaitDisconnect()) {
                        synchronized (mLock) {
                            // The state is checked inside the lock, so if the disconnect callback
                            // has already run and notified, the thread does not sit out the full
                            // 5000 ms.
                            if (mConnectionState == BleReceiverService.this.STATE_DISCONNECTING) {
                                try {
                                    mLock.wait(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }


                mGatt.get().close();
            }

            // Checked again because closeConnection may have shut the runnable down during the
            // sleep or the disconnect wait.
            if (isShuttingDown()) {
                return;
            }

            // Uses the runnable's own mac, as set by the latest reconnectDevice, not the service
            // field.
            initBleConnection(getMac());
        }  //run
    };  //runnable

    /**
     * -1 means no attempt has been made yet.
     */
    public long lastReconnectTime = -1;

    private void printBleStatus() {
        // For every device in any of these four states on the GATT and GATT_SERVER profiles, a
        // text message with its current state is built.
        int desiredStates[] = {BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING,
                BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_DISCONNECTING};

        String mState;

        List<BluetoothDevice> devices = ((BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE))
                .getDevicesMatchingConnectionStates(BluetoothProfile.GATT, desiredStates);
        List<BluetoothDevice> devices_mgr = ((BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE))
                .getDevicesMatchingConnectionStates(BluetoothProfile.GATT_SERVER, desiredStates);

        for (BluetoothDevice d : devices) {
            int blestate = ((BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE))
                    .getConnectionState(d, BluetoothProfile.GATT);

            switch (blestate) {
                case BluetoothProfile.STATE_CONNECTED:
                    mState = "connected";
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    mState = "disconnecting";
                    break;

                case BluetoothProfile.STATE_CONNECTING:
                    mState = "connecting";
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    mState = "disconnected";
                    break;

                default:
                    mState = "<connection state not valid>";
                    break;
            }

            String msg = "GATT device is " + mState + ":" + String.valueOf(d);
        }
        for (BluetoothDevice d : devices_mgr) {
            int blestate = ((BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE))
                    .getConnectionState(d, BluetoothProfile.GATT_SERVER);

            switch (blestate) {
                case BluetoothProfile.STATE_CONNECTED:
                    mState = "connected";
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    mState = "disconnecting";
                    break;

                case BluetoothProfile.STATE_CONNECTING:
                    mState = "connecting";
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    mState = "disconnected";
                    break;

                default:
                    mState = "<connection state not valid>";
                    break;
            }

            String msg = "GATT_SERVER device is " + mState + ":" + String.valueOf(d);
        }
    }

    /**
     * Hands the address and disconnect-wait flag to the shared runnable and queues it.
     * waitDisconnect true makes the run wait for the old GATT's disconnect callback before closing
     * it.
     */
    private void reconnectDevice(String s, boolean waitDisconnect) {

        if (reconnectExecutor == null) {
            reconnectExecutor = Executors.newSingleThreadExecutor();
        }
        reconnectRunnable.setMac(s);
        reconnectRunnable.setWaitDisconnect(waitDisconnect);
        reconnectExecutor.execute(reconnectRunnable);
    }

    // Callback of the short scan started by scan_bug_workaround()
    public Object scan_callback;

    /**
     * Starts a short LE scan that stops itself at the first result, using the scanner API that
     * matches the device's API level.
     */
    public void scan_bug_workaround() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scan_21();
        } else {
            scan_19();
        }
    }

    @TargetApi(21)
    public void scan_21() {
        final BluetoothAdapter adapter;
        adapter = BluetoothAdapter.getDefaultAdapter();

        // getBluetoothLeScanner returns null while Bluetooth is off, so no scan is attempted then.
        if (adapter.getBluetoothLeScanner() == null) {
            return;
        }

        if (scan_callback == null) {
            scan_callback =
                    new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            if (adapter.getBluetoothLeScanner()
                                    != null) {
                                adapter.getBluetoothLeScanner()
                                        .stopScan(this);
                            }
                        }
                    };
        }

        // Any scan still running with this callback is stopped before a new one is started, so the
        // start is not refused as already running.
        adapter.getBluetoothLeScanner()
                .stopScan((ScanCallback) scan_callback);
        adapter.getBluetoothLeScanner()
                .startScan(
                        (ScanCallback) scan_callback);
    }

    @TargetApi(19)
    public void scan_19() {
        final BluetoothAdapter adapter;
        adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            return;
        }

        if (scan_callback == null) {
            scan_callback =
                    new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            adapter.stopLeScan(this);
                        }
                    };
        }
        adapter.stopLeScan(
                (BluetoothAdapter.LeScanCallback) scan_callback);
        adapter.startLeScan((BluetoothAdapter.LeScanCallback) scan_callback);
    }

    /**
     * Connects to the given address. It marks the state as connecting, runs the workaround scan,
     * drops writes left from the previous connection and opens a new GATT whose callback drives
     * discovery and data flow.
     */
    private void initBleConnection(String mac) {
        mConnectionState = STATE_DISCONNECTED;

        mConnectionState = STATE_CONNECTING;

        BluetoothManager bm = (BluetoothManager) getApplicationContext()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter ba = bm.getAdapter();

        scan_bug_workaround();

        BluetoothDevice device = ba.getRemoteDevice(mac);

        // Each queue is reset under its own lock. A stale waiting flag or a descriptor left from
        // the old connection would otherwise block the new connection's first write.
        synchronized (waitingForCharacteristicWrite) {
            waitingForCharacteristicWrite.set(false);
            sendQueue.clear();
        }
        synchronized (descriptor_queue) {
            descriptor_queue.clear();
        }

        // The autoConnect flag comes from the "Bluetooth Autoconnect" parameter, and the GATT is
        // held only through a weak reference.
        mGatt = new WeakReference<BluetoothGatt>(device.connectGatt(getApplicationContext(),
                ParameterType.booleanValue("Bluetooth Autoconnect"), new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                mConnectionState = STATE_CONNECTED;
                                try {
                                    // Pause before requesting service discovery.
                                    synchronized (mLock) {
                                        mLock.wait(1600);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Service discovery could not be started, so a reconnect is queued
                                // that waits for the old GATT to disconnect first.
                                if (!gatt.discoverServices()) {
                                    //Connected, but can't discover services.  Reconnect.
                                    reconnectDevice(mac, true);
                                }
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                mConnectionState = STATE_DISCONNECTED;
                            }
                        } else if (status == 133) {
                            gatt.connect();
                        } else {
                            // Any other failure status marks the state as disconnected if the
                            // device went down, queues a reconnect and passes the raw status and
                            // state to the client.
                            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                mConnectionState = STATE_DISCONNECTED;
                            }

                            reconnectDevice(mac, false);

                            if (mCallback != null) {
                                try {
                                    mCallback.onConnectionStateChange(status, newState);
                                } catch (RemoteException e) {

                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Wakes any thread waiting on mLock for a disconnect or the discovery
                        // pause.
                        synchronized (mLock) {
                            mLock.notifyAll();
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        // Each service is matched against UUID_SERVICE_MAP. For each expected
                        // characteristic the device has, the client supplies a parser interface.
                        // The stub handed to it writes through sendData and reads through
                        // readCharacteristic. The pair is then stored and the characteristic
                        // configured. If the request throws, that characteristic is neither stored
                        // nor configured.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            List<BluetoothGattService> services = gatt.getServices();
                            for (final BluetoothGattService s : services) {
                                UUID serviceUUID = s.getUuid();
                                List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();

                                List<UUID> uuidList = new ArrayList<UUID>();

                                for (final BluetoothGattCharacteristic c : characteristics) {
                                    // uuidList is built in the same order as characteristics, so
                                    // an index found in it selects the matching characteristic
                                    // object.
                                    uuidList.add(c.getUuid());
                                }
                                if (BleMultiprocessReceiver.UUID_SERVICE_MAP.containsKey(s.getUuid())) {
                                    for (BleMultiprocessReceiver.Characteristic ParserCharacteristic : BleMultiprocessReceiver.UUID_SERVICE_MAP.get(s.getUuid())) {
                                        // Now see if the server has this characteristic, and if it does get the interface.
                                        int actualIndex = uuidList.indexOf(ParserCharacteristic.mUuid);
                                        if (actualIndex != -1) {
                                            final BluetoothGattCharacteristic bluetoothGattCharacteristic = characteristics.get(actualIndex);

                                            try {
                                                IParserCallbackInterface parserCallbackInterface = mCallback.requestParserCallbackInterface(serviceUUID.toString(), bluetoothGattCharacteristic.getUuid().toString(), new IParserCallbackInterface.Stub() {
                                                    @Override
                                                    public void onData(byte[] data) throws RemoteException {
                                                        sendData(bluetoothGattCharacteristic, data);
                                                    }

                                                    @Override
                                                    public boolean requestRead() throws RemoteException {
                                                        return gatt.readCharacteristic(bluetoothGattCharacteristic);
                                                    }
                                                });

                                                parserInterfaceMap.put(bluetoothGattCharacteristic, parserCallbackInterface);

                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                                continue;
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                                continue;
                                            }
                                            ParserCharacteristic.configure(gatt, bluetoothGattCharacteristic, BleReceiverService.this);
                                        }
                                    }
                                }
                            }  // for service in services

                            // Set after every service has been handled. Only now can
                            // processSendQueue send, and only now is the client told
                            // STATE_CONNECTED.
                            mConnectionState = STATE_CONNECTED_AND_READY;
                            try {
                                mCallback.onConnectionStateChange(status, BluetoothProfile.STATE_CONNECTED);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                        } else {
                            //Service discovery failed.  Reconnect.
                            reconnectDevice(mac, true);
                        }
                        synchronized (mLock) {
                            mLock.notifyAll();
                        }
                    }

                    @Override
                    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        super.onDescriptorRead(gatt, descriptor, status);
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        // The head of the queue is the descriptor that just finished writing. It
                        // is removed, and the next one, if any, is written, so at most one
                        // descriptor write is pending.
                        super.onDescriptorWrite(gatt, descriptor, status);
                        synchronized (descriptor_queue) {
                            descriptor_queue.removeFirst();
                            if (!descriptor_queue.isEmpty()) {
                                gatt.writeDescriptor(descriptor_queue.peekFirst());
                            }
                        }
                    }

                    @Override
                    public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                        // Characteristics without a parser interface are ignored. The value is
                        // copied on the parser thread before being passed on.
                        final IParserCallbackInterface parserCallbackInterface = parserInterfaceMap.get(characteristic);
                        if (parserCallbackInterface != null) {
                            parserExecutor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        parserCallbackInterface.onData(Arrays.copyOf(characteristic.getValue(), characteristic.getValue().length));
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                        final IParserCallbackInterface parserCallbackInterface = parserInterfaceMap.get(characteristic);
                        if (parserCallbackInterface != null) {
                            // The value is copied here on the callback thread so a later
                            // notification cannot change the bytes before the parser thread runs.
                            // A null value makes the later copy throw NullPointerException, which
                            // is caught and printed.
                            final byte[] value = characteristic.getValue() != null ? Arrays.copyOf(characteristic.getValue(), characteristic.getValue().length) : null;
                            parserExecutor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        parserCallbackInterface.onData(Arrays.copyOf(value, value.length));
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        // The write has finished, so the flag is cleared. Sending the next queued
                        // item is handed to the parser thread.
                        synchronized (waitingForCharacteristicWrite) {
                            waitingForCharacteristicWrite.set(false);
                            parserExecutor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    processSendQueue();
                                }
                            });
                        }
                    }
                }
        ));
    }

    /**
     * The head is the descriptor being written. The others wait for onDescriptorWrite.
     */
    public final ArrayDeque<BluetoothGattDescriptor> descriptor_queue = new ArrayDeque<BluetoothGattDescriptor>();

    /**
     * Example: with the queue empty, A is added and written at once. B, added while A is pending,
     * waits. When A's onDescriptorWrite arrives, A is removed and B is written.
     */
    public void write_descriptor(BluetoothGatt gatt, BluetoothGattDescriptor d) {
        synchronized (descriptor_queue) {
            boolean needToWrite = descriptor_queue.isEmpty();
            descriptor_queue.addLast(d);
            if (needToWrite) {
                //  Kick it off if the queue was empty.
                gatt.writeDescriptor(d);
            }
        }
    }

    /**
     * True while a characteristic write is waiting for onCharacteristicWrite. This object is also
     * the lock that guards sendQueue.
     */
    public final AtomicBoolean waitingForCharacteristicWrite = new AtomicBoolean(false);
    /**
     * Writes waiting to be sent, in order.
     */
    public ArrayDeque<CharacteristicData> sendQueue = new ArrayDeque<CharacteristicData>();
    // This class just holds data to be sent.  So that it can be queued.
    public static class CharacteristicData {
        public final BluetoothGattCharacteristic characteristic;
        public final byte data[];

        private CharacteristicData(BluetoothGattCharacteristic c, byte[] d) {
            characteristic = c;
            data = d;
        }
    }

    /**
     * Called through the parser stub, possibly on a binder thread. It queues the data and then
     * tries to send the head of the queue at once.
     */
    public void sendData(BluetoothGattCharacteristic characteristic, byte data[]) {
        // Use a queue, because the API requires waiting for answers from onCharacteristicWrite
        synchronized (waitingForCharacteristicWrite) {
            sendQueue.addLast(new CharacteristicData(characteristic, data));
        }
        processSendQueue();
    }

    private void processSendQueue() {
        synchronized (waitingForCharacteristicWrite) {
            // If the connection is not ready, a write is pending, or the queue is empty, nothing
            // is sent and the queue stays as it is.
            if (mConnectionState != STATE_CONNECTED_AND_READY || waitingForCharacteristicWrite.get() == true || sendQueue.isEmpty()) {
                String error = String.format("Send queue blocked: mConnectionState = %d; waitingForCharacteristicWrite = %b, sendQueue.isEmpty = %b"
                        , mConnectionState, waitingForCharacteristicWrite.get(), sendQueue.isEmpty());
                return;
            }
            CharacteristicData c = sendQueue.removeFirst();
            c.characteristic.setValue(c.data);
            c.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // The flag takes the result of writeCharacteristic. True blocks the queue until
            // onCharacteristicWrite, while false leaves it unblocked. In both cases the removed
            // item is not put back.
            waitingForCharacteristicWrite.set(mGatt.get().writeCharacteristic(c.characteristic));
        }
    }


    /*
     * Invokes the hidden BluetoothGatt.refresh() method to clear the cached services
     * of the device. Unless force is set, this only happens for unbonded devices.
     */
    private void refreshDeviceCache(BluetoothGatt gatt, boolean force) {

        // Calls BluetoothGatt.refresh through reflection when forced or when the device is not
        // bonded. Its result is discarded, and any exception, such as the method not existing, is
        // swallowed.
        if (force || gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
            try {
                BluetoothGatt localBluetoothGatt = gatt;
                Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
                if (localMethod != null) {
                    ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
                }
            } catch (Exception localException) {
                // refresh() is not a public API and may be unavailable
            }
        }
    }


    /**
     * Clearing the mac and shutting the runnable down first makes a reconnect in progress stop at
     * its next shutdown check instead of opening a new GATT.
     */
    public synchronized void closeConnection() {
        setMac(null);
        if (reconnectRunnable != null) {
            reconnectRunnable.shutDown();
        }
        if (reconnectExecutor != null) {
            // shutdownNow interrupts a reconnect thread that is sleeping or waiting. The runnable
            // catches that and then returns at its shutdown check before reconnecting.
            reconnectExecutor.shutdownNow();
        }
        if (mGatt != null) {
            if (mGatt.get() != null) {
                if (mConnectionState != STATE_DISCONNECTED) {
                    mConnectionState = STATE_DISCONNECTING;
                    mGatt.get().disconnect();
                    // Waits up to 5000 ms for the disconnect callback to notify mLock, unless the
                    // state has already left DISCONNECTING.
                    synchronized (mLock) {
                        if (mConnectionState == STATE_DISCONNECTING) {
                            try {
                                mLock.wait(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                mGatt.get().close();
            }
            // The callback and parser map are cleared only when a GATT reference had been set.
            mGatt = null;
            mCallback = null;
            parserInterfaceMap.clear();
        }
        // Stops the workaround scan, if one was ever started, with the callback that started it.
        stopWorkaroundScan();
    }

    @TargetApi(21)
    private void stopWorkaroundScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (scan_callback == null || adapter == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (adapter.getBluetoothLeScanner() != null) {
                adapter.getBluetoothLeScanner().stopScan((ScanCallback) scan_callback);
            }
        } else {
            adapter.stopLeScan((BluetoothAdapter.LeScanCallback) scan_callback);
        }
    }

    /**
     * Runnable that carries the target address and disconnect-wait flag between reconnectDevice
     * and its run. shutDown is one-way: nothing shown resets shuttingDown, so once the connection
     * is closed the shared runnable returns at its first check.
     */
    public abstract static class StringRunnable implements Runnable {
        public String mac = null;

        private StringRunnable() {
        }

        public void shutDown() {
            shuttingDown = true;
            mac = null;
            waitDisconnect = false;
        }

        public boolean isShuttingDown() {
            return shuttingDown;
        }

        public boolean shuttingDown = false;

        public boolean getWaitDisconnect() {
            return waitDisconnect;
        }

        public void setWaitDisconnect(boolean waitDisconnect) {
            this.waitDisconnect = waitDisconnect;
        }

        public boolean waitDisconnect = false;

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getMac() {
            return mac;
        }

    }


}
