package com.velvono.xert;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.velvono.xert.pro.R;

/**
 * The hub opened after sign-in: the activity list, with buttons to the ride screen and to period
 * statistics.
 */
public class DashboardActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
    }

    public void doRide(View view) {
        // The ride screen opens once the service its cells read from is up
        MainActivity.startWithService(this, view, new Intent(this, MainActivity.class));
    }

    public void doPeriodStatistics(View view) {
        startActivity(new Intent(this, PeriodStatistics.class));
    }
}
