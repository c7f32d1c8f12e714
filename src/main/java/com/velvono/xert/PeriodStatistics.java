/*
 * Shows summed training statistics for a chosen date range, a week, month or year ending today,
 * which the arrows then move back and forth. A select method or an arrow click sets the start and
 * end fields and the range text, then calls apiRequest. apiRequest turns the range into epoch
 * seconds, gets an access token, fetches the statistics on a background thread and hands the JSON
 * to updateStats on the UI thread. updateStats shows only the response whose range text still
 * matches the label. The static weak instance lets other code reach the live activity through
 * with().
 */
package com.velvono.xert;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.velvono.libxert.ICallback;
import com.velvono.xert.pro.R;
import com.velvono.xert.web_api_interface.XertAuthHelper;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PeriodStatistics extends FragmentActivity {

    /** Tag Name for Android Log **/
    public static final String TAG = PeriodStatistics.class.getSimpleName();
    /**
     * Bound once in onCreate and written only from the UI thread, by updateStats, the select
     * methods and the arrow handlers.
     */
    public TextView avgTimeLabel, maxTimeLabel, totalTimeLabel, avgDistLabel, maxDistLabel,
            totalDistLabel, trainLoadStartLabel, trainLoadEndLabel, tpStartLabel, tpEndLabel,
            avgXSSLabel, maxXSSLabel, totalXSSLabel, activityNumLabel, totalCalLabel, totalFatLabel,
            totalCarbsLabel, focusStartLabel, focusEndLabel, focusStartTextLabel, focusEndTextLabel, focusAvgLabel,
            focusAvgTextLabel, hoursWeekLabel, trainLoadRampRateLabel, xssWeekLabel, tpRampRateLabel,
            weekLabel, monthLabel, yearLabel, dateRangeLabel, trainLoadChangeLabel, tpChangeLabel;

    /**
     * In week mode this holds the first day of the shown week, and the arrows move it by seven
     * days. Month and year arrows leave it alone. It is also passed to the next activities.
     */
    public Calendar cal = Calendar.getInstance();
    /**
     * dateRange is the shown range text and the key that drops stale responses. selectedButton is
     * "Week", "Month" or "Year", and empty before the first selection so that the first
     * selectByMonth passes its guard.
     */
    public String dateRange = "", selectedButton = "";
    /**
     * Months are 1-based, taken as Calendar.MONTH + 1. After month or year arrow moves a day can
     * be larger than its month allows, so every reader passes it through DateControl.clampDay.
     */
    public int startYear = 0, startMonth = 0, startDay = 0, endYear = 0, endMonth = 0, endDay = 0;
    /**
     * Range length in weeks. apiRequest sets it before each request and updateStats overwrites it
     * with its argument.
     */
    public double numWeeks = 0;
    /**
     * Held weakly so this static field does not keep a finished activity in memory. onCreate
     * replaces it, so it points to the latest instance.
     */
    public static WeakReference<PeriodStatistics> instance;
    /*
    Get an instance of this activity and perform action
     */
    public static void with(ICallback<PeriodStatistics> callback) {
        // The callback is not called at all when no instance was created or it has been collected.
        // When it is called, its error argument is always null.
        PeriodStatistics activity = instance != null ? instance.get() : null;
        if (activity != null) callback.onResult(null, activity);
    }

    /**
     * Raw JSON of the last response that was shown, forwarded unchanged to the next activities. It
     * is null until a response is shown.
     */
    public String responseTxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_period_statistics);

        PeriodStatistics.instance = new WeakReference<>(this);
        avgTimeLabel = findViewById(R.id.avgTime);
        maxTimeLabel = findViewById(R.id.maxTime);
        totalTimeLabel = findViewById(R.id.totalTime);
        avgDistLabel = findViewById(R.id.avgDist);
        maxDistLabel = findViewById(R.id.maxDist);
        totalDistLabel = findViewById(R.id.totalDist);
        trainLoadStartLabel = findViewById(R.id.trainLoadStart);
        trainLoadEndLabel = findViewById(R.id.trainLoadEnd);
        trainLoadChangeLabel = findViewById(R.id.trainLoadChange);
        tpStartLabel = findViewById(R.id.tpStart);
        tpEndLabel = findViewById(R.id.tpEnd);
        tpChangeLabel = findViewById(R.id.tpChange);
        avgXSSLabel = findViewById(R.id.avgXSS);
        maxXSSLabel = findViewById(R.id.maxXSS);
        totalXSSLabel = findViewById(R.id.totalXSS);
        activityNumLabel = findViewById(R.id.activityNum);
        totalCalLabel = findViewById(R.id.energyTotal);
        totalFatLabel = findViewById(R.id.energyFat);
        totalCarbsLabel = findViewById(R.id.energyCarbs);
        focusStartLabel = findViewById(R.id.focusStart);
        focusEndLabel = findViewById(R.id.focusEnd);
        focusStartTextLabel = findViewById(R.id.focusStartType);
        focusEndTextLabel = findViewById(R.id.focusEndType);
        focusAvgLabel = findViewById(R.id.focusAvg);
        focusAvgTextLabel = findViewById(R.id.focusAvgType);
        hoursWeekLabel = findViewById(R.id.hoursWeek);
        trainLoadRampRateLabel = findViewById(R.id.trainLoadRampRate);
        xssWeekLabel = findViewById(R.id.xssWeek);
        tpRampRateLabel = findViewById(R.id.tpRampRate);
        dateRangeLabel = findViewById(R.id.dateRange);
        weekLabel = findViewById(R.id.weekButton);
        monthLabel = findViewById(R.id.monthButton);
        yearLabel = findViewById(R.id.yearButton);
        ImageView leftArrow = findViewById(R.id.leftArrow);
        ImageView rightArrow = findViewById(R.id.rightArrow);

        //UI INIT INFO
        View view = findViewById(R.id.period_statistics);
        // This is the first selection and starts the first request. It must come after the labels
        // are bound, because it writes to the period buttons and the range label.
        this.selectByMonth(view);
    }

    public void updateStats(String responseTxt, double numWeeks, String dateRange)
    {
        // Responses come back asynchronously. A request for a range the user has already left is
        // dropped here, so older data cannot overwrite newer data.
        if(!dateRangeLabel.getText().equals(dateRange))
            return;
        // The content is shown and the spinner hidden before parsing, so the content becomes
        // visible even if parsing fails.
        findViewById(R.id.nestedScrollView).setVisibility(View.VISIBLE);
        findViewById(R.id.progressBar2).setVisibility(View.GONE);

        this.responseTxt = responseTxt;
        this.numWeeks = numWeeks;

        // Every value starts at 0 and each focus type at "". A field that is never reached is
        // displayed as 0, or as "" for a focus type.
        double countAct = 0 , avgTime = 0, maxTime = 0, totalTime = 0, avgDist = 0, maxDist = 0, totalDist = 0, trainLoadStart = 0, trainLoadEnd = 0;
        double rampRate = 0, tpStart = 0, tpEnd = 0, avgXSS = 0, maxXSS = 0, totalXSS = 0, totalCalories = 0, totalFat = 0;
        double totalCarbs = 0, focusStart = 0, focusEnd = 0, focusAvg = 0, trainLoadChange = 0, tpChange = 0;
        double totalXlss = 0, totalXpss = 0;
        String focusStartType = "", focusEndType = "";
        // JSONObject.get and getDouble throw when a key is absent. That jumps past the rest of
        // this block, but the label writes after the block still run with the values read so far.
        try {
            //{"activity_statistics":{"count":6,"avg_time":1823.8333333333,"max_time":2323,"total_time":10943,"avg_distance":11876.833333333,"max_distance":14160,"total_distance":71261,"start_tl":689,"end_tl":640,"ramp_rate":-6,"start_ftp":257,"end_ftp":246,"avg_xss":51.999999999999,"max_xss":66,"total_xss":312},"history":[]}
            JSONObject jObj = new JSONObject(responseTxt);
            JSONObject activityStats = jObj.getJSONObject("activity_statistics");

            countAct = activityStats.getDouble("count");
            activityNumLabel.setText(Math.round(countAct) + " Activities");
            avgTime = convertJsonToDouble(activityStats.get("avg_time"));
            // Seconds become hours. For example 1823.83 s gives 0.507 h, which is shown as 0.5
            // through round(x*10)/10.0.
            avgTime = avgTime / 3600;
            maxTime = convertJsonToDouble(activityStats.get("max_time"));
            maxTime = maxTime / 3600;
            totalTime = convertJsonToDouble(activityStats.get("total_time"));
            totalTime = totalTime / 3600;
            avgDist = convertJsonToDouble(activityStats.get("avg_distance"));
            maxDist = convertJsonToDouble(activityStats.get("max_distance"));
            totalDist = convertJsonToDouble(activityStats.get("total_distance"));
            trainLoadStart = convertJsonToDouble(activityStats.get("start_tl"));
            trainLoadEnd = convertJsonToDouble(activityStats.get("end_tl"));
            // A positive number is growth over the range. For example start 689 and end 640 give
            // -49.
            trainLoadChange = trainLoadEnd - trainLoadStart;
            rampRate = convertJsonToDouble(activityStats.get("ramp_rate"));
            tpStart = convertJsonToDouble(activityStats.get("start_ftp"));
            tpEnd = convertJsonToDouble(activityStats.get("end_ftp"));
            tpChange = tpEnd - tpStart;
            avgXSS = convertJsonToDouble(activityStats.get("avg_xss"));
            maxXSS = convertJsonToDouble(activityStats.get("max_xss"));
            totalXSS = convertJsonToDouble(activityStats.get("total_xss"));
            totalCalories = convertJsonToDouble(activityStats.get("total_work"));
            //Convert total work to calories
            totalCalories = (totalCalories * 1.1)/1000;
            totalFat = convertJsonToDouble(activityStats.get("total_tgf"));
            totalCarbs = convertJsonToDouble(activityStats.get("total_tgc"));
            // getDouble already returns a primitive. convertJsonToDouble gets it boxed as a Double
            // and returns it unchanged.
            totalXlss = convertJsonToDouble(activityStats.getDouble("total_xlss"));
            totalXpss = convertJsonToDouble(activityStats.getDouble("total_xpss"));
            //Find the first and the last activity that have a focus
                JSONArray activities = (new JSONObject(responseTxt)).getJSONArray("history");
                try {
                    // The first entry that has focus_strain gives the start value. It is
                    // multiplied by 60 because getDurationStr takes seconds. For example 2.5
                    // becomes 150, shown as "2:30".
                    for (int i = 0; i < activities.length(); i++) {
                        JSONObject act = (JSONObject) (activities.get(i));
                        if(!act.has("focus_strain"))
                            continue;
                        focusStart = convertJsonToDouble(act.getDouble("focus_strain")) * 60;
                        focusStartType = act.getString("athlete_strain");
                        break;
                    }
                    // This scans backwards for the last entry with focus_strain. If only one entry
                    // has it, start and end are the same.
                    for (int i = activities.length() - 1; i >= 0; i--) {
                        JSONObject act = (JSONObject) (activities.get(i));
                        if(!act.has("focus_strain"))
                            continue;
                        focusEnd = convertJsonToDouble(act.getDouble("focus_strain")) * 60;
                        focusEndType = act.getString("athlete_strain");
                        break;
                    }

                    //Get the focus avg
                    try {
                        // The three athlete parameters feed both ShiftController calls. An
                        // exception here skips the unit check and the per-week values, but the
                        // focus values found above are kept.
                        DefaultParameters params = new DefaultParameters();
                        double cp = params.mAthleteParameters.CriticalPower.doubleValue();
                        double Pmax = params.mAthleteParameters.Pmax.doubleValue();
                        double Wprime = params.mAthleteParameters.wPrime.doubleValue();
                        // An average power is derived from the two period totals. The duration at
                        // that power becomes focusAvg, which is shown through getDurationStr and
                        // labelled by trainingMixType.
                        double avgPow = ShiftController.getPowerFromWork(totalXlss, totalXpss, cp, Pmax);
                        double timeAtPower = ShiftController.powerDuration(avgPow, cp, Pmax, Wprime);
                        focusAvg = timeAtPower;
                        String unit = params.unit.toString();

                        //For imperial units, relabel the distance header
                        if ("imperial".equals(unit)) {
                            TextView distanceLabel = findViewById(R.id.distanceText);
                            distanceLabel.setText("Distance (m)");
                        }

                        //Per-week averages
                        if( numWeeks > 0 ) {
                            double avgHoursWeek = totalTime / numWeeks;
                            double avgTPWeek = tpChange / numWeeks;
                            double avgXSSWeek = totalXSS / numWeeks;
                            hoursWeekLabel.setText(Math.round(avgHoursWeek*10)/10.0 + "");
                            // The ramp rate is shown as received. It is not divided by numWeeks
                            // like the three values around it.
                            trainLoadRampRateLabel.setText(Math.round(rampRate*10)/10.0 + "");
                            tpRampRateLabel.setText(Math.round(avgTPWeek*10)/10.0 + "");
                            xssWeekLabel.setText( commaFormat((int)Math.round(avgXSSWeek)) + "");
                        }else{
                            hoursWeekLabel.setText("N/A");
                            trainLoadRampRateLabel.setText("N/A");
                            tpRampRateLabel.setText("N/A");
                            xssWeekLabel.setText("N/A");
                        }
                    } catch (Exception e) {
                        e.toString();
                    }

                } catch (Exception e) {
                    e.toString();
                }
            } catch (Exception e) {
            e.toString();
        }
        // These writes run after every outcome of the parse above, so a failed response shows
        // zeros or the values read before the failure.
        avgTimeLabel.setText(Math.round(avgTime*10)/10.0 + "");
        maxTimeLabel.setText(Math.round(maxTime*10)/10.0 + "");
        totalTimeLabel.setText(Math.round(totalTime*10)/10.0 + "");
        avgDistLabel.setText(commaFormat((int)Math.round(avgDist)) + "");
        maxDistLabel.setText(commaFormat((int)Math.round(maxDist)) + "");
        totalDistLabel.setText(commaFormat((int)Math.round(totalDist)) + "");
        trainLoadStartLabel.setText(Math.round(trainLoadStart) + "");
        trainLoadEndLabel.setText( Math.round(trainLoadEnd) + "");
        trainLoadChangeLabel.setText( Math.round(trainLoadChange*10)/10.0 + "");
        tpStartLabel.setText(Math.round(tpStart) + "");
        tpEndLabel.setText(Math.round(tpEnd) + "");
        tpChangeLabel.setText(Math.round(tpChange*10)/10.0 + "");
        avgXSSLabel.setText(commaFormat((int)Math.round(avgXSS)) + "");
        maxXSSLabel.setText( commaFormat((int)Math.round(maxXSS)) + "");
        totalXSSLabel.setText(commaFormat((int)Math.round(totalXSS)) + "");
        totalCalLabel.setText(commaFormat((int)Math.round(totalCalories)) + "");
        totalFatLabel.setText(commaFormat((int)Math.round(totalFat)) + "");
        totalCarbsLabel.setText(commaFormat((int)Math.round(totalCarbs)) + "");
        focusStartLabel.setText(getDurationStr(focusStart));
        focusEndLabel.setText(getDurationStr(focusEnd));
        focusStartTextLabel.setText(focusStartType);
        focusEndTextLabel.setText(focusEndType);
        focusAvgLabel.setText(getDurationStr(focusAvg));
        // The label comes from the same focusAvg value, so both read 0-based when the average
        // could not be computed.
        focusAvgTextLabel.setText(ShiftController.trainingMixType(focusAvg));
    }

    //Given an int, format the string with commas using Multiples of 1000
    public final String commaFormat(int x)
    {
        // Builds the string from the right in groups of three, padding each group to three digits.
        // For example 1005023 gives ",023", then ",005,023", then "1,005,023". A negative number
        // never enters the loop and comes back with no commas.
        String ans = "";
        //While the number needs to be added to the string
        while(x >= 1000)
        {
            //Take the last 3 digits of a number - 12345 >> 345
            int last3 = x % 1000;
            String last3Str = last3 + "";
            if(last3 < 10)
                last3Str = "0" + last3Str;
            if(last3 < 100)
                last3Str = "0" + last3Str;
            //Add the numbers to the answer in front of the comma
            //and divide by 1000 >> 12.345 = 12 to be used later.
            ans = "," + last3Str + ans;
            x /= 1000;
        }
        //Get the last ones, tens and hundreds left over
        ans = (x + "") + ans;
        return ans;
    }

    /**
     * Takes a boxed Double, so a plain double argument is boxed and the null branch is reached
     * only from boxed callers. Fractions are dropped by the int cast. With hours the result is
     * h:mm:ss, otherwise m:ss. For example 3725 gives hour 1, min 2, sec 5, so "1:02:05", and 59
     * gives "0:59".
     */
    public final String getDurationStr(Double seconds){
        String duration = "N/A";
        if(seconds == null)
            return duration;
        int sec = (int)seconds.doubleValue();
        int hour = sec/3600;
        sec = sec-hour*3600;
        int min = sec/60;
        sec = sec-min*60;
        duration = "" + min;
        if(hour != 0) {
            String minStr = min < 10 ? "0"+min : min+"";
            duration = hour +":"+minStr;
        }
        String secStr = sec < 10 ? "0"+sec : sec+"";
        duration = duration + ":"+ secStr;
        return duration;


    }


    /**
     * Reads the stored start and end fields, not arguments, so they must be set before the call.
     * dateRange only tags the request, so its answer can be matched against the label later.
     */
    public void apiRequest(final String dateRange) {

        //Make the period into epoch.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd");
        long epochBefore = 0;
        long epochAfter;
        try {
            // Fields are joined without zero padding, e.g. "Y-3-5", which lenient default parsing
            // accepts. Day 31 in a 30-day month is clamped to the 30th. Both dates are read in the
            // default time zone, so the epochs are local midnight.
            Date startDate = dateFormat.parse(startYear + "-" + startMonth + "-" + DateControl.clampDay(startYear, startMonth, startDay));
            Date endDate = dateFormat.parse(endYear + "-" + endMonth + "-" + DateControl.clampDay(endYear, endMonth, endDay));
            // The start is midnight of the start day. The end adds a day less one second, so the
            // end day is included up to 23:59:59.
            epochBefore = startDate.getTime() / 1000;
            epochAfter = endDate.getTime() / 1000 + 86400 - 1;
        } catch (Exception e) {
            e.toString();
            // If either parse fails, epochAfter becomes 0. epochBefore keeps 0 or the start value
            // already computed.
            epochAfter = 0;
        }
        //Set the numWeeks
        numWeeks = (((double)(epochAfter-epochBefore+1)) / ((double)(7*24*60*60)));

        // Final copies so the anonymous classes below can use the computed bounds.
        final long before = epochBefore;
        final long after = epochAfter;

        final XertAuthHelper helper = new XertAuthHelper();
        // The token arrives through a callback. A failure shows the load error for this range
        // instead of sending a request.
        helper.getAccessToken(new ICallback<String>() {
            @Override
            public void onResult(Exception error, final String result) {
                if (error != null) {
                    showLoadError(dateRange);
                    return;
                }
                // OkHttp's execute blocks, and Android does not allow network calls on the main
                // thread, so the request runs on its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OkHttpClient client = new OkHttpClient();
                        String server = helper.getServer();
                        String server_short = server.substring(8, server.length()-1);

                        HttpUrl.Builder httpBuilder = new HttpUrl.Builder();
                        httpBuilder.scheme("https");
                        httpBuilder.host(server_short);
                        httpBuilder.addPathSegment("oauth");
                        httpBuilder.addPathSegment("period_statistics");
                        // The start epoch goes out as "period" and the end epoch as "before".
                        httpBuilder.addQueryParameter("period", before+"");
                        httpBuilder.addQueryParameter("before", after+"");

                        HttpUrl url = httpBuilder.build();

                        Request.Builder builder = new Request.Builder();
                        builder.url(url);
                        builder.header("Authorization", "Bearer " + result);
                        Request request = builder.build();

                        try {
                            // The body is read as a whole string here on the background thread.
                            // Only the UI update is posted back.
                            Response response = client.newCall(request).execute();
                            final String responseTxt = response.body().string();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The captured dateRange lets updateStats drop this result if
                                    // the user has already moved to another range.
                                    updateStats(responseTxt,numWeeks, dateRange);
                                }
                            });
                        } catch (Exception e) {
                            // Network and read failures end up here. The error is shown on the UI
                            // thread by showLoadError.
                            showLoadError(dateRange);
                        }

                    }
                }).start();
            }
        });
    }

    /**
     * Called from the token callback and from the worker thread, so the UI work is posted. Like
     * updateStats, it does nothing for a range the user has already left.
     */
    private void showLoadError(final String dateRange) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!dateRangeLabel.getText().equals(dateRange))
                    return;
                // Only the spinner is hidden. The content stays as loadingAnimation left it.
                findViewById(R.id.progressBar2).setVisibility(View.GONE);
                Toast.makeText(PeriodStatistics.this, "Could not load statistics", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public String formatDate(int year, int month, int day)
    {
        DateFormatSymbols mo = new DateFormatSymbols();
        // Month is 1-based, so index month-1 is used. Names come from the default locale, and the
        // day is clamped. For example month 4 with day 31 gives "April 30, " followed by the year.
        // A month outside 1..12 would throw from the array index.
        return mo.getMonths()[month-1] + " " + DateControl.clampDay(year, month, day) + ", "+year;
    }

    /**
     * Replaces the whole range state and the label text. It does not change selectedButton or
     * start a request.
     */
    public void updateDateFields(Calendar cal, int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay, String dateRange)
    {
        this.cal = cal;
        this.startYear = startYear;
        this.startMonth = startMonth;
        this.startDay = startDay;
        this.endYear = endYear;
        this.endMonth = endMonth;
        this.endDay = endDay;
        this.dateRange = dateRange;
        dateRangeLabel.setText(dateRange);
    }

    public void loadingAnimation(View view)
    {
        findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the content's layout space while the spinner shows.
        findViewById(R.id.nestedScrollView).setVisibility(View.INVISIBLE);
    }

    /**
     * Change the color of the period buttons to "deselected"
     */
    public void deSelectButtons(View view)
    {
        // All three buttons are reset to their unselected look and the spinner is shown. Each
        // select*Button then highlights just its own button.
        weekLabel.setBackgroundResource(R.drawable.rounded_corner_left);
        weekLabel.setTextColor(Color.parseColor("#2F7076"));
        monthLabel.setBackgroundResource(R.drawable.rounded_corner_center);
        monthLabel.setTextColor(Color.parseColor("#2F7076"));
        yearLabel.setBackgroundResource(R.drawable.rounded_corner_right);
        yearLabel.setTextColor(Color.parseColor("#2F7076"));
        this.loadingAnimation(view);
    }

    /**
     * Select the week button on click
     */
    public void selectWeekButton(View view)
    {
        this.deSelectButtons(view);
        weekLabel.setBackgroundResource(R.drawable.selected_corner_left);
        weekLabel.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * When the user clicks the week button, update the time range to
     * be the previous week starting today.
     */
    public void selectByWeek(View view)
    {
        // The guard makes a tap on the button already selected do nothing, so no second request is
        // sent.
        if(!selectedButton.equals("Week")) {
            selectedButton = "Week";
            this.selectWeekButton(view);
            endYear = (cal = Calendar.getInstance()).get(Calendar.YEAR);
            endMonth = cal.get(Calendar.MONTH) + 1;
            endDay = cal.get(Calendar.DAY_OF_MONTH);
            // Today plus the six days before it is seven days, both ends included. cal stays on
            // the start day, which the week arrows then move.
            cal.add(Calendar.DATE, -6);
            startYear = cal.get(Calendar.YEAR);
            startMonth = cal.get(Calendar.MONTH) + 1;
            startDay = cal.get(Calendar.DAY_OF_MONTH);

            dateRange = formatDate(startYear, startMonth, startDay) + " - Today";
            dateRangeLabel.setText(dateRange);
            this.apiRequest(dateRange);
        }
    }

    public void selectMonthButton(View view)
    {
        this.deSelectButtons(view);
        // Unlike the week and year buttons, this sets a flat colour instead of a selected
        // drawable, so the background drawable is replaced.
        monthLabel.setBackgroundColor(Color.parseColor("#2F7076"));//Select the month button on click
        monthLabel.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * When the user clicks the month button, update the time range to
     * be the previous month starting today.
     */
    public void selectByMonth(View view)
    {
        if(!selectedButton.equals("Month")) {
            selectedButton = "Month";
            this.selectMonthButton(view);
            endYear = (cal = Calendar.getInstance()).get(Calendar.YEAR);
            endMonth = cal.get(Calendar.MONTH) + 1;
            endDay = cal.get(Calendar.DAY_OF_MONTH);
            // One month back and one day forward. For example the 15th of today's month gives a
            // start on the 16th of the month before.
            cal.add(Calendar.MONTH, -1);
            cal.add(Calendar.DATE, +1);
            startYear = cal.get(Calendar.YEAR);
            startMonth = cal.get(Calendar.MONTH) + 1;
            startDay = cal.get(Calendar.DAY_OF_MONTH);

            dateRange = formatDate(startYear, startMonth, startDay) + " - Today";
            dateRangeLabel.setText(dateRange);
            this.apiRequest(dateRange);
        }
    }

    public void selectYearButton(View view)
    {
        this.deSelectButtons(view);
        yearLabel.setBackgroundResource(R.drawable.selected_corner_right);//Select the year button on click
        yearLabel.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * When the user clicks the year button, update the time range to
     * be the previous year starting today.
     */
    public void selectByYear(View view)
    {
        if(!selectedButton.equals("Year")) {
            selectedButton = "Year";
            this.selectYearButton(view);
            endYear = (cal = Calendar.getInstance()).get(Calendar.YEAR);
            endMonth = cal.get(Calendar.MONTH) + 1;
            endDay = cal.get(Calendar.DAY_OF_MONTH);
            // One year back and one day forward, so the range ends today and does not repeat
            // today's date from the year before.
            cal.add(Calendar.YEAR, -1);
            cal.add(Calendar.DATE, +1);
            startYear = cal.get(Calendar.YEAR);
            startMonth = cal.get(Calendar.MONTH) + 1;
            startDay = cal.get(Calendar.DAY_OF_MONTH);

            dateRange = formatDate(startYear, startMonth, startDay) + " - Today";
            dateRangeLabel.setText(dateRange);
            this.apiRequest(dateRange);
        }
    }

    /**
     * When we click the left arrow, take the previous time range
     * and finds the period before.
     */
    public void leftArrowClick(View view)
    {
        //Get the progress bar and show it
        this.loadingAnimation(view);
        // The year and month branches move the numbers and keep the day fields. Only the week
        // branch recomputes days, from cal.
        if(selectedButton.equals("Year"))
        {
            // Days are kept, so a 29th of February in a non-leap year is clamped to the 28th.
            startYear--;
            endYear--;
        }else if(selectedButton.equals("Month"))
        {
            // Only the month numbers shift. Day numbers stay the same, and formatDate and
            // apiRequest clamp them to the month's length. Wrapping keeps months in 1..12, which
            // formatDate needs.
            startMonth--;
            endMonth--;
            if(startMonth == 0)
            {
                startMonth = 12;
                startYear--;
            }

            if(endMonth == 0)
            {
                endMonth = 12;
                endYear--;
            }
        }else if(selectedButton.equals("Week")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                //Get the time range by subtracting 7 from the calendar
                cal.add(Calendar.DATE, -7);
                startYear = cal.get(Calendar.YEAR);
                startMonth = cal.get(Calendar.MONTH) + 1;
                startDay = cal.get(Calendar.DAY_OF_MONTH);
                // The end is computed on a clone so that cal stays on the start day.
                Calendar cal2 = (Calendar) cal.clone();
                cal2.add(Calendar.DATE, 6);
                endYear = cal2.get(Calendar.YEAR);
                endMonth = cal2.get(Calendar.MONTH) + 1;
                endDay = cal2.get(Calendar.DAY_OF_MONTH);

            } catch (Exception e) {
                e.toString();
            }
        }
        // After an arrow move both ends are written as dates, replacing the "Today" suffix.
        dateRange = (formatDate(startYear, startMonth, startDay) + " - " + formatDate(endYear, endMonth, endDay));
        dateRangeLabel.setText(dateRange);
        this.apiRequest(dateRange);
    }

    /**
     * Right arrow gives period after the current time range.
     */
    public void rightArrowClick(View view)
    {
        this.loadingAnimation(view);
        // This mirrors leftArrowClick. The year and month branches carry the day fields unchanged
        // and rely on clampDay when they are read.
        if(selectedButton.equals("Year"))
        {
            startYear++;
            endYear++;
        }else if(selectedButton.equals("Month"))
        {
            startMonth++;
            endMonth++;
            // The wrap keeps months in 1..12. For example month 12 becomes 13, which becomes 1 in
            // the next year.
            if(startMonth == 13)
            {
                startMonth = 1;
                startYear++;
            }

            if(endMonth == 13)
            {
                endMonth = 1;
                endYear++;
            }
        }else if(selectedButton.equals("Week")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                //Get the time range by adding 7 to the calendar
                cal.add(Calendar.DATE, +7);
                startYear = cal.get(Calendar.YEAR);
                startMonth = cal.get(Calendar.MONTH) + 1;
                startDay = cal.get(Calendar.DAY_OF_MONTH);
                Calendar cal2 = (Calendar) cal.clone();
                cal2.add(Calendar.DATE, 6);
                endYear = cal2.get(Calendar.YEAR);
                endMonth = cal2.get(Calendar.MONTH) + 1;
                endDay = cal2.get(Calendar.DAY_OF_MONTH);
            } catch (Exception e) {
                e.toString();
            }
        }
        // The range text changes before the request, so a late response for the old range fails
        // the check in updateStats.
        dateRange = (formatDate(startYear, startMonth, startDay)+" - "+formatDate(endYear, endMonth, endDay));
        dateRangeLabel.setText(dateRange);
        this.apiRequest(dateRange);

    }

    /**
     * Run this function when the user clicks on the "Training Load" button.
     * Pass the API response along to the next activity.
     */
    public void goToTrainLoadStats(View view)
    {
        // Passes the shown range state and the raw response to the next activity. responseTxt is
        // null if no response has been shown yet. Calendar is passed as a Serializable extra.
        Intent intent = new Intent(getBaseContext() , TrainLoadStats.class);
        intent.putExtra("Calendar", cal);
        intent.putExtra("NumWeeks", numWeeks);
        intent.putExtra("ResponseText", responseTxt);
        intent.putExtra("DateRange", dateRange);
        intent.putExtra("SelectedButton", selectedButton);
        intent.putExtra("StartYear",startYear);
        intent.putExtra("StartMonth",startMonth);
        intent.putExtra("StartDay",startDay);
        intent.putExtra("EndYear",endYear);
        intent.putExtra("EndMonth",endMonth);
        intent.putExtra("EndDay",endDay);
        startActivity(intent);
    }

    /**
     * Function when the user clicks on the "Threshold Power" button.
     * Pass the API response along to the next activity.
     */
    public void goToThresholdPowerStats(View view)
    {
        // Sends the same set of extras as goToTrainLoadStats, so the two targets get the same
        // state.
        Intent intent = new Intent(getBaseContext() , ThresholdPowerStats.class);
        intent.putExtra("Calendar", cal);
        intent.putExtra("NumWeeks", numWeeks);
        intent.putExtra("ResponseText", responseTxt);
        intent.putExtra("DateRange", dateRange);
        intent.putExtra("SelectedButton", selectedButton);
        intent.putExtra("StartYear",startYear);
        intent.putExtra("StartMonth",startMonth);
        intent.putExtra("StartDay",startDay);
        intent.putExtra("EndYear",endYear);
        intent.putExtra("EndMonth",endMonth);
        intent.putExtra("EndDay",endDay);
        startActivity(intent);
    }

    public static double convertJsonToDouble(final Object value) {

        // null gives 0.0 and any Number gives its double value. A String is parsed, and an
        // unparsable string gives 0.0. Every other type, such as JSONObject.NULL or a Boolean,
        // also gives 0.0.
        if (value == null)
            return 0.0;
        else if (value instanceof Double)
            return ((Double) value).doubleValue();
        else if (value instanceof Number)
            return ((Number) value).doubleValue();
        else if (value instanceof String) {
            try {
                return Double.parseDouble(value + "");
            } catch (final Exception e) {
                e.toString();
            }
        }
        return 0.0;
    }
}
