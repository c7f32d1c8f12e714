/*
 * Sets up process-wide state when the app starts: the default Realm configuration with its schema
 * version and migration, icon fonts, a crash handler that shuts the service down, and a replaying
 * stream of the current MainService. A weak reference to the running MainService is written and
 * read under the serviceNotYetStarted lock. Static helpers resolve this application from any
 * Context and hand it, its service or its shared executor to a callback, doing nothing when the
 * context is null or belongs to another application. The recorded fit activity lives in
 * mFitActivityHelper: startActivityWithCompletion settles GPS and location permissions before
 * startActivityInternal replaces the helper, start restores a stored one, stop finalizes it and
 * deleteActivity discards it. These methods and recordEvent all lock on isStarted, so parsed
 * events reach the helper only while it exists and isStarted is true.
 */
package com.velvono.xert;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import com.velvono.libxert.ICallback;
import com.velvono.libxert.IResultCallback;
import com.velvono.xert.Fatigue.FatigueMeasurement;
import com.velvono.xert.Receiver.BleMultiprocessReceiver;
import com.velvono.xert.Receiver.Measurement;
import com.velvono.xert.Receiver.Parser;
import com.velvono.xert.Receiver.Receiver;
import com.velvono.xert.Receiver.WorkoutMeasurement;
import com.velvono.xert.Utils.Database;
import com.velvono.xert.Utils.Permissions;
import com.velvono.xert.Utils.PermissionsActivity;
import com.velvono.xert.Utils.PermissionsResultListener;
import com.velvono.xert.Utils.XertLogger;
import com.velvono.xert.web_api_interface.FitActivityHelper;
import com.velvono.xert.web_api_interface.RealmDataPoint;
import com.velvono.xert.web_api_interface.XertAuthHelper;
import com.example.xert_icons.XertModule;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.calvifen.observer.AvgResetEventListener;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MyApplication extends Application {

    public static String TAG = MyApplication.class.getSimpleName();

    public XertAuthHelper.WorkoutCache workoutCache = new XertAuthHelper.WorkoutCache("workouts_test.cache");

    /**
     * Starts as an empty weak reference, so get() returns null until setMainService runs; being
     * weak, it never keeps the service alive by itself.
     */
    public WeakReference<MainService> mService = new WeakReference<>(null);

    /**
     * Used as the lock object by setMainService, getMainService and startMainServiceInternal;
     * startMainServiceInternal sets it to false and nothing in this class sets it back to true.
     */
    public final AtomicBoolean serviceNotYetStarted = new AtomicBoolean(true);

    /**
     * Null means no fit activity is being recorded; isFitActivityStarted, getActivityTag,
     * getActivityType and getActivityDuration all branch on this.
     */
    public FitActivityHelper mFitActivityHelper;

    /**
     * Takes the same lock as startMainServiceInternal, so its check of mService and this write
     * cannot interleave. It does not publish to pMainService; subscribers of mainService only see
     * the service after notifyServiceListeners is called.
     */
    public void setMainService(MainService service) {
        synchronized (serviceNotYetStarted) {
            mService = new WeakReference<>(service);
        }
    }

    /**
     * Hot subject with no memory of its own; values are kept for late subscribers only once
     * onCreate has connected the replay built on top of it.
     */
    public PublishSubject<WeakReference<MainService>> pMainService = PublishSubject.create();

    public void notifyServiceListeners(MainService service) {
        pMainService.onNext(new WeakReference<>(service));
    }

    /**
     * Returns null both before any service was set and after the set service has been garbage
     * collected.
     */
    public MainService getMainService() {
        synchronized (serviceNotYetStarted) {
            return mService.get();
        }
    }

    /**
     * Assigned in onCreate, so it is null if read before onCreate has run.
     */
    public Observable<MainService> mainService;
    /**
     * Keeps the subscription that connects the replay; onTerminate disposes it.
     */
    public Disposable pMainServiceDisposable;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex needs the base context already attached, so super.attachBaseContext must run
        // first.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        pMainServiceDisposable.dispose();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Realm must be initialised before a configuration is built or set as the default.
        Realm.init(this);

        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.migration(FitActivityHelper.debugMigration());
        // Realm needs this number raised whenever the stored schema changes; files saved with a
        // lower version go through the migration set on the line above.
        builder.schemaVersion(185);
        Realm.setDefaultConfiguration(builder.build());

        Iconify.with(new FontAwesomeModule())
                .with(new XertModule())
                .with(new MaterialModule());

        // Saves the previous handler before replacing it, so exceptionHandler can pass the crash
        // on to it afterwards.
        oldExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        // Replays the latest service reference to new subscribers
        Observable<WeakReference<MainService>> mainServiceMultiCast =
                pMainService.replay(1).autoConnect();
        // This first subscription triggers autoConnect, so the replay starts holding the latest
        // value at once; without it, a service published before anyone subscribed to mainService
        // would not be replayed later.
        pMainServiceDisposable = mainServiceMultiCast.subscribe();
        // A cleared reference gives an empty Maybe, so subscribers only ever receive a live service.
        mainService = mainServiceMultiCast.flatMapMaybe(new Function<WeakReference<MainService>, Maybe<MainService>>() {
                    @Override
                    public Maybe<MainService> apply(WeakReference<MainService> t) throws Throwable {
                        return Maybe.fromCallable(t::get);
                    }
                });

        Database.init(this);
    }

    /**
     * Runs for an uncaught exception on any thread: closes the service if one is still referenced,
     * kills the BLE receiver processes, waits one second and then calls the handler saved in
     * onCreate. If the sleep is interrupted, the stack trace is printed and the saved handler is
     * not called.
     */
    public final Thread.UncaughtExceptionHandler exceptionHandler =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable exception) {
                    MainService service = mService.get();
                    if (service != null) {
                        service.close();
                    }
                    BleMultiprocessReceiver.killProcesses(getApplicationContext());
                    try {
                        Thread.sleep(1000, 0);
                        oldExceptionHandler.uncaughtException(thread, exception);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
    /**
     * Assigned in onCreate from the platform's default handler at that moment.
     */
    public Thread.UncaughtExceptionHandler oldExceptionHandler;

    // Forwards raw power data to the running service, if any
    public Observer<Parser.PowerDataEvent> rawPowerIn = new Observer<Parser.PowerDataEvent>() {
        @Override
        public void onNext(Parser.PowerDataEvent event) {
            MainService service = mService.get();
            // Events are dropped when no service is referenced; onError and onComplete do nothing,
            // so this observer never stops accepting events.
            if (service != null) service.rawPowerDataInput.onNext(event);
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onSubscribe(Disposable disposable) {
        }
    };
    public PublishSubject<MainActivity.NotificationItem> notificationSubject = PublishSubject.create();

    /**
     * Names threads "pool-N-thread-M", where N counts factories across the whole process and M
     * counts threads within one factory; for example the third thread of the first factory is
     * "pool-1-thread-3". All its threads are non-daemon and run at minimum priority.
     */
    public static class CustomThreadFactory implements ThreadFactory {
        public static final AtomicInteger poolNumber = new AtomicInteger(1);
        public final ThreadGroup group;
        public final AtomicInteger threadNumber = new AtomicInteger(1);
        public final String namePrefix;

        public CustomThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, otherwise the group
            // of the thread that creates the factory.
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = "pool-" + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the stack size to the runtime.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // A new thread inherits daemon status from the thread that creates it, so this forces
            // non-daemon even when the pool grows from a daemon thread.
            if (t.isDaemon()) t.setDaemon(false);
            if (t.getPriority() != java.lang.Thread.MIN_PRIORITY)
                t.setPriority(java.lang.Thread.MIN_PRIORITY);
            return t;
        }
    }

    /**
     * During field initialisation mExecutor is still null, so getDefaultExecutor builds a fresh
     * executor here.
     */
    public ScheduledThreadPoolExecutor mExecutor = getDefaultExecutor();

    /**
     * Calls back synchronously with a null error and only when the context resolves to this
     * application; otherwise the callback is never called.
     */
    static public void request(Context context, ICallback<MyApplication> callback) {
        if (context != null) {
            Context app_context = context.getApplicationContext();
            if (app_context instanceof MyApplication) callback.onResult(null, ((MyApplication) app_context));
        }
    }

    /**
     * Returns def when the context is null or its application is not this class; for example
     * activityIsDetected(null) returns false without running the callback.
     */
    static public <T> T request(Context context, T def, IResultCallback<MyApplication, T> callback) {
        if (context != null) {
            Context app_context = context.getApplicationContext();
            if (app_context instanceof MyApplication)
                return callback.onResult(null, ((MyApplication) app_context));
        }
        return def;
    }

    /**
     * Never returns null itself; an unresolved context gives a weak reference whose get() is null.
     */
    static public WeakReference<MyApplication> get(Context context) {
        if (context != null) {
            Context app_context = context.getApplicationContext();
            if (app_context instanceof MyApplication)
                return new WeakReference<>((MyApplication) app_context);
        }
        return new WeakReference<>(null);
    }

    /**
     * The callback runs synchronously and only when a live service exists, so callbacks passed
     * here can use the service without a null check.
     */
    public static void requestService(Context context, ICallback<MainService> callback) {
        if (context != null) {
            Context app_context = context.getApplicationContext();
            if (app_context instanceof MyApplication) {
                MainService main_service = ((MyApplication) app_context).getMainService();
                if (main_service  != null) callback.onResult(null, main_service);
            }
        }
    }

    /**
     * Goes through getDefaultExecutor, so a shut-down executor is replaced before it is handed
     * out.
     */
    static public void requestExecutor(Context context, ICallback<ScheduledThreadPoolExecutor> callback) {
        if (context != null) {
            Context app_context = context.getApplicationContext();
            if (app_context instanceof MyApplication) {
                callback.onResult(null, ((MyApplication) app_context).getDefaultExecutor());
            }
        }
    }

    /**
     * The runnable is silently dropped when the context does not resolve to this application.
     */
    static public void execute(Context context, Runnable r) {
        requestExecutor(context, new ICallback<ScheduledThreadPoolExecutor>() {
            @Override
            public void onResult(@Nullable Exception error, ScheduledThreadPoolExecutor executor) {
                executor.execute(r);
            }
        });
    }

    /**
     * This first check runs without the lock; startMainServiceInternal repeats it under the lock
     * on an executor thread before starting anything.
     */
    static public void startMainService(Context context) {
        MyApplication app = get(context).get();
        if ((app != null) && (app.mService.get() == null)) {
            execute(context, new Runnable() {
                @Override
                public void run() {
                    app.startMainServiceInternal();
                }
            });
        }
    }

    /**
     * Posts to the main looper so close runs on the main thread, and the service is read when the
     * post runs, not when it is queued.
     */
    static public void stopMainService(Context context) {
        MyApplication app = get(context).get();
        if (app == null) return;
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                MainService service = app.mService.get();
                if (service != null) service.close();
            }
        });
    }

    /**
     * Starts MainService with the action "foreground"; mService itself stays null until
     * setMainService is called.
     */
    public final void startMainServiceInternal() {
        synchronized (serviceNotYetStarted) {
            if (mService.get() == null) {
                serviceNotYetStarted.set(false);
                Intent intent = new Intent(this, MainService.class);
                intent.setAction("foreground");
                startService(intent);
            }
        }
    }

    /**
     * Synchronized on this object; builds a pool with four core threads when there is none or the
     * current one is shut down or terminating.
     */
    public synchronized ScheduledThreadPoolExecutor getDefaultExecutor() {
        if ((mExecutor == null) || mExecutor.isShutdown() || mExecutor.isTerminating()) {
            ThreadFactory factory = new CustomThreadFactory();
            mExecutor = new ScheduledThreadPoolExecutor(4,factory);
            // Delayed tasks still queued when the pool shuts down are dropped rather than run.
            mExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        }
        return mExecutor;
    }

    /**
     * Does nothing when no activity is being recorded.
     */
    public void write(RealmDataPoint point) {
        if (mFitActivityHelper != null) mFitActivityHelper.write(point);
    }

    /**
     * Runs in a fixed order under the isStarted lock: clear isStarted, post an average reset,
     * finalize any previous activity, create the new helper, reset the fatigue measurement, then
     * set isStarted. Because recordEvent takes the same lock, events arriving meanwhile wait and
     * then reach the new helper.
     */
    public final void startActivityInternal(Context ctx, String activityType) {
        synchronized (isStarted) {
            isStarted.set(false);
            AvgResetEventListener.post(new Measurement.Basic.AvgResetEvent(true, true));
            new Parser.ParserChangeEvent(isStarted.get());

            if (mFitActivityHelper != null) mFitActivityHelper.finalizeActivity(ctx); // process old activity
            mFitActivityHelper = new FitActivityHelper(activityType, ctx);
            requestService(ctx, new ICallback<MainService>() {
                @Override
                public void onResult(@Nullable Exception error, MainService service) {
                    ShiftController shift_controller = service.getShiftController();
                    // The callback runs synchronously after the helper has been replaced, so
                    // getActivityTag returns the tag of the new activity.
                    shift_controller.resetFatigueMeasurement(service, getActivityTag());
                }
            });

            isStarted.set(true);
            new Parser.ParserChangeEvent(isStarted.get());
        }
    }

    public void startActivity(String activityType, Activity act) {
        startActivityWithCompletion(activityType, act, null);
    }

    /**
     * Picks one of five paths: with no activity, the fit activity starts and GPS is left
     * untouched; with GPS recording turned off, GPS is disabled and it starts; with location
     * permission already held, GPS is enabled and it starts; a PermissionsActivity is asked for
     * permission and starts only if it is granted, so completion never runs on a denial; any other
     * activity requests permission and starts at once without enabling GPS.
     */
    public void startActivityWithCompletion(final String activityType, final Activity activity, @Nullable final Runnable completion) {
        XertLogger.log("** STARTING ACTIVITY **");
        final Context ctx = getApplicationContext();
        if (activity == null) {
            startActivityInternal(ctx, activityType);
            if (completion != null) completion.run();
            return;
        }
        ShiftController.request(ctx, new ShiftController.ICallback() {
            @Override
            public void on_available(ShiftController controller) {
                if (!controller.mDefaultParameters.isGPSRecordingEnabled()) {
                    MainService.enableGps(ctx, false);
                    startActivityInternal(ctx, activityType);
                    if (completion != null) completion.run();
                    return;
                }

                if (Permissions.havePermissionsForLocationUpdates(activity)) {
                    MainService.enableGps(ctx, true);
                    startActivityInternal(ctx, activityType);
                    if (completion != null) completion.run();
                } else {
                    if (activity instanceof PermissionsActivity) {
                        PermissionsActivity permissionedActivity = ((PermissionsActivity) activity);
                        permissionedActivity.requestPermissions(Permissions.requiredPermissionsForLocationUpdates(), new PermissionsResultListener() {
                            @Override
                            public void didGetPermissionsResult(String[] strings, boolean isGranted) {
                                if (isGranted) {
                                    MainService.enableGps(ctx, true);
                                    startActivityInternal(ctx, activityType);
                                    if (completion != null) completion.run();
                                }
                            }
                        });
                    } else {
                        // Starts right after requesting, without waiting for the user's answer and
                        // without enabling GPS.
                        Permissions.requestPermissionsForLocationUpdates(activity);
                        startActivityInternal(ctx, activityType);
                        if (completion != null) completion.run();
                    }
                }
            }
        });
    }

    // Resumes a previously stored activity, if one exists.
    public void start() {
        // If no stored activity exists, isStarted stays false and mFitActivityHelper keeps
        // whatever value it had; GPS is enabled in both cases.
        synchronized (isStarted) {
            final Context ctx = getApplicationContext();
            isStarted.set(false);
            AvgResetEventListener.post(new Measurement.Basic.AvgResetEvent(true, true));
            new Parser.ParserChangeEvent(isStarted.get());

            if (FitActivityHelper.previousActivityExists()) {
                mFitActivityHelper = new FitActivityHelper(ctx);

                isStarted.set(true);
                // Passes the restored activity's type on to Receiver.
                Receiver.updateActivityType(getActivityType());
                new Parser.ParserChangeEvent(isStarted.get());
            }
            MainService.enableGps(ctx, true);
        }
    }

    /**
     * Expects an activity to be in progress, as mFitActivityHelper is dereferenced here without a
     * null check.
     */
    public void stop() {
        synchronized (isStarted) {
            final Context ctx = getApplicationContext();
            isStarted.set(false);
            AvgResetEventListener.post(new Measurement.Basic.AvgResetEvent(true, true));
            mFitActivityHelper.finalizeActivity(ctx);
            mFitActivityHelper = null;

            requestService(ctx, new ICallback<MainService>() {
                @Override
                public void onResult(@Nullable Exception error, MainService service) {
                    ShiftController shift_controller = service.getShiftController();
                    // The helper was cleared above and the callback runs synchronously, so the tag
                    // passed here is null.
                    shift_controller.resetFatigueMeasurement(service, getActivityTag());
                    stopWorkout(shift_controller);
                }
            });
            MainService.enableGps(ctx, false);

            new Parser.ParserChangeEvent(isStarted.get());
        }
    }

    /**
     * Requires the controller's fatigue measurement to be non-null; stops the current workout only
     * if there is one.
     */
    public final void stopWorkout(ShiftController shiftController) {
        FatigueMeasurement fatm_measurement = shiftController.getFatigueMeasurement();
        WorkoutMeasurement current_workout = fatm_measurement.getCurrentWorkout();
        if (current_workout != null) current_workout.stop();
    }

    /**
     * Does nothing when no activity is being recorded. The tag is read before the helper is
     * cleared, so the Realm configuration deleted below belongs to the discarded activity.
     */
    public void deleteActivity() {
        synchronized (isStarted) {
            final Context ctx = getApplicationContext();
            final String activity_tag = getActivityTag();
            if (mFitActivityHelper != null) {
                AvgResetEventListener.post(new Measurement.Basic.AvgResetEvent(true, true));
                isStarted.set(false);

                requestService(ctx, new ICallback<MainService>() {
                    @Override
                    public void onResult(@Nullable Exception error, MainService service) {
                        ShiftController shift_controller = service.getShiftController();
                        shift_controller.resetFatigueMeasurement(service, null);
                        stopWorkout(shift_controller);
                    }
                });

                MainService.enableGps(ctx, false);
                mFitActivityHelper.deleteInfo();
                mFitActivityHelper = null;

                new Parser.ParserChangeEvent(isStarted.get());

                Handler h = new Handler(Looper.getMainLooper());
                final RealmConfiguration c = FatigueMeasurement.buildRealmConfig(activity_tag);
                if (c != null) {
                    // With a delay of 0 the deletion still runs only once the main looper reaches
                    // it, after the message it is currently handling.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Realm.deleteRealm(c);
                        }
                    }, 0);
                }
            }
        }
    }

    /**
     * Counts as started as soon as a helper exists, even while isStarted is false.
     */
    public boolean isFitActivityStarted() {
        return (mFitActivityHelper != null);
    }

    /**
     * Expects an activity in progress; the new session is stamped with the current wall-clock time
     * and the strain is reset on the live service.
     */
    public void newSession(String name) {
        Context ctx = getApplicationContext();
        AvgResetEventListener.post(new Measurement.Basic.AvgResetEvent(true, true));
        mFitActivityHelper.session(name, System.currentTimeMillis());
        requestService(this, new ICallback<MainService>() {
            @Override
            public void onResult(@Nullable Exception error, MainService service) {
                ShiftController shift_controller = service.getShiftController();
                if (shift_controller != null) shift_controller.resetStrain(service);
            }
        });
    }

    public String getActivityTag() {
        if (mFitActivityHelper != null) {
            return mFitActivityHelper.getActivityTag();
        } else {
            return null;
        }
    }

    public String getActivityType() {
        if (mFitActivityHelper != null) {
            return mFitActivityHelper.getActivityType();
        } else {
            return null;
        }
    }

    /**
     * Unlike getActivityDuration, which returns 0 without an activity, this dereferences the
     * helper unchecked.
     */
    public long getSessionDuration() {
        return mFitActivityHelper.getSessionDuration();
    }

    public long getActivityDuration() {
        if (mFitActivityHelper != null) {
            return mFitActivityHelper.getActivityDuration();
        } else {
            return 0;
        }
    }

    /**
     * Events are discarded when there is no helper or isStarted is false, for example after stop
     * or when start found no stored activity.
     */
    public void recordEvent(Parser.ParsedDataEvent event) {
        synchronized (isStarted) {
            if ((mFitActivityHelper != null) && isStarted.get()) {
                mFitActivityHelper.processEvent(event);
            }
        }
    }

    /**
     * Also serves as the lock for start, startActivityInternal, stop, deleteActivity and recordEvent.
     */
    public final AtomicBoolean isStarted = new AtomicBoolean(false);

    /**
     * True only when Receiver reports a primary activity type and a fit activity helper exists.
     */
    public boolean activityIsDetected() {
        return (Receiver.getPrimaryActivityType() != null) && isFitActivityStarted();
    }

    /**
     * Gives false when the context does not resolve to this application.
     */
    static public boolean activityIsDetected(Context context) {
        return request(context, false, new IResultCallback<MyApplication, Boolean>() {
            @Override
            public Boolean onResult(@Nullable Exception error, MyApplication application) {
                return (Receiver.getPrimaryActivityType() != null) && application.isFitActivityStarted();
            }
        });
    }

    static public boolean isFitActivityStarted(Context context) {
        return request(context, false, new IResultCallback<MyApplication, Boolean>() {
            @Override
            public Boolean onResult(@Nullable Exception error, MyApplication application) {
                return application.isFitActivityStarted();
            }
        });
    }

    /**
     * Looks only for the process named after the package; returns false when the process list is
     * null or that process is not at foreground importance.
     */
    public boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
        if (l == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : l) {
            if (info.processName.equals(context.getPackageName()) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
