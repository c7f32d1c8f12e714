/*
 * Plays beep sounds when BeepEvents are posted: the listener built in the constructor reads each
 * event's id and sounds a tone for 0 or starts the interval-start sound for 1. The media player is
 * created with the receiver and the tone generator on first use, and close unregisters the
 * listener, drops pending main-thread posts and releases both. The device connection and scan
 * methods do nothing.
 */
package com.velvono.xert.Receiver;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import com.velvono.xert.MainService;
import com.calvifen.observer.BeepEventListener;
import com.calvifen.observer.IListener;

public class AudioReceiver extends Receiver {
    /**
     * Carries a beep id as its data; the timestamp is taken when the event is built, and notifying
     * posts the event to BeepEventListener.
     */
    public static class BeepEvent extends Parser.ParsedDataEvent {
        public int id;
        public long timestamp;

        public BeepEvent(int id, int d) {
            this.id = id;
            this.timestamp = Parser.NormalizedTimestamp.getCalendarTime();
        }

        @Override
        public double getData() {
            return id;
        }

        public int intValue() {
            return id;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public void notifyListeners() {
            BeepEventListener.post(this);
        }
    }

    public IListener<BeepEvent> mBeepEventListener;

    public Handler h = new Handler(Looper.getMainLooper());

    public final MediaPlayer intervalStartBeep;

    private ToneGenerator toneGenerator;

    public AudioReceiver(MainService ctx) {
        super(ctx);

        intervalStartBeep = MediaPlayer.create(ctx, com.velvono.xert.pro.R.raw.interval_start);

        /**
         * Upon receiving a beep event this will create a tone or run the interval start media.
         * It uses a handler to make sure the run call for media start happens on the main UI thread.
         */

        mBeepEventListener = new BeepEventListener() {
            @Override
            public void onEvent(final BeepEvent e) {
                // Runtime exceptions from creating or playing either sound are caught and printed,
                // so they never reach the code that posted the event.
                try {
                    int tone = e.intValue();
                    // One generator is made on the first event and reused until close releases it.
                    if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                    // Id 0 starts the tone at once on the calling thread, id 1 posts the media
                    // start to the main looper, and any other id does nothing.
                    switch (tone) {
                        case 0:
                            toneGenerator.startTone(89);
                            break;
                        case 1:
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    intervalStartBeep.start();
                                }
                            });
                            break;
                    }
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    @Override
    public void close(MainService ctx) {
        super.close(ctx);

        if(mBeepEventListener != null) mBeepEventListener.unregister();
        // Pending posts are removed before the player is released, so a queued start never runs on
        // a released player; the generator field is nulled so a later event would build a new one.
        h.removeCallbacksAndMessages(null);
        intervalStartBeep.release();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * This receiver has no devices, so connecting, disconnecting and scanning have no effect.
     */
    @Override
    public void connect(MainService ctx, DeviceImpl dev) {
    }

    @Override
    public void disconnect(MainService ctx, DeviceImpl dev) {
    }

    @Override
    public void startScan(MainService ctx) {
    }

    @Override
    public void stopScan() {
    }
}
