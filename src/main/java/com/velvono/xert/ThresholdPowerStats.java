/*
 * Shows threshold power statistics for one date range on a screen built on DateControl. onCreate
 * restores the range, the chosen period button and the server response text from the launching
 * intent's extras, looks up the label views, then calls updateStats. updateStats parses the
 * response's activity_statistics object and fills start, end, change and per-week ramp-rate labels
 * for four measures. commaFormat groups whole numbers for display. The labels must be looked up
 * before updateStats runs, since it writes to each of them.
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

public class ThresholdPowerStats extends DateControl {
    public static final String TAG = ThresholdPowerStats.class.getSimpleName();
    /**
     * Looked up in onCreate only when the intent carries extras; updateStats writes into every one
     * of them.
     */
    public TextView    totalStartLabel;
    public TextView    totalEndLabel;
    public TextView    totalChangeLabel;
    public TextView    peakStartLabel;
    public TextView    peakEndLabel;
    public TextView    peakChangeLabel;
    public TextView    highStartLabel;
    public TextView    highEndLabel;
    public TextView    highChangeLabel;
    public TextView    lowStartLabel;
    public TextView    lowEndLabel;
    public TextView    lowChangeLabel;
    public TextView    activityNumLabel;
    public TextView    totalRampRateLabel;
    public TextView    peakRampRateLabel;
    public TextView    highRampRateLabel;
    public TextView    lowRampRateLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_threshold_power_stats);

        // Binding views and filling stats happen only when the intent carries extras; the fields
        // set from them are inherited from DateControl.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            cal = (Calendar) extras.get("Calendar");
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

            TextView nameLabel;

            nameLabel = this.findViewById(R.id.name);
            nameLabel.setText("Threshold Power");
            totalStartLabel   = this.findViewById(R.id.tpTotalStart);
            totalEndLabel     = this.findViewById(R.id.tpTotalEnd);
            totalChangeLabel  = this.findViewById(R.id.tpTotalChange);
            peakStartLabel    = this.findViewById(R.id.tpPeakStart);
            peakEndLabel      = this.findViewById(R.id.tpPeakEnd);
            peakChangeLabel   = this.findViewById(R.id.tpPeakChange);
            highStartLabel    = this.findViewById(R.id.tpHieStart);
            highEndLabel      = this.findViewById(R.id.tpHieEnd);
            highChangeLabel   = this.findViewById(R.id.tpHieChange);
            lowStartLabel     = this.findViewById(R.id.tpLtpStart);
            lowEndLabel       = this.findViewById(R.id.tpLtpEnd);
            lowChangeLabel    = this.findViewById(R.id.tpLtpChange);
            activityNumLabel  = this.findViewById(R.id.activityNum);
            totalRampRateLabel = this.findViewById(R.id.tpTotalRampRate);
            peakRampRateLabel = this.findViewById(R.id.tpPeakRampRate);
            highRampRateLabel = this.findViewById(R.id.tpHieRampRate);
            lowRampRateLabel  = this.findViewById(R.id.tpLtpRampRate);

            dateRangeLabel = this.findViewById(R.id.dateRange);
            weekLabel  = this.findViewById(R.id.weekButton);
            monthLabel = this.findViewById(R.id.monthButton);
            yearLabel  = this.findViewById(R.id.yearButton);
            ImageView leftArrow  = this.findViewById(R.id.leftArrow);
            ImageView rightArrow = this.findViewById(R.id.rightArrow);

            View contentView = this.findViewById(R.id.fullscreen_content);

            // Highlights the button matching the saved period; a value other than Year, Month or
            // Week makes none of the three select calls.
            if(selectedButton.equals("Year")) {
                selectYearButton(contentView);
            }
            else if(selectedButton.equals("Month")) {
                selectMonthButton(contentView);
            }
            else if(selectedButton.equals("Week")) {
                selectWeekButton(contentView);
            }

            dateRangeLabel.setText(dateRange);
            // Runs last, after every label it writes to has been looked up.
            updateStats(this.responseTxt, this.numWeeks, this.dateRange);
        }
    }
    @Override
    public void updateStats(final String resp, final double numWeeks, final String dateRange) {
        // Passes the same response, week count and range to a PeriodStatistics instance delivered
        // through the callback; the exception argument is not checked here.
        PeriodStatistics.with(new ICallback<PeriodStatistics>() {
            @Override
            public void onResult(Exception e, PeriodStatistics result) {
                result.updateStats(resp, numWeeks, dateRange);
            }
        });

        // Shows the stats content and hides the loading indicator before parsing, so they switch
        // even when parsing fails.
        NestedScrollView nestedScrollView = this.findViewById(R.id.nestedScrollViewChild);
        nestedScrollView.setVisibility(View.VISIBLE);
        ProgressBar progressBar = this.findViewById(R.id.progressBarChild);
        progressBar.setVisibility(View.GONE);

        // Kept on the instance so the latest response and week count replace the values read from
        // the extras.
        this.responseTxt = resp;
        this.numWeeks    = numWeeks;

        // Start at zero, so if parsing throws partway, every value not yet read is shown as 0 by
        // the label updates after the try.
        double total_startFTP=0;
        double total_endFTP=0;
        double total_changeFTP=0;
        double peak_startFTP=0;
        double peak_endFTP=0;
        double peak_changeFTP=0;
        double hie_startFTP=0;
        double hie_endFTP=0;
        double hie_changeFTP=0;
        double ltp_startFTP=0;
        double ltp_endFTP=0;
        double ltp_changeFTP=0;

        try {
            JSONObject json = new JSONObject(resp);
            // All values come from the activity_statistics object; a missing key makes getDouble
            // throw, which skips the rest of the block.
            JSONObject ftp_data = json.getJSONObject("activity_statistics");

            double count = DateControl.convertJsonToDouble(ftp_data.getDouble("count"));
            activityNumLabel.setText(Math.round(count) + " Activities");

            total_startFTP = DateControl.convertJsonToDouble(ftp_data.getDouble("start_ftp"));
            total_endFTP = DateControl.convertJsonToDouble(ftp_data.getDouble("end_ftp"));
            total_changeFTP = total_endFTP - total_startFTP;
            peak_startFTP   = DateControl.convertJsonToDouble(ftp_data.getDouble("start_pp"));
            peak_endFTP     = DateControl.convertJsonToDouble(ftp_data.getDouble("end_pp"));
            peak_changeFTP  = peak_endFTP - peak_startFTP;
            // HIE values are divided by 1000 and later shown to one decimal rather than
            // comma-grouped; for example 18500 becomes 18.5.
            hie_startFTP    = DateControl.convertJsonToDouble(ftp_data.getDouble("start_hie")) / 1000;
            hie_endFTP      = DateControl.convertJsonToDouble(ftp_data.getDouble("end_hie")) / 1000;
            hie_changeFTP   = hie_endFTP - hie_startFTP;
            ltp_startFTP    = DateControl.convertJsonToDouble(ftp_data.getDouble("start_ltp"));
            ltp_endFTP      = DateControl.convertJsonToDouble(ftp_data.getDouble("end_ltp"));
            ltp_changeFTP   = ltp_endFTP - ltp_startFTP;

            double tpTotalRampRate;
            double tpPeakRampRate;
            double tpHieRampRate;
            double tpLtpRampRate;
            // Ramp Rate Stats
            if(numWeeks > 0) {
                tpTotalRampRate = total_changeFTP / numWeeks;
                tpPeakRampRate  = peak_changeFTP / numWeeks;
                tpHieRampRate   = hie_changeFTP / numWeeks;
                tpLtpRampRate   = ltp_changeFTP / numWeeks;

                totalRampRateLabel.setText(Math.round(10 * tpTotalRampRate) / 10.0 + "");
                peakRampRateLabel.setText(Math.round(10 * tpPeakRampRate) / 10.0 + "");
                highRampRateLabel.setText(Math.round(10 * tpHieRampRate) / 10.0 + "");
                lowRampRateLabel.setText(Math.round(10 * tpLtpRampRate) / 10.0 + "");
            }
            else {
                totalRampRateLabel.setText("N/A");
                peakRampRateLabel.setText("N/A");
                highRampRateLabel.setText("N/A");
                lowRampRateLabel.setText("N/A");
            }
        } catch (Exception e) {
            e.toString();
        }

        // These run after the try either way; whole-number measures are rounded to int and
        // comma-grouped, while the changes keep one decimal.
        totalStartLabel.setText(""+commaFormat((int)Math.round(total_startFTP)));
        totalEndLabel.setText(""+commaFormat((int)Math.round(total_endFTP)));
        totalChangeLabel.setText(""+Math.round(10*total_changeFTP)/10.0);
        peakStartLabel.setText(""+commaFormat((int)Math.round(peak_startFTP)));
        peakEndLabel.setText(""+commaFormat((int)Math.round(peak_endFTP)));
        peakChangeLabel.setText(""+Math.round(10*peak_changeFTP)/10.0);
        highStartLabel.setText(""+Math.round(10*hie_startFTP)/10.0);
        highEndLabel.setText(""+Math.round(10*hie_endFTP)/10.0);
        highChangeLabel.setText(""+Math.round(10*hie_changeFTP)/10.0);
        lowStartLabel.setText(""+commaFormat((int)Math.round(ltp_startFTP)));
        lowEndLabel.setText(""+commaFormat((int)Math.round(ltp_endFTP)));
        lowChangeLabel.setText(""+Math.round(10*ltp_changeFTP)/10.0);
    }

    /**
     * Builds groups of three digits from the right: 1234567 gives 567, then 234, leaving 1, so str
     * becomes 1,234,567 with a trailing comma. Numbers under 1000, negatives included, skip the
     * loop and come back as plain digits.
     */
    public final String commaFormat(int number) {
        String str = "";
        int num = 0, rem = 0;
        num = number;
        while (num >= 1000) {
            rem = num % 1000;
            // Inner groups are zero-padded to three digits, so 1005 yields 005 and prints as
            // 1,005.
            if (rem < 100)
                str = ((rem < 10) ? ("00" + rem) : ("0" + rem)) + "," + str;
            else
                str = rem + "," + str;
            num = num / 1000;
        }
        str = num + "," + str;
        // Splitting drops the trailing empty piece; the rejoin then adds a comma after each group,
        // and the checks below strip a leading or trailing comma.
        String[] x = str.split(",");
        str = "";
        for (String y : x)
            str = str + y + ",";
        if (str.startsWith(","))
            str = str.substring(1);
        int length = str.length();
        // str always holds at least one digit and a comma here, so the last index is in range.
        if (str.charAt(length - 1) == ',')
            str = str.substring(0, length - 1);
        return str;
    }
 }
