/*
 * Shows one selected workout as a graph of MPA and power lines, a one-entry list, a play button
 * and an autostart banner with a live countdown. refresh asks the server for the selected workout,
 * builds a Workout once a ShiftController is available and hands it to setSelectedWorkoutInternal,
 * which posts all view work to the fragment's view. The fields selectedWorkout, workout_list,
 * currentWorkout and the two timers are shared across these callbacks. Timers are cancelled in
 * onPause, and onResume reschedules them only while the start time is still in the future.
 */
package com.velvono.xert.web_api_interface;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvono.libxert.ICallback;
import com.velvono.xert.MainActivity;
import com.velvono.xert.MyApplication;
import com.velvono.xert.Receiver.Receiver;
import com.velvono.xert.Receiver.WorkoutMeasurement;
import com.velvono.xert.ShiftController;
import com.velvono.xert.UI.UI;
import com.velvono.xert.Util;
import com.velvono.xert.Utils.MainThread;
import com.velvono.xert.pro.R;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LabelFormatter;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SelectedWorkoutFragment extends Fragment {

    /**
     * Ticks once a second to rewrite the banner's time text; replaced whenever a new countdown
     * starts and nulled on pause.
     */
    public Timer autoStartCountdownTimer = null;
    /**
     * One-shot timer that calls startWorkout at the scheduled start time; any earlier one is
     * cancelled before a new one is made.
     */
    public Timer autoStartWorkoutTimer = null;
    public WorkoutMeasurement.Workout selectedWorkout;
    /**
     * Backing list for mAdapter; it is final so the adapter keeps seeing the same instance, and it
     * holds at most one workout because every fill clears it first.
     */
    public final ArrayList<WorkoutMeasurement.Workout> workout_list = new ArrayList<>();
    public WorkoutSelectionFragment.WorkoutAdapter mAdapter;
    /**
     * Filled in asynchronously from the ShiftController's fatigue measurement in onCreate, with a
     * retry in onActivityCreated.
     */
    public WorkoutMeasurement currentWorkout;

    public SelectedWorkoutFragment() {
    }

    public static SelectedWorkoutFragment newInstance() {
        SelectedWorkoutFragment fragment = new SelectedWorkoutFragment();
        return fragment;
    }

    /**
     * Rebuilds the workout from its path and workout data with null info, bound to the controller,
     * and keeps the passed-in object as the copy shown in the list.
     */
    public void setSelectedWorkout(final WorkoutMeasurement.Workout workout) {
        ShiftController.request(getContext(), new ShiftController.ICallback() {
            @Override
            public void on_available(final ShiftController shiftController) {
                setSelectedWorkoutInternal(new WorkoutMeasurement.Workout(shiftController, workout.path, workout.workout, null), workout, shiftController);
            }
        });
    }

    /**
     * Graph points are computed and workout_list is replaced on the calling thread; only the view
     * work is posted. If the view is gone, selectedWorkout and the list still change but nothing
     * is drawn.
     */
    public final void setSelectedWorkoutInternal(final WorkoutMeasurement.Workout workout, final WorkoutMeasurement.Workout displayWorkout, final ShiftController shiftController) {
        selectedWorkout = workout;

        final ArrayList<DataPoint> mpa = new ArrayList<>();
        final ArrayList<DataPoint> power = new ArrayList<>();
        workout.generateWorkoutGraph(mpa, power);

        workout_list.clear();
        workout_list.add(displayWorkout);
        Runnable runnable = new Runnable() {
            public void run() {
                // The view can be destroyed between posting and running.
                if(getView() == null) return;
                if (workout.hasStartTimeInTheFuture()) {
                    setWorkoutAutostartTimer(workout);
                }
                ((MainActivity) getActivity()).setUpChatForWorkout(workout);

                GraphView graph = getView().findViewById(R.id.graph_view);
                graph.setVisibility(View.VISIBLE);
                final Viewport viewport = graph.getViewport();

                viewport.setXAxisBoundsManual(true);
                viewport.setYAxisBoundsManual(true);
                viewport.setMinX(0);
                // The label formatter below reads x values as milliseconds, so the length and the
                // graph points share that unit.
                viewport.setMaxX(workout.getLength());
                viewport.setMinY(0);
                // Rounds the top of the y axis up to the next multiple of 100 above the
                // controller's Pmax0: 347 gives (int) 3.47 = 3, then 4 * 100 = 400; an exact 300
                // also gives 400, so the line never touches the top.
                final int y_range = 100 * ((int) (shiftController.getPmax0() / 100.0) + 1);
                viewport.setMaxY(y_range);
                viewport.setScrollable(true);

                LineGraphSeries<DataPoint> mpaSeries = new LineGraphSeries<>(mpa.toArray(new DataPoint[mpa.size()]));
                mpaSeries.setColor(0xff3498db);
                mpaSeries.setThickness(3);
                mpaSeries.setDrawBackground(false);
                mpaSeries.setBackgroundColor(0xff3498db);

                LineGraphSeries<DataPoint> powerSeries = new LineGraphSeries<DataPoint>(power.toArray(new DataPoint[power.size()]));
                powerSeries.setColor(0xff2ecc71);
                powerSeries.setThickness(1);
                powerSeries.setDrawBackground(true);
                powerSeries.setBackgroundGradient(0xff00ff00, 0xffff0000);

                // Clears earlier series so selecting a workout again does not stack duplicate
                // lines.
                graph.removeAllSeries();
                graph.addSeries(mpaSeries);
                graph.addSeries(powerSeries);

                graph.getGridLabelRenderer().setDeltaHorizontalLabels(60 * 1000);

                graph.getGridLabelRenderer().setTextSize(10 * Util.getConstScale(getActivity()));

                graph.getGridLabelRenderer().reloadStyles();

                viewport.fakeScrollStart();

                // The default formatter is kept so y labels keep their normal text while only x
                // labels are customised.
                final LabelFormatter defaultLabelFormatter = graph.getGridLabelRenderer().getLabelFormatter();
                graph.getGridLabelRenderer().setLabelFormatter(new LabelFormatter() {
                    @Override
                    public String formatLabel(double ms, boolean isValueX) {
                        if(isValueX) {
                            // x values are milliseconds; shown as h:mm or minutes, keeping the sign
                            boolean negative = ms < 0.0;
                            double t = (negative ? -ms : ms) / 1000.0;
                            // Example: ms = -5,400,000 gives t = 5400, h = 1, m = 30, shown as
                            // "-1:30"; ms = 2,700,000 gives h = 0, m = 45, shown as "45". Leftover
                            // seconds are dropped by floor.
                            int h = (int) Math.floor(t / 3600.0);
                            int m = (int) Math.floor((t - h * 3600) / 60.0);
                            if(h > 0) {
                                return String.format(Locale.ENGLISH, "%d:%02d", negative ? -h : h, m);
                            }
                            else {
                                return String.format(Locale.ENGLISH, "%d", negative ? -m : m);
                            }
                        }
                        else {
                            return defaultLabelFormatter.formatLabel(ms, false);
                        }
                    }

                    // Left empty because the formatter needs nothing from the viewport.
                    @Override
                    public void setViewport(Viewport viewport) {
                    }
                });

                // This later call wins, so x labels fall every 10 minutes (600,000 ms), starting
                // from 0 as set on the next line.
                graph.getGridLabelRenderer().setDeltaHorizontalLabels(10 * 60 * 1000);

                graph.getGridLabelRenderer().setInitialHorizontalLabel(0);
                // Makes the graph recompute after the series, bounds and formatter changed.
                graph.onDataChanged(false, false);
                graph.invalidate();
                // workout_list was replaced before the post, so the adapter is told here, on the
                // view's thread.
                mAdapter.notifyDataSetChanged();
                configureAutostartTimeView(workout);
                configureWorkoutPlayButton(workout);
            }
        };
        // With no view the runnable is dropped, not queued for later.
        if (getView() != null) {
            getView().post(runnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).hideLockButton(true);
        // Restores the timers onPause cancelled, but only while the start is still ahead; a
        // scheduled workout already in progress gets its countdown back only via
        // configureAutostartTimeView.
        if(selectedWorkout != null && selectedWorkout.hasStartTimeInTheFuture()) {
            updateAutostartCountdownTimer(selectedWorkout);
            startWorkoutCountdownTimer(selectedWorkout);
            setWorkoutAutostartTimer(selectedWorkout);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).hideLockButton(false);
        cancelAutostartCountdownTimer();
        // Both timers stop so no tick or autostart fires while the fragment is paused.
        cancelAutostartWorkoutTimer();
    }

    /**
     * Returns at once without a view, which is why onCreateView defers its call. Clearing
     * selectedWorkout makes any running countdown tick do nothing until a new workout is set.
     */
    public final void refresh(){
        if(getActivity() == null || getView() == null) return;

        this.selectedWorkout = null;

        MyApplication.execute(getActivity(), new Runnable() {
            public XertAuthHelper xauth = new XertAuthHelper();

            @Override
            public void run() {
                // The selection is fetched twice: once right away and once after the workout list
                // has been loaded, whether or not that load reported an error.
                getSelectedWorkout();
                xauth.getWorkouts(getActivity(), new ICallback<List<WorkoutMeasurement.Workout>>() {
                    @Override
                    public void onResult(Exception e, List<WorkoutMeasurement.Workout> workouts) {
                        getSelectedWorkout();
                    }
                }, true);
            }

            public final void getSelectedWorkout() {
                xauth.getSelectedWorkout(getContext(), new ICallback<JSONObject>() {
                    @Override
                    public void onResult(Exception e, JSONObject result) {
                        if(getActivity() == null) return;
                        // A reply needs both workout_id and workout; otherwise it is ignored and
                        // the screen stays as it was.
                        if(result == null || !(result.has("workout_id") && result.has("workout")))
                            return;
                        ShiftController.request(getActivity(), new ShiftController.ICallback() {
                            @Override
                            public void on_available(final ShiftController shiftController) {
                                Long start_date = null;
                                String chat_channel = null;
                                String group_id = null;
                                // The optional fields are read in order inside one try, so if
                                // start_date fails to parse, chat_channel and group_id also stay
                                // null.
                                try {
                                    start_date = result.has("start_date") ? result.getLong("start_date") : null;
                                    chat_channel = result.has("chat_channel") ? result.getString("chat_channel") : null;
                                    group_id = result.has("group_id") ? result.getString("group_id") : null;
                                } catch (Exception e) {
                                }
                                WorkoutMeasurement.Workout workout = new WorkoutMeasurement.Workout(shiftController, result.optString("workout_id"), result.optString("workout"), null, start_date, chat_channel, group_id);
                                // Only a reply that arrives while the list is empty is shown, so
                                // of the two lookups per refresh the first usable one wins and
                                // later replies are ignored.
                                if (workout_list.isEmpty()) {
                                    // The shown copy carries the reply's info object; the workout
                                    // used for timers and graph is built without it.
                                    setSelectedWorkoutInternal(workout, new WorkoutMeasurement.Workout(shiftController, workout.path, workout.workout, result.optJSONObject("info")), shiftController);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_workout_selected, container, false);

        // A recreated view starts with an empty list so the refresh below can fill it.
        workout_list.clear();

        mAdapter = new WorkoutSelectionFragment.WorkoutAdapter(getActivity(), R.layout.view_workout_item_selected, R.id.title, workout_list, workout_list);

        ListView listView = v.findViewById(R.id.listView);
        listView.setAdapter(mAdapter);

        // Deferred because getView() is still null inside onCreateView, and refresh would return
        // at once.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShiftController.request(getActivity(), new ShiftController.ICallback() {
            @Override
            public void on_available(final ShiftController shiftController) {
                currentWorkout = shiftController.getFatigueMeasurement().getCurrentWorkout();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retries the lookup in case the request made in onCreate has not delivered a workout yet.
        if(currentWorkout == null){
            ShiftController.request(getActivity(), new ShiftController.ICallback() {
                @Override
                public void on_available(final ShiftController shiftController) {
                    currentWorkout = shiftController.getFatigueMeasurement().getCurrentWorkout();
                }
            });
        }
    }

    /**
     * Callers schedule this only when the start is in the future; a negative delay would make
     * Timer.schedule throw. The 1000L keeps the millisecond product in long arithmetic.
     */
    public final void setWorkoutAutostartTimer(final WorkoutMeasurement.Workout workout) {
        if (autoStartWorkoutTimer != null) {
            autoStartWorkoutTimer.cancel();
        }

        TimerTask autoStartTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer thread does not call startWorkout itself; the call is handed to
                // MainThread.run.
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        startWorkout(workout);
                    }
                });
            }
        };

        autoStartWorkoutTimer = new Timer();

        // schedule timer -> need seconds until start time
        autoStartWorkoutTimer.schedule(autoStartTimerTask, workout.secondsUntilStart() * 1000L);
    }

    /**
     * When a workout is given, a non-empty current workout with a name is stopped, then the
     * current workout is reset to the new one and started either right away or after the primary
     * activity has been started, if none is detected. The activity steps back a tab in every case,
     * including null.
     */
    public final void startWorkout(final WorkoutMeasurement.Workout workout) {

        if (workout != null) {
            if(!currentWorkout.isEmpty()) {
                if (currentWorkout.getName() != null) {
                    currentWorkout.stop();
                }
            }
            currentWorkout.init(workout);
            MyApplication.request(getView().getContext(), new ICallback<MyApplication>() {
                @Override
                public void onResult(Exception e, MyApplication app) {
                    if(!app.activityIsDetected()){
                        app.startActivityWithCompletion(Receiver.getPrimaryActivityType(), getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                currentWorkout.start();
                            }
                        });
                    }
                    else{
                        currentWorkout.start();
                    }
                }
            });
        }

        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.backTab();
        }
    }

    public final void configureWorkoutPlayButton(final WorkoutMeasurement.Workout workout) {
        ImageView image = getView().findViewById(R.id.play_button);

        if (workout.hasStartTimeInTheFuture()) {
            // Alpha 0 only hides the button visually; the click handler below is attached in both
            // cases.
            image.setAlpha(0.0f);
        } else {
            image.setAlpha(1.0f);
        }

        UI.onClick(image, new Runnable() {
            @Override
            public void run() {
                startWorkout(workout);
            }
        });
    }

    /**
     * The banner appears either before a scheduled start, titled as auto starting, or while a
     * scheduled workout runs, titled as time remaining. The group line shows only for a non-empty
     * group id, and the countdown is restarted in both banner cases.
     */
    public final void configureAutostartTimeView(WorkoutMeasurement.Workout workout) {
        boolean hasStartTimeInFuture = workout.hasStartTimeInTheFuture();
        boolean timerRemains = workout.isScheduledWorkoutInProgress();

        if (hasStartTimeInFuture || timerRemains) {
            View v = getView().findViewById(R.id.workoutAutostartingBanner);
            v.setVisibility(View.VISIBLE);
            v.bringToFront();
            String title = hasStartTimeInFuture ? getString(R.string.auto_starting) : getString(R.string.time_remaining);
            ((TextView) getView().findViewById(R.id.workoutAutostartTimeTitle)).setText(title);

            TextView groupTitle = getView().findViewById(R.id.workoutGroupTitle);
            String groupId = workout.groupId();
            if (groupId != null && groupId.length() > 0) {
                groupTitle.setVisibility(View.VISIBLE);
                groupTitle.setText(groupId);
            } else {
                groupTitle.setVisibility(View.GONE);
            }

            startWorkoutCountdownTimer(workout);
        } else {
            getView().findViewById(R.id.workoutAutostartingBanner).setVisibility(View.GONE);
        }
    }

    /**
     * Updates once right away, then replaces any running countdown. The task reads the
     * selectedWorkout field rather than this argument, so after refresh clears the field each tick
     * returns early.
     */
    public final void startWorkoutCountdownTimer(final WorkoutMeasurement.Workout workout) {
        updateAutostartCountdownTimer(workout);

        if (autoStartCountdownTimer != null) {
            autoStartCountdownTimer.cancel();
        }

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                updateAutostartCountdownTimer(selectedWorkout);
            }
        };

        autoStartCountdownTimer = new Timer();

        // Delay 0 adds an immediate tick to the direct update above; after that it runs every 1000
        // ms at a fixed rate.
        autoStartCountdownTimer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    /**
     * Chooses the first matching state: time until start, time left in a running scheduled
     * workout, or hiding the banner once it has ended. The timer itself is not cancelled here and
     * keeps ticking until it is cancelled or replaced.
     */
    public final void updateAutostartCountdownTimer(final WorkoutMeasurement.Workout workout) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if(getView() == null || workout == null) return;
                final TextView timeValue = getView().findViewById(R.id.workoutAutostartTimeValue);

                if (workout.hasStartTimeInTheFuture()) {
                    long secondsUntilAutostart = workout.secondsUntilStart();
                    Long remaining = new Long(secondsUntilAutostart);
                    timeValue.setText(Util.formatTime(remaining));
                } else if (workout.isScheduledWorkoutInProgress()) {
                    long remaining = workout.secondsRemaining();
                    timeValue.setText(Util.formatTime(new Long(remaining)));
                } else if (workout.hasEnded()) {
                    UI.setVisibility(getView().findViewById(R.id.workoutAutostartingBanner), false);
                }
            }
        });
    }

    /**
     * Nulling the field after cancel lets later checks see that no countdown is running.
     */
    public final void cancelAutostartCountdownTimer() {
        if (autoStartCountdownTimer != null) {
            autoStartCountdownTimer.cancel();
            autoStartCountdownTimer = null;
        }
    }

    /**
     * Nulling the field after cancel lets a later schedule start without a stale timer.
     */
    public final void cancelAutostartWorkoutTimer() {
        if (autoStartWorkoutTimer != null) {
            autoStartWorkoutTimer.cancel();
            autoStartWorkoutTimer = null;
        }
    }
}
