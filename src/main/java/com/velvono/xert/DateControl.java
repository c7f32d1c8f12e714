package com.velvono.xert;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.velvono.libxert.ICallback;
import com.velvono.xert.pro.R;
import com.velvono.xert.web_api_interface.XertAuthHelper;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * This class contains the properties and methods for the date control toolbar that
 * are common to all instances of the date control class
 *
 * Methods which are not common to all instances are implemented in the child.
 * e.g. updateStats
 */

public abstract class DateControl extends FragmentActivity {
    public static final String TAG = DateControl.class.getSimpleName();
    public TextView weekLabel;
    public TextView monthLabel;
    public TextView yearLabel;
    public TextView dateRangeLabel;
    public Calendar cal = Calendar.getInstance();
    public String dateRange = "";
    /**
     * Holds one of "Week", "Month" or "Year", compared with equals. Because it starts as "Year", a
     * first selectByYear call does nothing.
     */
    public String selectedButton = "Year";
    /**
     * Month fields are 1-based. Left at 0, formatDate would index month -1 and throw, so they must
     * be set before an arrow click or an apiRequest.
     */
    public int startYear = 0, startMonth = 0, startDay = 0;
    public int endYear = 0, endMonth = 0, endDay = 0;
    public double numWeeks = 0;
    public String responseTxt;
    private int requestSerial = 0;

