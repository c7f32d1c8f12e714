/*
 * Turns gear requests into single-step shift bytes sent through a callback, and tracks the
 * acknowledgements for them. The listeners registered in the constructor drive it. Absolute
 * requests set target gears and then either run exec at once or schedule it for a crank angle
 * estimated from cadence events. Incremental requests send their steps directly, and ack events
 * count down the outstanding steps. exec compares the targets with the derailleurs' current gears,
 * sends the difference, then waits for one ack per step or a 3-second timeout. clear resets
 * targets, pending waits and ack state, and runs on each incremental request and whenever cadence
 * drops to zero.
 */
package com.velvono.xert.Receiver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velvono.xert.MainActivity;
import com.velvono.xert.ShiftController;
import com.calvifen.observer.AbsoluteShiftCommandListener;
import com.calvifen.observer.CadenceDataEventListener;
import com.calvifen.observer.IListener;
import com.calvifen.observer.IncrementalShiftCommandListener;
import com.calvifen.observer.ShiftAckEventListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class AbsoluteShifter {

    private static final String TAG = "AbsoluteShifter";

    /**
     * Requests front and rear target gears; a negative target leaves that derailleur's target
     * unchanged (see setTarget), and shiftNow runs exec at once instead of waiting for the crank
     * angle.
     */
    public static class AbsoluteShiftCommand extends Parser.ParsedDataEvent {

        private int fdTarget;
        private int rdTarget;
        private boolean shiftNow = false;
        public AbsoluteShiftCommand(int fdTarget, int rdTarget, boolean shiftNow) {
            this.fdTarget = fdTarget;
            this.rdTarget = rdTarget;
            this.shiftNow = shiftNow;
        }

        @Override
        public double getData() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void notifyListeners() {AbsoluteShiftCommandListener.post(this); }

        @Override
        public String toString() {
            return "AbsoluteShiftCommand";
        }
    }
    /**
     * Receives one byte per single gear step; exec and the incremental listener call it once per
     * step inside a loop.
     */
    public interface BleShiftRequestCallback {
        void shift(byte b);
    }
    /**
     * Signed step counts: the sign picks the byte and the magnitude is how many times it is sent.
     */
    public static class IncrementalShiftCommand extends Parser.ParsedDataEvent {

        private int fdIncrement;
        private int rdIncrement;

        public IncrementalShiftCommand(int fdIncrement, int rdIncrement) {
            this.fdIncrement = fdIncrement;
            this.rdIncrement = rdIncrement;
        }

        @Override
        public double getData() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void notifyListeners() {IncrementalShiftCommandListener.post(this);}

        @Override
        public String toString() {
            return "IncrementalShiftCommand";
        }
    }
    /**
     * Carries no data; each one received lowers the outstanding step count in ack().
     */
    public static class ShiftAckEvent extends Parser.ParsedDataEvent {

        public ShiftAckEvent() {
        }

        @Override
        public double getData() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void notifyListeners() {
            ShiftAckEventListener.post(this);
        }

        @Override
        public String toString() {
            return "ShiftAckEvent";
        }

    }

    /**
     * A one-shot Runnable posted on mHandler that calls exec when the crank is estimated to reach
     * the shift angle.
     */
    private class WaitingForCadence implements Runnable {

        private boolean isWaiting = true;

        /**
         * Creating an instance schedules it right away. Cadence must be non-zero when it is
         * created, or nothing is posted and the instance is discarded.
         */
        private WaitingForCadence() {
            scheduleWaitingForCadence(this);
            Log.i(TAG, "WaitingForCadence registered.");
        }

        /**
         * The synchronized test-and-clear of isWaiting makes exec run at most once per instance,
         * and an instance that clear discarded does nothing if the handler still runs it.
         */
        @Override
        public synchronized void run() {

            if (this.isWaiting) {
                this.isWaiting = false;
                Log.i(TAG,"Waiting for cad: executed.");
                exec();
            }
        }

        /**
         * Falls back to 90 degrees when the controller is null.
         */
        public double getScheduledAngle() {
            if (mShiftController != null) {
                return mShiftController.mDefaultParameters.mShiftingParameters.CrankShiftAngle;
            }
            return 90.0;
        }

        public synchronized boolean isWaiting() {
            return this.isWaiting;
        }

        public synchronized void onDiscard() {
            this.isWaiting = false;
        }
    }


    /**
     * Bound to the main looper, so scheduled waits and the ack timeout run on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final ShiftController mShiftController;

    // Whether the waiting has started.
    // After exec is called, waiting is concluded.
    private final AtomicReference<WaitingForCadence> waitingForCadence = new AtomicReference<>(null);

    private final ArrayList<IListener> mListeners = new ArrayList<>();

    private int fdTarget;
    private int rdTarget;
    /**
     * -1 means no shift is being tracked; exec sets it to the number of steps it sent, and each
     * ack lowers it.
     */
    private int nAcks = -1; // front and rear combined.
    private boolean waitingForAcks = false;
    private double knownAngle = 0.0;
    /**
     * Added to knownAngle on every nonzero cadence event before reducing modulo 180; at 360 each
     * event leaves knownAngle where it was, which is 0 from the start.
     */
    private double angleStep = 360.0;
    /**
     * Crank speed in degrees per second; 0 until the first nonzero cadence event.
     */
    private double cad = 0.0;
    private long timestamp = -1;
    private BleShiftRequestCallback bleShiftRequestCallback;

    public AbsoluteShifter(Context context, BleShiftRequestCallback cb, ShiftController shifter) {

        this.mShiftController = shifter;
        this.bleShiftRequestCallback = cb;
        mListeners.add(new AbsoluteShiftCommandListener() {
            @Override
            public void onEvent(AbsoluteShiftCommand e) {

                setTarget(e.fdTarget, e.rdTarget);
                Log.d(TAG,"Absolute shift requested.");
                if (e.shiftNow) {
                    exec();
                }
                else {
                    // A new wait is created only when none exists or the last one has finished or
                    // been discarded; otherwise the pending one stays scheduled, and when it fires
                    // exec uses the targets just set.
                    synchronized (waitingForCadence) {
                        if (waitingForCadence.get() == null) {
                            waitingForCadence.set(new WaitingForCadence());
                        } else if (!waitingForCadence.get().isWaiting()) {
                            waitingForCadence.set(new WaitingForCadence());
                        }
                    }
                }
            }
        });

        mListeners.add(new IncrementalShiftCommandListener() {
            @Override
            public void onEvent(IncrementalShiftCommand e) {
                // Incremental steps replace any absolute plan: targets, pending waits and ack
                // tracking are dropped first, and these steps are not counted, so ack() ignores
                // the acks they produce.
                clear();
                byte command;
                Log.d(TAG,"Incremental shift.");
                if (e.fdIncrement != 0) {
                    Log.d(TAG, "Incremental fd shift.");
                    int n = e.fdIncrement;
                    if (n < 0) {
                        command = (byte)0xA1;
                        n = -n;
                    }
                    else {
                        command = (byte)0xA0;
                    }
                    for (int i = 0; i < n; i++) {
                        bleShiftRequestCallback.shift(command);
                    }
                }
                if (e.rdIncrement != 0) {
                    Log.d(TAG, "Incremental rd shift.");
                    int n = e.rdIncrement;
                    if (n < 0) {
                        command = (byte) 0xF1;
                        n = -n;
                    }
                    else {
                        command = (byte) 0xF0;
                    }
                    for (int i = 0; i < n; i++) {
                        bleShiftRequestCallback.shift(command);
                    }
                }
            }
        });

        mListeners.add(new ShiftAckEventListener() {
            @Override
            public void onEvent(ShiftAckEvent e) {
                ack();
            }
        });

        mListeners.add(new CadenceDataEventListener() {
            @Override
            public void onEvent(Parser.CadenceDataEvent e) {
                // Cadence in rpm times 6 gives degrees per second; for example, 90 rpm becomes
                // 540.
                cad = e.getData() * 6.0; // crank degrees per second
                timestamp = e.getTimestamp();

                if (cad == 0) {
                    // If the cad goes to zero during crank shifting, don't shift.
                    clear();
                }
                else {
                    knownAngle = (knownAngle + angleStep) % 180.0;
                }
            }
        });
    }

    /**
     * Schedule to shift at a preset angle.
     */
    public void scheduleWaitingForCadence(WaitingForCadence waiting) {

        if (waiting.isWaiting()) {
            // Nothing is posted while the crank is stopped. The division by cad below would be a
            // division by zero. The wait is discarded, so the next request starts a new one.
            if (cad == 0) {
                waiting.onDiscard();
                return;
            }
            long elapsedTime = Parser.NormalizedTimestamp.getCalendarTime() - timestamp;
            double estimatedAngle = knownAngle + elapsedTime * cad / 1000.0;
            double waitAngle = waiting.getScheduledAngle(); // mCrankShiftAngle
            // With cad 540, knownAngle 30 and 100 ms elapsed, estimatedAngle is 84; a shift angle
            // of 90 gives a = 6 and a wait of 11 ms. At estimatedAngle 120 the remainder is -30,
            // raised to 150, so the wait is 277 ms.
            double a = (waitAngle - estimatedAngle) % 180.0;
            if (a < 0) a = a + 180.0;
            long wait = (long) (1000.0 * a / cad);
            mHandler.postDelayed(waiting, wait);
            Log.i(TAG, "Shift scheduled at: " + (estimatedAngle + a) % 360.0);
        }
        else {
            waiting.onDiscard();
        }
    }

    public void close() {
        for(IListener l : mListeners) {
            if (l != null) {
                l.unregister();
            }
        }
    }

    private synchronized void clear() {

        synchronized (waitingForCadence) {
            // Runnables posted with postDelayed are messages with what 0, so this matches and
            // removes a scheduled WaitingForCadence along with any other runnable pending on this
            // handler.
            if (mHandler.hasMessages(0, null)) {
                Log.d(TAG,"Crank angle events discarded.");
                MainActivity.postNotification("Crank angle events discarded.");
                mHandler.removeMessages(0, null);
                mShiftController.beepSounded = false;
            }

            // Clear the currently pending shift.
            if (waitingForCadence.get() != null) {
                waitingForCadence.get().onDiscard();
                waitingForCadence.set(null);
                mShiftController.beepSounded = false;
            }
        }

        // Clear the currently pending ack timeout handler.
        synchronized (timeoutRunnable) {
            mHandler.removeCallbacks(timeoutRunnable);
        }

        // -1 marks no target, which exec treats as nothing to shift on that derailleur.
        fdTarget = -1;
        rdTarget = -1;
        nAcks = -1;
        waitingForAcks = false;
    }

    private final Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            // Locks the runnable itself, the same monitor clear holds around removeCallbacks.
            synchronized (this) {
                ackTimeout();
            }
        }
    };
    /**
     * Setting nAcks to 0 lets exec end the ack wait even when some acks never arrived; nothing is
     * resent.
     */
    private synchronized void ackTimeout() {
        mShiftController.beepSounded = false;
        nAcks = 0;

        exec();
    }
    /**
     * Ignored unless exec is waiting; each ack lowers the count, and exec ends the wait once the
     * count reaches zero.
     */
    public synchronized void ack() {
        if (waitingForAcks) {
            nAcks--;
            exec();
        }
    }
    private synchronized void setTarget(int fd, int rd) {
        if (fd >= 0) {
            fdTarget = fd;
        }
        if (rd >= 0) {
            rdTarget = rd;
        }
    }
    /**
     * While waiting for acks, this only checks whether the wait is over and sends nothing.
     */
    private synchronized void exec() {
        if (waitingForAcks) {
            if (nAcks <= 0) {
                mHandler.removeCallbacks(timeoutRunnable);
                waitingForAcks = false;
            }
            return;
        }

        nAcks = 0;
        byte command;
        int fdCurrentGear = mShiftController.mDefaultParameters.mBike.frontDerailleur.getCurrentGear();
        int rdCurrentGear = mShiftController.mDefaultParameters.mBike.rearDerailleur.getCurrentGear();
        // Returns before the timeout is posted and before waitingForAcks is set, so no ack wait
        // begins when each derailleur with a target is already in gear.
        if ((fdTarget == -1 || fdCurrentGear == fdTarget) && (rdTarget == -1 || rdCurrentGear == rdTarget)) return;
        // For fdTarget 2 at gear 1 and rdTarget 5 at gear 8, this sends 0xA0 once and 0xF1 three
        // times, leaving nAcks at 4.
        if (fdTarget != -1) {
            int fd = fdTarget - fdCurrentGear;
            if (fd < 0) {
                command = (byte)0xA1;
                fd = -fd;
            }
            else {
                command = (byte)0xA0;
            }
            for (int i = 0; i < fd; i++) {
                bleShiftRequestCallback.shift(command);
            }
            nAcks += fd;
        }
        if (rdTarget != -1) {
            int rd = rdTarget - rdCurrentGear;
            if (rd < 0) {
                command = (byte)0xF1;
                rd = -rd;
            }
            else {
                command = (byte)0xF0;
            }
            for (int i = 0; i < rd; i++) {
                bleShiftRequestCallback.shift(command);
            }
            nAcks += rd;
        }
        // If not every ack arrives within 3 seconds, ackTimeout ends the wait.
        mHandler.postDelayed(timeoutRunnable, 3000);
        waitingForAcks = true;
    }
}
