/*
 * Builds calendar boundaries at midnight from the device's current time. The constructor makes
 * yesterday, the week's first day and the month's first day, each from a fresh today() call so no
 * instance is shared.
 */
package com.velvono.xert.web_api_interface;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarHelper {

    public Calendar thisWeek;
    public Calendar thisMonth;
    public Calendar yesterday;

    public CalendarHelper()
    {
        today();
        yesterday = today();
        yesterday.add(Calendar.DATE, -1);

        thisWeek = today()  ;
        thisWeek.set(Calendar.DAY_OF_WEEK, thisWeek.getFirstDayOfWeek());

        thisMonth = today();
        thisMonth.set(Calendar.DAY_OF_MONTH, 1);
    }

    public String whenToday(Calendar day)
    {
        String whenToday = "Evening";
        int hour = day.get(Calendar.HOUR_OF_DAY);
        // Hours 0–11 give Morning, 12–17 give Afternoon, and 18 or later give Evening.
        if(hour < 12)
        {
            whenToday = "Morning";
        }
        else if(hour < 18)
        {
            whenToday = "Afternoon";
        }
        return whenToday;
    }

    public final Calendar today()
    {
        Calendar today = GregorianCalendar.getInstance();
        today.set(Calendar.HOUR, 0);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today;
    }
}
