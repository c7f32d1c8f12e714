/*
 * Keeps an in-memory list of timestamped messages, copies each one into the Database log store and
 * serves the newest lines for sharing. log records a message only when an activity has been set
 * and the ShiftController obtained through it has enableLogging set to a non-zero value. Recording
 * happens inside the callback, whenever ShiftController.request delivers it.
 */
package com.velvono.xert.Utils;

import android.app.Activity;

import com.velvono.xert.ShiftController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class XertLogger {
    public Activity activity;
    public ArrayList<String> entries;

    public static XertLogger Instance = null;

    public XertLogger() {
        entries = new ArrayList<>();
    }

    static public final XertLogger instance() {
        if (Instance==null) {
            Instance = new XertLogger();
        }
        return Instance;
    }

    static public void setActivity(Activity activity) {
        XertLogger logger = instance();
        logger.activity = activity;
    }

    public final void logInternal(String s) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final String message = String.format("%s: %s", sdf.format(date),s);

        // The list is capped: once it holds 999 entries, the oldest 500 are dropped before adding.
        // For example, with 999 held, the next message leaves 499 old entries plus the new one.
        if (entries.size()<999) {
            entries.add(message);
        } else {
            for (int i=0;i<500;i++) {
                entries.remove(0);
            }

            entries.add(message);
        }

        // Every recorded message is also stored through Database, which later uploads it with the
        // other stored logs.
        Database.log("XertLogger.logInternal",message);
    }

    /**
     * Returns the last count entries, oldest first, each ending in a newline. A count larger than
     * the list is clamped, so asking for 250 of 40 gives all 40; a negative count gives empty
     * text.
     */
    public final String lastInternal(int count) {
        StringBuffer result = new StringBuffer();

        count = Math.min(count,entries.size());
        for (int i=entries.size()-count;i<entries.size();i++) {
            result.append(entries.get(i) + "\n");
        }

        return result.toString();
    }

    static public String last(int count) {
        XertLogger logger = instance();
        return logger.lastInternal(count);
    }

    static public void log(final String s) {
        // With no activity set, messages are dropped, not queued.
        if (instance().activity==null)
            return;

        ShiftController.request(instance().activity, new ShiftController.ICallback() {
            @Override
            public void on_available(ShiftController _c) {
                // A null controller also drops the message.
                if (_c==null) return;
                if (_c.mDefaultParameters.mWorkoutParameters.enableLogging.doubleValue()!=0) {
                    instance().logInternal(s);
                }
            }
        });
    }
}
