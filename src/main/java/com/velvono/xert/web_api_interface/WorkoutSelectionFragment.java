/*
 * Shows the account's workouts narrowed to one focus and reports the tapped one to a callback.
 * onCreateView starts a fetch and builds the adapter over two lists. workouts holds everything the
 * fetch returned, and shown is the subset the adapter displays. When the answer arrives, the lists
 * change on the main thread, and filter rebuilds shown from workouts using the focus kept in the
 * arguments. The listener is read at tap time, so it may be set before or after the view is
 * created.
 */
package com.velvono.xert.web_api_interface;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvono.libxert.ICallback;
import com.velvono.xert.Receiver.WorkoutMeasurement;
import com.velvono.xert.Utils.MainThread;
import com.velvono.xert.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the account's workouts whose focus matches the one given to newInstance ("All" shows
 * every workout). Tapping one hands it to the listener.
 */
public class WorkoutSelectionFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the focus that the fetch callback later hands to
     * filter.
     */
    public static final String ARG_FOCUS = "focus";

    /**
     * Every workout from the last successful fetch; the adapter holds this same list and reads it
     * when filtering.
     */
    public final ArrayList<WorkoutMeasurement.Workout> workouts = new ArrayList<>();
    /**
     * Backing list of the adapter; in this code only the adapter's clear and add change it.
     */
    public final ArrayList<WorkoutMeasurement.Workout> shown = new ArrayList<>();
    public WorkoutAdapter mAdapter;
    public ICallback<WorkoutMeasurement.Workout> onWorkoutSelectedListener;

    public static WorkoutSelectionFragment newInstance(String focus) {
        WorkoutSelectionFragment fragment = new WorkoutSelectionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FOCUS, focus);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnWorkoutSelectedListener(ICallback<WorkoutMeasurement.Workout> listener) {
        onWorkoutSelectedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AbsListView listView = (AbsListView) inflater.inflate(R.layout.generic_listview, container, false);
        // shown and workouts are passed as separate lists, as filter requires, because it clears
        // its own list while reading workouts.
        mAdapter = new WorkoutAdapter(getActivity(), R.layout.view_workout_item_selected, R.id.title, shown, workouts);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onWorkoutSelectedListener != null) {
                    // getItem reads the filtered list, so position matches the visible row; the
                    // error argument is always null.
                    onWorkoutSelectedListener.onResult(null, mAdapter.getItem(position));
                }
            }
        });

        // A new fetch starts each time the view is created; its answer goes through MainThread.run
        // before any list changes.
        new XertAuthHelper().getWorkouts(getActivity(), new ICallback<List<WorkoutMeasurement.Workout>>() {
            @Override
            public void onResult(Exception e, final List<WorkoutMeasurement.Workout> result) {
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        // A failed fetch keeps the list as it was.
                        if (result == null || getView() == null) return;
                        // The list is replaced, not merged, so a repeated fetch does not duplicate
                        // entries.
                        workouts.clear();
                        workouts.addAll(result);
                        // With focus "Endurance", only workouts whose getFocus() equals that
                        // string are kept; "All" keeps every one.
                        mAdapter.filter(getArguments().getString(ARG_FOCUS));
                    }
                });
            }
        }, false);

        return listView;
    }

    /**
     * Shows objects, each by its name in the view textViewResourceId. filter refills objects from
     * workouts, so the two must be different lists when filter is used.
     */
    public static class WorkoutAdapter extends ArrayAdapter<WorkoutMeasurement.Workout> {
        public final int textViewResourceId;
        public final List<WorkoutMeasurement.Workout> workouts;

        public WorkoutAdapter(Context context, int resource, int textViewResourceId, List<WorkoutMeasurement.Workout> objects, List<WorkoutMeasurement.Workout> workouts) {
            super(context, resource, textViewResourceId, objects);
            this.textViewResourceId = textViewResourceId;
            this.workouts = workouts;
        }

        public final void filter(String focus) {
            // Auto-notify is paused so that clear and each add do not each refresh the view;
            // notifyDataSetChanged at the end redraws once and turns auto-notify back on.
            setNotifyOnChange(false);
            clear();
            for (WorkoutMeasurement.Workout workout : workouts) {
                // The match is exact and case-sensitive string equality.
                if ("All".equals(focus) || workout.getFocus().equals(focus)) {
                    add(workout);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates or reuses the row and fills the text view from the item's
            // toString; the next line overwrites that text with the workout's name.
            View view = super.getView(position, convertView, parent);
            ((TextView) view.findViewById(textViewResourceId)).setText(getItem(position).name);
            return view;
        }
    }
}