    /**
     * Turns a JSON value into a double. null, unparseable strings and any non-number type all give
     * 0. Examples: 3 (Integer) gives 3.0, "12.5" gives 12.5, "abc" gives 0.
     */
    public static double convertJsonToDouble(Object value)
    {
        if (value == null)
            return 0.0;

        if (value instanceof Double)
            return((double)value);

        if (value instanceof Number)
            return(((Number)value).doubleValue());

        if (value instanceof String) {
            try {
                return (Double.parseDouble("" + value));
            } catch (Exception e) {
                String errMsg = e.toString();
            }
        }

        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * API CALL - GET /oauth/period_statistics?period={START_TIME_UNIX_SECS}&before={END_TIME_UNIX_SECS}
     * authorized with the user's current access token; dateRange is passed on to updateStats.
     */
    public void apiRequest(String dateRange) {
        // create request URL along with required request parameters
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate, endDate;
        long startTime = 0, endTime = 0;

        // The parser is lenient by default, so unpadded fields like "2018-5-3" parse. A day the
        // month lacks, such as April 31, is clamped to the month's last day first. Dates are read
        // as local midnight in the default time zone.
        try {
            // Generate start date
            startDate = sdf.parse(startYear+"-" + startMonth + "-" + clampDay(startYear, startMonth, startDay));

            // Generate end date
            endDate = sdf.parse(endYear+"-" + endMonth + "-" + clampDay(endYear, endMonth, endDay));

            //Get unix timestamps
            startTime = startDate.getTime() / 1000;

            //Add 86400 seconds to include selected end date as 1 day = 86400 Unix timestamp
            //Subtract 1 second to get the last second of the end date
            endTime = (endDate.getTime() / 1000) + 86400 - 1;
        } catch (Exception e) {
            String errMsg=e.toString();
        }

        // calculate number of weeks in the period
        numWeeks = ((endTime - startTime) + 1) / 604800.0;

        // Anonymous classes may only capture effectively final locals, so the computed times are
        // copied into final variables here.
        final long periodStart = startTime;
        final long periodEnd = endTime;

        final XertAuthHelper helper = new XertAuthHelper();
        final double requestWeeks = numWeeks;
        final int serial = ++requestSerial;

        helper.getAccessToken(new ICallback<String>() {
            @Override
            public void onResult(Exception e, final String accessToken) {
                if (e != null) {
                    showLoadError(serial);
                    return;
                }
                // The blocking HTTP call runs off the main thread, because Android rejects network
                // access on the UI thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String server = null;
                        OkHttpClient client = new OkHttpClient();

                        server = helper.getServer();
                        final String baseDomain = server.substring(8, server.length() - 1);

                        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
                        urlBuilder.scheme("https");
                        urlBuilder.host(baseDomain);
                        urlBuilder.addPathSegment("oauth");
                        urlBuilder.addPathSegment("period_statistics");

                        urlBuilder.addQueryParameter("period", periodStart + "");
                        urlBuilder.addQueryParameter("before", periodEnd + "");

                        HttpUrl endPoint = urlBuilder.build();

                        final Request request = new Request.Builder()
                                .url(endPoint)
                                .header("Authorization", "Bearer " + accessToken)
                                .build();

                        try {
                            // execute() blocks until the response arrives, and string() reads the
                            // whole body into memory.
                            final String response = client.newCall(request).execute().body().string();

                            // Views may only be changed on the UI thread, so the response is
                            // handed back there before updateStats runs.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // numWeeks and dateRange are the values captured when the
                                    // request was built, and a response to a request that is no
                                    // longer the latest is dropped.
                                    if (serial != requestSerial)
                                        return;
                                    updateStats(response, requestWeeks, dateRange);
                                }
                            });
                        } catch (final Exception e1) {
                            String errMsg = e1.toString();
                            showLoadError(serial);
                        }
                    }
                });
                thread.start();
            }
        });
    }

    /**
     * Formats month, day, year data in correct format.
     * Example: "May 15, 2018"
     */
    public String formatDate(int year, int month, int day) {
        // Create month data
        return new DateFormatSymbols().getMonths()[month-1] + " " + clampDay(year, month, day) + ", " + year;
    }

    private void showLoadError(final int serial) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (serial != requestSerial)
                    return;
                findViewById(R.id.progressBarChild).setVisibility(View.GONE);
                // loadingAnimation started the spinner of the PeriodStatistics screen too.
                PeriodStatistics.with(new ICallback<PeriodStatistics>() {
                    @Override
                    public void onResult(Exception e, PeriodStatistics periodStats) {
                        periodStats.findViewById(R.id.progressBar2).setVisibility(View.GONE);
                    }
                });
                Toast.makeText(DateControl.this, "Could not load statistics", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The day, or the last day of the month where the month is shorter.
     */
    public static int clampDay(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /**
     * Loads animation on period statistics page loading animation when changing content.
     */
    public void loadingAnimation(View view) {
        // hide the child content view and show the progress bar
        NestedScrollView consView = findViewById(R.id.nestedScrollViewChild);
        // The content stays hidden and the progress bar stays visible until something else
        // restores them.
        consView.setVisibility(View.INVISIBLE);

        ProgressBar progressBarChild = findViewById(R.id.progressBarChild);
        progressBarChild.setVisibility(View.VISIBLE);

        // The same loading state is also applied on the PeriodStatistics instance handed to the
        // callback.
        PeriodStatistics.with(new ICallback<PeriodStatistics>()
        {
            @Override
            public void onResult(Exception e, PeriodStatistics periodStats)
            {
                periodStats.loadingAnimation(view);
            }
        });
    }

    /**
     * Sets all date buttons to "deselected" state.
     */
    public void deSelectButtons(View view) {
        // De-select buttons
        weekLabel.setBackgroundResource(R.drawable.rounded_corner_left);
        weekLabel.setTextColor(Color.parseColor("#2F7076"));

        monthLabel.setBackgroundResource(R.drawable.rounded_corner_center);
        monthLabel.setTextColor(Color.parseColor("#2F7076"));

        yearLabel.setBackgroundResource(R.drawable.rounded_corner_right);
        yearLabel.setTextColor(Color.parseColor("#2F7076"));

        // Loading animation
        loadingAnimation(view);
    }

    /**
     * Sets week button to "selected" state.
     */
    public void selectWeekButton(View view) {
        PeriodStatistics.with(new ICallback<PeriodStatistics>()
        {
            @Override
            public void onResult(Exception e, PeriodStatistics periodStats)
            {
                periodStats.selectWeekButton(view);
            }
        });
        // Call de-select buttons
        this.deSelectButtons(view);

        // Change color of week button
        weekLabel.setBackgroundResource(R.drawable.selected_corner_left);
        weekLabel.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Selects week button method by which time range will be calculated.
     */
    public void selectByWeek(View view) {
        // Check if we are currently on this time range
        // If we are, do not trigger a reload
        if(!selectedButton.equals("Week")) {
            // Set selected button
            selectedButton = "Week";
            // Mirrors the new mode onto the PeriodStatistics instance passed to the callback, so
            // both objects compare against the same selectedButton.
            PeriodStatistics.with(new ICallback<PeriodStatistics>()
            {
                @Override
                public void onResult(Exception e, PeriodStatistics periodStats)
                {
                    periodStats.selectedButton = selectedButton;
                }
            });

            // Call select week button
            this.selectWeekButton(view);

            // Go back six days from todays date so the range spans a week
            cal = java.util.Calendar.getInstance();
            endYear = cal.get(java.util.Calendar.YEAR);
            // Calendar.MONTH is zero-based. Adding 1 keeps all month fields 1-based, as formatDate
            // and the "yyyy-MM-dd" parse expect.
            endMonth = cal.get(java.util.Calendar.MONTH) + 1;
            endDay = cal.get(java.util.Calendar.DATE);
            // Today plus the six days before it make a 7-day range. After this, cal holds the
            // start date, which the Week arrows rely on.
            cal.add(Calendar.DATE, -6);
            startYear = cal.get(java.util.Calendar.YEAR);
            startMonth = cal.get(java.util.Calendar.MONTH) + 1;
            startDay = cal.get(java.util.Calendar.DATE);

            // Update date range label and call date range update
            dateRange = this.formatDate(startYear, startMonth, startDay) + " - " + "Today";
            dateRangeLabel.setText(dateRange);
            PeriodStatistics.with(new ICallback<PeriodStatistics>()
            {
                @Override
                public void onResult(Exception e, PeriodStatistics periodStats)
                {
                    periodStats.updateDateFields(cal, startYear, startMonth, startDay, endYear, endMonth, endDay, dateRange);
                }
            });

            // Call API GET request
            this.apiRequest(dateRange);
        }
    }

    /**
     * Sets month button to "selected" state.
     */
    public void selectMonthButton(View view) {
        PeriodStatistics.with(new ICallback<PeriodStatistics>()
        {
            @Override
            public void onResult(Exception e, PeriodStatistics periodStats)
            {
                periodStats.selectMonthButton(view);
            }
        });
        // Call de-select buttons
        this.deSelectButtons(view);

        // Change color of month button
        monthLabel.setBackgroundColor(Color.parseColor("#2F7076"));
        monthLabel.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Selects month button method by which the time range will be calculated.
     */
    public void selectByMonth(View view) {
        // Check if we are currently on this time range
        // If we are, do not trigger a reload
        if(!selectedButton.equals("Month")) {
            // Set selected button
            selectedButton = "Month";
            PeriodStatistics.with(new ICallback<PeriodStatistics>()
            {
                @Override
                public void onResult(Exception e, PeriodStatistics periodStats)
                {
                    periodStats.selectedButton = selectedButton;
                }
            });

            // Call select month button
            this.selectMonthButton(view);

            // Substract a month from todays date
            cal = java.util.Calendar.getInstance();
            endYear = cal.get(java.util.Calendar.YEAR);
            endMonth = cal.get(java.util.Calendar.MONTH) + 1;
            endDay = cal.get(java.util.Calendar.DATE);
            // Calendar.add clamps the day to the target month's length. So March 31 minus one
            // month is February 28 (29 in leap years), and the next day makes the start March 1.
            // March 15 gives a range of February 16 to March 15.
            cal.add(Calendar.MONTH, -1);
            cal.add(Calendar.DATE, 1);
            startYear = cal.get(java.util.Calendar.YEAR);
            startMonth = cal.get(java.util.Calendar.MONTH) + 1;
            startDay = cal.get(java.util.Calendar.DATE);

            // Update date range label and call date range update
            dateRange = this.formatDate(startYear, startMonth, startDay) + " - " + "Today";
            dateRangeLabel.setText(dateRange);
            PeriodStatistics.with(new ICallback<PeriodStatistics>()
            {
                @Override
                public void onResult(Exception e, PeriodStatistics periodStats)
                {
                    periodStats.updateDateFields(cal, startYear, startMonth, startDay, endYear, endMonth, endDay, dateRange);
                }
            });

            // Call API GET request
            this.apiRequest(dateRange);
        }
    }

    /**
     * Sets year button to "selected" state.
     */
    public void selectYearButton(View view) {
        PeriodStatistics.with(new ICallback<PeriodStatistics>()
        {
            @Override
            public void onResult(Exception e, PeriodStatistics periodStats)
            {
                periodStats.selectYearButton(view);
            }
        });
        // Call de-select buttons
        this.deSelectButtons(view);

        // Change color of year button
        yearLabel.setBackgroundResource(R.drawable.selected_corner_right);
        yearLabel.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Selects year button method by which the time range will be calculated.
     */
    public void selectByYear(View view) {
        // Check if we are currently on this time range
        // If we are, do not trigger a reload
        if(!selectedButton.equals("Year")) {
            // Set selected button
            selectedButton = "Year";
            PeriodStatistics.with(new ICallback<PeriodStatistics>()
            {
                @Override
                public void onResult(Exception e, PeriodStatistics periodStats)
                {
                    periodStats.selectedButton = selectedButton;
                }
            });

            // Call select year button
            this.selectYearButton(view);

            // Subtract a year from todays date
            cal = java.util.Calendar.getInstance();
            endYear = cal.get(java.util.Calendar.YEAR);
            endMonth = cal.get(java.util.Calendar.MONTH) + 1;
            endDay = cal.get(java.util.Calendar.DATE);
            // Same clamping as the month case: February 29, 2024 minus a year is February 28,
            // 2023, and adding a day makes the start March 1, 2023.
            cal.add(Calendar.YEAR, -1);
            cal.add(Calendar.DATE, 1);
            startYear = cal.get(java.util.Calendar.YEAR);
            startMonth = cal.get(java.util.Calendar.MONTH) + 1;
            startDay = cal.get(java.util.Calendar.DATE);

            // Update date range label and call date range update
            dateRange = this.formatDate(startYear, startMonth, startDay) + " - " + "Today";
            dateRangeLabel.setText(dateRange);
            PeriodStatistics.with(new ICallback<PeriodStatistics>()
            {
                @Override
                public void onResult(Exception e, PeriodStatistics periodStats)
                {
                    periodStats.updateDateFields(cal, startYear, startMonth, startDay, endYear, endMonth, endDay, dateRange);
                }
            });

            // Call API GET request
            this.apiRequest(dateRange);
        }
    }

    /**
     * Selects previous date range (depending on button selected).
     */
    public void leftArrowClick(View view) {
        // Loading animation
        loadingAnimation(view);

        // Logic for formating the new start and end dates
        // for the three cases (Year, Month, Week)
        if(selectedButton.equals("Year")) {
            // Only the year moves. Month and day stay the same, and cal is not updated in Year or
            // Month mode.
            startYear = startYear - 1;
            endYear = endYear - 1;
        } else if(selectedButton.equals("Month")) {
            // Only the month numbers shift. The days are kept, and formatDate and apiRequest
            // clamp them to the month's length.
            startMonth = startMonth - 1;
            endMonth = endMonth - 1;

            // A month of 0 after decrementing means December of the previous year.
            if(startMonth == 0) {
                startMonth = 12;
                startYear = startYear - 1;
            }

            if(endMonth == 0) {
                endMonth = 12;
                endYear = endYear - 1;
            }
        } else if(selectedButton.equals("Week")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            try {
                // In Week mode, cal always holds the first day of the shown range. Moving it by 7
                // days and deriving the end as start + 6 keeps the range at seven days across
                // month and year boundaries.
                cal.add(Calendar.DATE, -7);

                startYear = cal.get(java.util.Calendar.YEAR);
                startMonth = cal.get(java.util.Calendar.MONTH) + 1;
                startDay = cal.get(java.util.Calendar.DATE);

                // The end date is computed on a clone so that cal keeps the start date for the
                // next arrow click.
                Calendar finalCal = (Calendar)cal.clone();
                finalCal.add(Calendar.DATE, 6);

                endYear = finalCal.get(java.util.Calendar.YEAR);
                endMonth = finalCal.get(java.util.Calendar.MONTH) + 1;
                endDay = finalCal.get(java.util.Calendar.DATE);
            } catch (Exception e) {
                String errMsg = e.toString();
            }
        }

        // Update date range label and call date range update
        dateRange = this.formatDate(startYear, startMonth, startDay) + " - " + this.formatDate(endYear, endMonth, endDay);
        dateRangeLabel.setText(dateRange);
        PeriodStatistics.with(new ICallback<PeriodStatistics>()
        {
            @Override
            public void onResult(Exception e, PeriodStatistics periodStats)
            {
                periodStats.updateDateFields(cal, startYear, startMonth, startDay, endYear, endMonth, endDay, dateRange);
            }
        });

        // Call API GET request
        this.apiRequest(dateRange);
    }

    /**
     * Selects next date range (depending on button selected).
     */
    public void rightArrowClick(View view) {
        // Loading animation
        loadingAnimation(view);

        // Logic for formating the new start and end dates
        // for the three cases (Year, Month, Week)
        if(selectedButton.equals("Year")) {
            startYear = startYear + 1;
            endYear = endYear + 1;
        } else if(selectedButton.equals("Month")) {
            startMonth = startMonth + 1;
            endMonth = endMonth + 1;

            // A month of 13 after incrementing means January of the following year.
            if(startMonth == 13) {
                startMonth = 1;
                startYear = startYear + 1;
            }

            if(endMonth == 13) {
                endMonth = 1;
                endYear = endYear + 1;
            }
        } else if(selectedButton.equals("Week")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            try {
                cal.add(Calendar.DATE, 7);

                startYear = cal.get(java.util.Calendar.YEAR);
                startMonth = cal.get(java.util.Calendar.MONTH) + 1;
                startDay = cal.get(java.util.Calendar.DATE);

                Calendar finalCal = (Calendar)cal.clone();
                finalCal.add(Calendar.DATE, 6);

                endYear = finalCal.get(java.util.Calendar.YEAR);
                endMonth = finalCal.get(java.util.Calendar.MONTH) + 1;
                endDay = finalCal.get(java.util.Calendar.DATE);
            } catch (Exception e) {
                String errMsg = e.toString();
            }
        }

        // Update date range label and call date range update
        dateRange = this.formatDate(startYear, startMonth, startDay) + " - " + this.formatDate(endYear, endMonth, endDay);
        dateRangeLabel.setText(dateRange);
        PeriodStatistics.with(new ICallback<PeriodStatistics>()
        {
            @Override
            public void onResult(Exception e, PeriodStatistics periodStats)
            {
                periodStats.updateDateFields(cal, startYear, startMonth, startDay, endYear, endMonth, endDay, dateRange);
            }
        });

        // Call API GET request
        this.apiRequest(dateRange);
    }

    /**
     * To be implemented in child. Updates the page after API response.
     */
    public abstract void updateStats(String response, double numWeeks, String dateRange);
}
