package com.velvono.xert.web_api_interface;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvono.libxert.ICallback;
import com.velvono.xert.DefaultParameters;
import com.velvono.xert.Model.MyFitness;
import com.velvono.xert.Model.RealmActivity;
import com.velvono.xert.Utils.MainThread;
import com.velvono.xert.pro.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The dashboard's activity list: the athlete header, the saved activities not yet uploaded, then
 * the newest PAGE_SIZE activities of the server (each shown partly until its values arrive) and a
 * row for the older ones left on the server.
 */
public class MyFitnessFragment extends Fragment {

    public static final int PAGE_SIZE = 20;

    public MyFitnessItemRecyclerViewAdapter mAdapter;
    public SwipeRefreshLayout mSwipeRefreshLayout;

    public MyFitnessFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myfitness_list, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        RecyclerView recyclerView = view.findViewById(R.id.myfitness_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter calls nothing on the listener, so none is passed.
        mAdapter = new MyFitnessItemRecyclerViewAdapter(new ArrayList<MyFitness>(), null, this, new DefaultParameters());
        recyclerView.setAdapter(mAdapter);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        return view;
    }

    /** Loads the list each time the dashboard shows, so that a ride saved meanwhile is listed. */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Reloads the list from the server. Safe from any thread (the adapter calls it after an
     * upload); the rows change on the main thread.
     */
    public void refresh() {
        new XertAuthHelper().getActivities(PAGE_SIZE, new ICallback<JSONObject>() {
            @Override
            public void onResult(Exception e, final JSONObject answer) {
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        show(answer);
                    }
                });
            }
        });
    }

    /**
     * A null answer (server refused or unreachable) shows the server-outage row.
     */
    public void show(JSONObject answer) {
        mSwipeRefreshLayout.setRefreshing(false);
        if (answer == null) {
            mAdapter.refreshError();
            return;
        }
        List<MyFitness> items = new ArrayList<>();
        for (RealmActivity.Item local : RealmActivity.getAllUnSaved()) {
            RealmActivity info = local.getInfo();
            // an activity still open belongs to the ride screen
            if (info == null || !info.finalized())
                continue;
            MyFitness item = new MyFitness();
            item.uploadToXertActivity = true;
            item.activity = local;
            item.name = info.realmGet$name();
            item.date = new Date(info.realmGet$startTime());
            items.add(item);
        }
        JSONArray activities = answer.optJSONArray("activities");
        for (int i = 0; activities != null && i < activities.length(); i++) {
            JSONObject a = activities.optJSONObject(i);
            MyFitness item = new MyFitness();
            item.path = a.optString("path");
            item.name = a.optString("name");
            item.date = new Date(a.optLong("start_date") * 1000);
            items.add(item);
        }
        if (answer.optBoolean("more")) {
            MyFitness more = new MyFitness();
            more.moreDataOnServer = true;
            items.add(more);
        }
        if (items.isEmpty()) {
            mAdapter.refreshNoActivity();
            return;
        }
        for (int i = 0; i < items.size(); i++)
            items.get(i).index = i;
        mAdapter.refreshList(items);
        for (MyFitness item : items) {
            if (item.path != null)
                loadDetail(item);
        }
    }

    /**
     * Fills the item with the server's values for it; without an answer it stays a partial row.
     */
    public void loadDetail(final MyFitness item) {
        new XertAuthHelper().getActivity(item.path, new ICallback<JSONObject>() {
            @Override
            public void onResult(Exception e, final JSONObject a) {
                if (a == null)
                    return;
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        setValues(item, a);
                        item.activityDetailLoaded = true;
                        mAdapter.refreshItem(item);
                    }
                });
            }
        });
    }

    /**
     * Energies (hie) in J, distances in km, speeds in km/h, times in seconds.
     */
    public static void setValues(MyFitness item, JSONObject a) {
        item.name = a.optString("name", item.name);
        item.activityType = a.optString("activity_type");
        item.duration = number(a, "duration");
        item.distance = number(a, "distance");
        item.totalElevation = number(a, "total_elevation");
        item.avgPower = number(a, "avg_power");
        item.maxPower = number(a, "max_power");
        item.avgHeartRate = number(a, "avg_heart_rate");
        item.maxHeartRate = number(a, "max_heart_rate");
        item.averageSpeed = number(a, "avg_speed");
        item.maxSpeed = number(a, "max_speed");
        item.totalCalories = number(a, "total_calories");
        item.totalFat = number(a, "total_fat");
        item.totalCarbs = number(a, "total_carbs");
        item.equivalentPower = number(a, "xep");
        item.strainScore = number(a, "xss");
        item.focus = number(a, "focus");
        item.focusDelta = a.optString("focus_name", null);
        item.difficultyScore = number(a, "difficulty");
        item.difficultyScoreDelta = a.optString("difficulty_name", null);
        item.maxEffortTime = number(a, "max_effort_time");
        item.thresholdPower = number(a, "tp");
        item.highIntensityEnergy = number(a, "hie");
        item.peakPower = number(a, "pp");
        item.thresholdPowerDelta = number(a, "tp_delta");
        item.highIntensityEnergyDelta = number(a, "hie_delta");
        item.peakPowerDelta = number(a, "pp_delta");
        item.breakthrough = a.has("breakthrough") ? a.optInt("breakthrough") : null;
        item.medal = a.has("medal") ? a.optInt("medal") : null;
        item.trainingStatus = number(a, "training_status");
        item.freshness = a.optString("freshness", null);
        item.isHRDM = a.optBoolean("hrdm");
        item.activityMapUrl = a.optString("map_url", null);
        item.chartViewUrl = a.optString("chart_url", null);
    }

    public static Double number(JSONObject a, String key) {
        return a.isNull(key) ? null : a.optDouble(key);
    }

    /**
     * Passed to the adapter, which calls nothing on it.
     */
    public interface OnListFragmentInteractionListener {
    }
}
