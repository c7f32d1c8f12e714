/*
 * Shows training load statistics for one date range. onCreate reads the range, week count,
 * selected period and server response from the launching intent's extras into fields inherited
 * from DateControl, binds the labels, highlights the matching period button and then calls
 * updateStats. updateStats hands the same response to PeriodStatistics through a callback, swaps
 * the progress bar for the content, parses the "activity_statistics" object and writes rounded
 * start, end, change and ramp-rate values into the labels. The response and week count it is given
 * are stored back into the shared fields.
 */
package com.velvono.xert;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.velvono.libxert.ICallback;
import com.velvono.xert.pro.R;

import java.util.Calendar;

import org.json.JSONObject;

public class TrainLoadStats extends DateControl {
    public static final String TAG = TrainLoadStats.class.getSimpleName();
    /**
     * These labels are bound only in onCreate, and only when extras are present; updateStats
     * writes every one of them on each call.
     */
    public TextView totalStartLabel;
    public TextView totalEndLabel;
    public TextView totalChangeLabel;
    public TextView peakStartLabel;
    public TextView peakEndLabel;
    public TextView peakChangeLabel;
    public TextView highStartLabel;
    public TextView highEndLabel;
    public TextView highChangeLabel;
    public TextView lowStartLabel;
    public TextView lowEndLabel;
    public TextView lowChangeLabel;
    public TextView activityNumLabel;
    public TextView totalRampRateLabel;
    public TextView peakRampRateLabel;
    public TextView highRampRateLabel;
    public TextView lowRampRateLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_load_stats);

        Bundle extras = getIntent().getExtras();
        if(null != extras)
        {
            // The calendar arrives as a serialized extra and is cast back, so the sender must put
            // a Calendar under this key.
            cal = (Calendar)extras.get("Calendar");
            numWeeks = extras.getDouble("NumWeeks");
            responseTxt = extras.getString("ResponseText");
            dateRange = extras.getString("DateRange");
            selectedButton = extras.getString("SelectedButton");
            startYear = extras.getInt("StartYear");
            startMonth = extras.getInt("StartMonth");
            startDay = extras.getInt("StartDay");
            endYear = extras.getInt("EndYear");
            endMonth = extras.getInt("EndMonth");
            endDay = extras.getInt("EndDay");

            TextView nameTxt = findViewById(R.id.name);
            nameTxt.setText("Training Load");

            totalStartLabel = findViewById(R.id.tlTotalStart);
            totalEndLabel = findViewById(R.id.tlTotalEnd);
            totalChangeLabel = findViewById(R.id.tlTotalChange);
            peakStartLabel = findViewById(R.id.tlPeakStart);
            peakEndLabel = findViewById(R.id.tlPeakEnd);
            peakChangeLabel = findViewById(R.id.tlPeakChange);
            highStartLabel = findViewById(R.id.tlHighStart);
            highEndLabel = findViewById(R.id.tlHighEnd);
            highChangeLabel = findViewById(R.id.tlHighChange);
            lowStartLabel = findViewById(R.id.tlLowStart);
            lowEndLabel = findViewById(R.id.tlLowEnd);
            lowChangeLabel = findViewById(R.id.tlLowChange);
            activityNumLabel = findViewById(R.id.activityNum);
            totalRampRateLabel = findViewById(R.id.tlTotalRampRate);
            peakRampRateLabel = findViewById(R.id.tlPeakRampRate);
            highRampRateLabel = findViewById(R.id.tlHighRampRate);
            lowRampRateLabel = findViewById(R.id.tlLowRampRate);

            dateRangeLabel = findViewById(R.id.dateRange);
            weekLabel = findViewById(R.id.weekButton);
            monthLabel = findViewById(R.id.monthButton);
            yearLabel = findViewById(R.id.yearButton);
            ImageView leftArrow = findViewById(R.id.leftArrow);
            ImageView rightArrow = findViewById(R.id.rightArrow);
            View mContentView = findViewById(R.id.fullscreen_content);
            // At most one period button is highlighted, chosen by the exact string "Year", "Month"
            // or "Week"; any other value leaves none selected.
            if (selectedButton.equals("Year")) {
                selectYearButton(mContentView);
            }
            else if (selectedButton.equals("Month")) {
                selectMonthButton(mContentView);
            }
            else if (selectedButton.equals("Week")) {
                selectWeekButton(mContentView);
            }

            dateRangeLabel.setText(dateRange);
            // Runs only after every label is bound, because updateStats writes to all of them.
            updateStats(responseTxt, numWeeks, dateRange);
        }

    }

    /**
     * Each call repeats the whole pass for the response it is given: forwarding, revealing the
     * content, parsing and filling the labels.
     */
    @Override
    public void updateStats(final String resp, final double numWeeks, final String dateRange) {
        // The same response, week count and range are passed on to PeriodStatistics once its
        // callback delivers an instance.
        PeriodStatistics.with(new ICallback<PeriodStatistics>() {

            @Override
            public void onResult(Exception e, PeriodStatistics activityModel) {
                activityModel.updateStats(resp, numWeeks, dateRange);
            }

        });
        // The scroll content is shown and the progress bar hidden before parsing, whether or not
        // parsing succeeds.
        NestedScrollView mContentView = findViewById(R.id.nestedScrollViewChild);
        mContentView.setVisibility(View.VISIBLE);
        ProgressBar progBar = findViewById(R.id.progressBarChild);
        progBar.setVisibility(View.GONE);

        // Keeps the response and week count that are now on screen in the inherited fields.
        responseTxt = resp;
        this.numWeeks = numWeeks;
        // Every value starts at 0, so if parsing throws partway, the values already read are kept
        // and the rest show as zero.
        double total_start = 0, total_end = 0, total_change = 0, peak_start = 0, peak_end = 0, peak_change = 0, high_start = 0, high_end = 0,
                high_change = 0, low_start = 0, low_end = 0, low_change = 0, ramp_rate = 0, ramp_rate_peak = 0, ramp_rate_high = 0, ramp_rate_low = 0;
        try {
            String tmpJson = resp;
            JSONObject object = new JSONObject(tmpJson);
            JSONObject activity_statistics = object.getJSONObject("activity_statistics");
            // The count is rounded to a whole number, so 4.0 is shown as "4 Activities".
            double count = convertJsonToDouble(activity_statistics.getDouble("count"));
            activityNumLabel.setText(Math.round(count) + " Activities");
            total_start = convertJsonToDouble(activity_statistics.getDouble("start_tl"));
            total_end = convertJsonToDouble(activity_statistics.getDouble("end_tl"));
            // Each change is end minus start, so a start of 80 and an end of 95.5 give 15.5, and a
            // drop gives a negative value.
            total_change = total_end - total_start;
            peak_start = convertJsonToDouble(activity_statistics.getDouble("start_ptl"));
            peak_end = convertJsonToDouble(activity_statistics.getDouble("end_ptl"));
            peak_change = peak_end - peak_start;
            high_start = convertJsonToDouble(activity_statistics.getDouble("start_htl"));
            high_end = convertJsonToDouble(activity_statistics.getDouble("end_htl"));
            high_change = high_end - high_start;
            low_start = convertJsonToDouble(activity_statistics.getDouble("start_ltl"));
            low_end = convertJsonToDouble(activity_statistics.getDouble("end_ltl"));
            low_change = low_end - low_start;
            // The ramp rates are read from the response as they stand, not derived from the start
            // and end values.
            ramp_rate = convertJsonToDouble(activity_statistics.getDouble("ramp_rate"));
            ramp_rate_peak = convertJsonToDouble(activity_statistics.getDouble("ramp_rate_peak"));
            ramp_rate_high = convertJsonToDouble(activity_statistics.getDouble("ramp_rate_high"));
            ramp_rate_low = convertJsonToDouble(activity_statistics.getDouble("ramp_rate_low"));
        }
        catch (Exception e)
        {
            // Any missing key or malformed JSON lands here, and the labels below are still filled
            // from whatever was parsed.
            e.toString();
        }
        // Math.round returns a long, so whole-number labels carry no decimal point: 87.6 is shown
        // as "88".
        totalStartLabel.setText("" + Math.round(total_start));
        totalEndLabel.setText("" + Math.round(total_end));
        // Multiplying by 10, rounding and dividing by 10.0 keeps one decimal: 12.345 becomes
        // 123.45, then 123, then "12.3".
        totalChangeLabel.setText("" + (Math.round(total_change * 10.0) / 10.0));
        peakStartLabel.setText("" + (Math.round(peak_start * 10.0) / 10.0));
        peakEndLabel.setText("" + (Math.round(peak_end * 10.0) / 10.0));
        // Scaling by 100 keeps two decimals instead: -1.236 becomes -123.6, then -124, then
        // "-1.24".
        peakChangeLabel.setText("" + (Math.round(peak_change * 100.0) / 100.0));
        highStartLabel.setText("" + (Math.round(high_start * 10.0) / 10.0));
        highEndLabel.setText("" + (Math.round(high_end * 10.0) / 10.0));
        highChangeLabel.setText("" + (Math.round(high_change * 100.0) / 100.0));
        // The low values use whole numbers like the totals, while their change keeps one decimal.
        lowStartLabel.setText("" + Math.round(low_start));
        lowEndLabel.setText("" + Math.round(low_end));
        lowChangeLabel.setText("" + (Math.round(low_change * 10.0) / 10.0));
        totalRampRateLabel.setText("" + (Math.round(ramp_rate * 10.0) / 10.0));
        // The peak and high ramp rates keep two decimals, like their changes; the total and low
        // ramp rates keep one.
        peakRampRateLabel.setText("" + (Math.round(ramp_rate_peak * 100.0) / 100.0));
        highRampRateLabel.setText("" + (Math.round(ramp_rate_high * 100.0) / 100.0));
        lowRampRateLabel.setText("" + (Math.round(ramp_rate_low * 10.0) / 10.0));
    }
}
