/*
 * Runs the given runnable over and over on a thread that the constructor starts at once. close
 * clears the running flag, interrupts the thread and joins it. The flag is only checked between
 * runs, so a run already in progress finishes unless it reacts to the interrupt.
 */
package com.velvono.xert;

import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

public class StoppableThread {
    private static String TAG = "StoppableThread";
    private Stoppable stoppable;
    private Thread thread;

    public StoppableThread(final Runnable runnable) {
        this.stoppable = new Stoppable() {
            @Override
            public void loop() {
                runnable.run();
            }
        };
        this.thread = new Thread(this.stoppable);
        Log.d(TAG,"Starting object linked thread.");
        this.thread.start();
    }

    /**
     * Returns false only if the calling thread is interrupted while joining.
     */
    public boolean close() {
        Log.d(TAG, "Stopping thread.");
        this.stoppable.stop();
        Log.d(TAG, "Joining thread.");
        try {
            this.thread.interrupt();
            this.thread.join();
            Log.d(TAG,"Thread joined.");
            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    private abstract class Stoppable implements Runnable {

        private AtomicReference<Boolean> running = new AtomicReference<>(true);

        public void stop() {
            this.running.set(false);
        }

        @Override
        public void run() {

            while (this.running.get()) {

                this.loop();
            }
        }
        public abstract void loop();
    }
}
