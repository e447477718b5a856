/*
 * Scheduling helpers for profiles. They turn a profile's start and end times of day, weekday
 * repeat flags, monthly or yearly repeat and end date into concrete start and end millis, and
 * format countdowns, times and date ranges for display. Times are kept as unpadded "hour:minute"
 * strings and dates as "day:month:year" strings with a zero-based month; getStringArray splits
 * them and getDate or getTimeMillisec rebuild millis. getProfileNextRunTime and
 * getCorrectStartAndEndStatusDay pin the start time to the given day, push the end past it, and
 * then pick the run day through getNextRunDayMillis. Helpers for URIs open input streams and find
 * file extensions.
 */
package com.zalneren.callsautoresponder.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Result codes of getStartInString: the profile is active this minute, starts later (a
     * countdown was appended), or has no future start.
     */
    public static final int RUN_NOW = 0;
    public static final int RUN_IN_FEATURE = 1;
    public static final int RUN_IN_PAST = -1;

    /**
     * SimpleDateFormat patterns used by getShortDateStringForDisplay(int[], int[]) to shorten a
     * range when its ends share a month or year.
     */
    private static final String FORMAT_DAY_MONTH = "dd MMM";
    private static final String FORMAT_DAY_MONTH_YEAR = "dd MMM yy";
    private static final String FORMAT_MONTH_YEAR = "MMM yy";
    private static final String FORMAT_YEAR = "yy";

    public static final String FORMAT_HOUR_MIN_DAY_MONTH_YEAR = "HH:mm dd MMM yy";


    /**
     * Time is built in the device's current timezone, so its fields give local wall-clock values.
     */
    public static Time getNowTime() {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        return now;
    }

    /**
     * Returns {start, end} for the profile's current or next period, seen from timeNow. The start
     * comes from getClosestDayMillis. The end is the furthest repeat weekday within the following
     * six days when weekday repeat is on, and otherwise the end time following that start. An end
     * that is positive but still before the start is moved one day later, so a result with a
     * positive end never ends before it starts.
     */
    public static long[] getCorrectStartAndEndStatusDay(Profile profile, long timeNow) {
        if (Log.IS_LOG) {
            Log.i(TAG, "getCorrectStartAndEndStatusDay " +
                    profile.descString());
        }

        // Pins the start time to timeNow's calendar day. The end time then follows it, on the same
        // day or the next one, so a 22:00 to 06:00 profile gets an end at 06:00 the next morning.
        int[] startTime = profile.getStartTimeArr();

        long startTimeLong = getTimeMillisecInDay(
                startTime,
                timeNow
        );

        long endTimeLong = getEndDayMillisec(startTimeLong, profile.getEndTimeArr());

        long correctStartDay = getClosestDayMillis(profile, timeNow, startTimeLong, endTimeLong);

        boolean isStartTimeNow = isNow(profile.getStartTimeStr(), startTimeLong, timeNow);
        if (isStartTimeNow) {
        }

        if (Log.IS_LOG) {
            Log.i(TAG, "getCorrectStartAndEndStatusDay correctStartDay=" + new Date(correctStartDay).toString());
        }

        long correctEndDay;
        // getCorrectEndStatusDay only adds whole days to the start, so in this branch the end
        // carries the start's time of day and not the profile's end time.
        if (profile.hasRepeatByDays()) {
            correctEndDay = getCorrectEndStatusDay(profile, timeNow, correctStartDay);
        } else {
            correctEndDay = getEndDayMillisec(correctStartDay, profile.getEndTimeArr());
        }

        if (Log.IS_LOG) {
            Log.i(TAG, "getCorrectStartAndEndStatusDay correctEndDay=" + new Date(correctEndDay).toString());
        }

        // With an overnight window, a start at 23:00 and an end at 01:00 the same day become an
        // end at 01:00 the next day. A -1 end (no run) is left unchanged.
        if (correctEndDay > 0 && correctEndDay < correctStartDay) {
            correctEndDay += DateUtils.DAY_IN_MILLIS;
        }

        return new long[]{
                correctStartDay,
                correctEndDay
        };
    }

    /**
     * Returns {nextStart, nextEnd}. For status type 2 both are the same instant. Otherwise the end
     * is the profile's end time on its start date, stepped forward by days until it is not before
     * nextStart. A -1 start (no run day found) gives a -1 end.
     */
    public static long[] getProfileNextRunTime(Profile profile, long now) {
        if (Log.IS_LOG) {
            Log.i(TAG, "getProfileNextRunTime");
        }

        int[] startTimeArr = profile.getStartTimeArr();

        long startTimeMillis = Utils.getTimeMillisecInDay(
                startTimeArr,
                now
        );

        long nextEndOfRunTime;
        long nextStartTime;

        long endTimeMillis = Utils.getEndDayMillisec(startTimeMillis, profile.getEndTimeArr());
        nextStartTime = getClosestDayMillis(profile, now, startTimeMillis, endTimeMillis);

        if (profile.getStatusType() == 2) {
            nextEndOfRunTime = nextStartTime;
        } else {
            nextEndOfRunTime = getCorrectEndRunTime(
                    profile,
                    nextStartTime
            );
        }

        if (Log.IS_LOG) {
            Log.i(TAG, "getProfileNextRunTime nextStartTime=" + new Date(nextStartTime).toString() +
                    " nextEndOfRunTime=" + new Date(nextEndOfRunTime).toString());
        }

        return new long[]{nextStartTime, nextEndOfRunTime};
    }

    /**
     * Moves the stored end one day forward when its millis fall before the start millis, and
     * writes the result back through setEndTimeAndDate. Profiles with sender type 1 are never
     * changed. Returns true only when the profile was changed, so the caller knows whether to save
     * it.
     */
    public static boolean correctEndDay(Profile profile) {
        boolean isChanged = false;
        if (profile.getSenderType() == 1) {
            if (Log.IS_LOG) {
                Log.i(TAG, "correctEndDay : don't correct for SENDER_TYPE_BY_DATE");
            }
        } else {
            long startTime = profile.getStartTimeMillis();
            long endTime = profile.getEndTimeMillis();

            if (endTime < startTime) {
                endTime += DateUtils.DAY_IN_MILLIS;
                Time endTimeT = new Time();
                endTimeT.set(endTime);
                profile.setEndTimeAndDate(endTimeT);
                isChanged = true;
            } else {
                if (Log.IS_LOG) {
                    Log.i(TAG, "correctEndDay endDate=" + profile.getEndDate());
                }
            }
        }
        return isChanged;
    }

    /**
     * Scans i from 6 down to 1 and returns start plus i days for the first weekday with its repeat
     * flag set, which is the latest repeat day within six days after start. For example, with a
     * start on a Monday (weekDay 1) and repeat on Monday, Wednesday and Friday, Sunday and
     * Saturday are skipped and i=4 returns Friday. With no other flagged day the start is returned
     * unchanged. willWorkToday is only logged.
     */
    public static long getCorrectEndStatusDay(Profile profile, long timeNow, long start) {
        int startWeekDay = extractDayOfWeek(start);
        boolean willWorkToday = isEqualsByTimeAndDate(start, timeNow);

        // Minus 1 gives the 6 days after start.
        int count = DAYS_IN_WEEK - 1;

        if (Log.IS_LOG) {
            Log.i(TAG, "getCorrectEndStatusDay" +
                    " start=" + new Date(start).toString() +
                    " startWeekDay=" + startWeekDay +
                    " willWorkToday=" + willWorkToday +
                    " count=" + count);
        }

        // find the furthest repeat day within the week after start
        for (int i = count; i > 0; i--) {
            // Wraps into 0..6 the way Time.weekDay counts, with 0 as Sunday, so from Friday (5)
            // plus 3 gives Monday (1).
            int ind = startWeekDay + i;
            if (ind >= DAYS_IN_WEEK) {
                ind -= DAYS_IN_WEEK;
            }

            if (profile.getRepeatByDay(ind)) {
                // Adds fixed 24-hour steps, so across a daylight-saving change the wall-clock time
                // shifts by the size of that change.
                start += DateUtils.DAY_IN_MILLIS * i;
                if (Log.IS_LOG) {
                    Log.i(TAG, "getCorrectEndStatusDay=" + new Date(start).toString());
                }
                return start;
            }
        }

        if (Log.IS_LOG) {
            Log.i(TAG, "getCorrectEndStatusDay=" + new Date(start).toString());
        }
        return start;
    }

    /**
     * Appends to builder only in the RUN_IN_FEATURE case. The checks run in order. First, with
     * checkForRightNow set, the start millis must be in the same minute as timeNow. Second, for
     * status type 1, timeNow must be inside the start-to-end window. Otherwise the countdown to
     * the start date and time decides: a null or empty string (start not in the future) gives
     * RUN_IN_PAST.
     */
    public static int getStartInString(
            Context context,
            StringBuilder builder,
            Profile profile,
            boolean checkForRightNow,
            long timeNow
    ) {
        if (Log.IS_LOG) {
            Log.i(TAG, "getStartInString for profileId=" + profile.getId() +
                    " startTime=" + profile.getStartTimeStr());
        }
        int result = -1;
        if (checkForRightNow &&
                isNow(profile.getStartTimeMillis(),
                        timeNow
                )) {
            return RUN_NOW;
        }

        if (profile.getStatus().getType() == 1) {
            boolean isRunNow = isRunNow(profile.getStartTimeStr(),
                    profile.getEndTimeStr(),
                    profile.getStartTimeMillis(),
                    profile.getEndTimeMillis(),
                    timeNow
            );

            if (isRunNow) {
                return RUN_NOW;
            }
        }

        String changeString = Utils.getDurationString(
                context,
                profile.getStartTimeStr(),
                profile.getStartDate()
        );

        if (TextUtils.isEmpty(changeString)) {
            result = RUN_IN_PAST;
        } else {
            builder.append(changeString);
            result = RUN_IN_FEATURE;
        }

        return result;
    }


    /**
     * Example: a start at 22:00 with arr {6, 0} first gives 06:00 on the same day. That is earlier
     * than the start, so it becomes 06:00 on the next day. An end time equal to the start time
     * stays on the same day, which gives a window of zero length.
     */
    public static long getEndDayMillisec(long startMillisec, int[] arr) {
        long endTimeLong = getTimeMillisecInDay(arr, startMillisec);

        if (endTimeLong < startMillisec) {
            endTimeLong += DateUtils.DAY_IN_MILLIS;

        }
        return endTimeLong;
    }

    /**
     * Convenience overload that pins the profile's start and end times to now's day before looking
     * up the run day.
     */
    public static long getClosestDayMillis(Profile profile, long now) {
        int[] startTimeArr = profile.getStartTimeArr();

        long startTimeMillis = Utils.getTimeMillisecInDay(
                startTimeArr,
                now
        );
        long endTimeMillis = Utils.getEndDayMillisec(startTimeMillis, profile.getEndTimeArr());


        return getClosestDayMillis(
                profile,
                now,
                startTimeMillis,
                endTimeMillis
        );
    }

    /**
     * Returns -1 when getNextRunDayMillis finds no run day, which is why the log line checks for
     * it.
     */
    public static long getClosestDayMillis(Profile profile, long now, long startMillisec, long endMillisec) {
        long closestDayMIllis = getNextRunDayMillis(
                now,
                startMillisec,
                endMillisec,
                profile
        );
        if (Log.IS_LOG) {
            Log.i(TAG, "getClosestDayMillis is " +
                    (closestDayMIllis == -1 ? "-1"
                            : new Date(closestDayMIllis).toString()));
        }
        return closestDayMIllis;
    }

    /**
     * Compares against the unpadded "hour:minute" form from getTimeString, so start must use the
     * same form: 09:05 matches "9:5" but not "09:05".
     */
    public static boolean isEqualsTime(String start, long timeMillis) {
        Time now = new Time(Time.getCurrentTimezone());
        now.set(timeMillis);

        String nowS = getTimeString(
                now.hour,
                now.minute
        );

        return start.equals(nowS);
    }

    /**
     * Equal when both instants fall in the same local minute. Seconds and milliseconds are
     * ignored, so 10:15:01 and 10:15:59 on the same day match.
     */
    public static boolean isEqualsByTimeAndDate(long time1, long time2) {
        Time first = new Time(Time.getCurrentTimezone());
        first.set(time1);

        Time second = new Time(Time.getCurrentTimezone());
        second.set(time2);

        boolean isEquals = first.year == second.year &&
                first.month == second.month &&
                first.monthDay == second.monthDay &&
                first.hour == second.hour && first.minute == second.minute;

        if (Log.IS_LOG) {
            Log.i(TAG, "isEqualsByTimeAndDate return " + isEquals);
        }

        return isEquals;
    }

    /**
     * Tries nine candidate days in order, from yesterday through seven days from today, each at
     * the profile's start time. Only days allowed by the weekday flags are considered, or every
     * day when there are none. Returns the first candidate whose window is starting now, starts at
     * or after now, or is still running. Example: 09:00 to 17:00 with no flags and now Tuesday
     * 12:00. Monday ended at 17:00, so it is skipped, and Tuesday 09:00 is returned because its
     * end is still ahead. At 18:00 the result would be Wednesday 09:00.
     */
    public static long getNextRunDayMillis(long now, long startMillisec, long endMillisec, Profile profile) {
        long startMillis;
        if (Log.IS_LOG) {
            Log.i(TAG, "getNextRunDayMillis" +
                    " startMillis=" + new Date(startMillisec).toString() +
                    " endMillis=" + new Date(endMillisec).toString()
            );
        }

        if (profile.getRepeatMonthly() || profile.getRepeatYearly()) {
            return getNextRunDayMillisWithMonthlyYearlyRepeating(
                    now, startMillisec, endMillisec, profile
            );
        }

        int nowWeekDay = extractDayOfWeek(now);
        if (Log.IS_LOG) {
            Log.i(TAG, "getNextRunDayMillis" +
                    " nowWeekDay=" + nowWeekDay);
        }

        // The profile's start time on its end date, or -1 when there is no end date.
        // getTimeMillisec also gives -1 for an empty end date string.
        long lastRunTime = profile.getEndDate() == null ? -1 : getTimeMillisec(
                profile.getStartTimeStr(),
                profile.getEndDate()
        );

        // Kept only when it is at or before now. A last run still ahead is treated as no limit.
        if (lastRunTime > now) {
            lastRunTime = -1;
        }

        if (Log.IS_LOG) {
            Log.i(TAG, "getNextRunDayMillis" +
                    " lastRunTime=" + new Date(lastRunTime).toString());
        }

        // correct for day before
        startMillis = startMillisec - DateUtils.DAY_IN_MILLIS;
        // Both bounds start one day back so that an overnight window that began yesterday and has
        // not ended yet can still be returned.
        long endMillis = endMillisec - DateUtils.DAY_IN_MILLIS;

        if (Log.IS_LOG) {
            Log.i(TAG, "getNextRunDayMillis" +
                    " before startMillis=" + new Date(startMillis).toString());
        }

        int OFFSET = 1;

        // OFFSET adds the one extra day back. Together with days 0 through 7 this makes nine
        // passes, and each pass moves the candidate one day forward.
        for (int i = -OFFSET; i <= DAYS_IN_WEEK; i++) {
            int ind = nowWeekDay + i;
            // Wraps the week index into 0..6.
            if (ind >= DAYS_IN_WEEK) {
                ind -= DAYS_IN_WEEK;
            } else if (ind < 0) {
                ind += DAYS_IN_WEEK;
            }

            if (Log.IS_LOG) {
                Log.i(TAG, "ind=" + ind +
                        " hasRepeatByDays=" + profile.hasRepeatByDays() +
                        " RepeatByDay=" + profile.getRepeatByDay(ind));
            }

            // Without weekday flags every candidate day qualifies. With flags, only weekdays whose
            // flag is set do.
            if (!profile.hasRepeatByDays() || profile.getRepeatByDay(ind)) {
                // Branch order matters. The first case matches today when the clock shows the
                // start's hour and minute, even if a few seconds have passed. The next two cases
                // take any start not before now. The last case returns a start already passed when
                // that day's end is still ahead, which means the window is running.
                if (nowWeekDay == ind &&
                        isEqualsTime(profile.getStartTimeStr(), now)) {
                    if (Log.IS_LOG) {
                        Log.i(TAG, "1 getNextRunDayMillis return " + startMillis);
                    }
                    return startMillis;
                } else if (startMillis >= now && (startMillis < lastRunTime ||
                        lastRunTime < 0 || now < lastRunTime)) {
                    if (Log.IS_LOG) {
                        Log.i(TAG, "startMillis >= now 1");
                    }
                    return startMillis;
                } else if (startMillis >= now && startMillis > lastRunTime) {
                    if (Log.IS_LOG) {
                        Log.i(TAG, "start in this date.");
                    }
                    return startMillis;
                } else if (endMillis >= now) {
                    Log.i(TAG, "startMillis >= now 2");
                    return startMillis;
                }
            }

            // Once the candidate reaches the end date's start time, a profile without weekly
            // repeat has no further run, and -1 is returned even if later weekdays are flagged.
            if (lastRunTime > 0 && startMillis >= lastRunTime && !profile.getRepeateWeekly()) {
                if (Log.IS_LOG) {
                    Log.i(TAG, "startMillis more than last run time");
                }
                return -1;
            }

            if (ind < DAYS_IN_WEEK) {
                startMillis += DateUtils.DAY_IN_MILLIS;
                endMillis += DateUtils.DAY_IN_MILLIS;

                if (Log.IS_LOG) {
                    Log.i(TAG, "getNextRunDayMillis" +
                            " set startMillis=" + new Date(startMillis).toString());
                }
            }
        }

        if (Log.IS_LOG) {
            Log.i(TAG, "2 getNextRunDayMillis return startMillis long=" + startMillis);
        }
        // Reached only when no candidate qualified. After nine one-day steps the value is the
        // start time moved eight days past today's.
        return startMillis;
    }

    /**
     * Returns startMillisec unchanged when it is already at or after now. Otherwise it returns the
     * first monthly or yearly occurrence not before now, keeping the start's time of day in the
     * default timezone. Weekday flags and the end date play no part on this path.
     */
    private static long getNextRunDayMillisWithMonthlyYearlyRepeating(long now, long startMillisec, long endMillisec, Profile profile) {
        if (Log.IS_LOG) {
            Log.i(TAG, "getNextRunDayMillisWithMonthlyYearlyRepeating now=" + new Date(now).toString() + " startMillis=" + new Date(startMillisec).toString());
        }

        Calendar firstDate = Calendar.getInstance();
        firstDate.setTimeInMillis(startMillisec);

        // The original day of the month is kept apart so that a month clamped shorter does not
        // lower the day for later months.
        int dayOfFirstDay = firstDate.get(Calendar.DAY_OF_MONTH);
        if (Log.IS_LOG) {
            Log.i(TAG, "dayOfFirstDay=" + dayOfFirstDay);
        }

        long nextDate = startMillisec;
        // Steps the calendar, not the millis, and goes back to the first date's day where the
        // month has it. For example, Jan 31 plus one month gives Feb 28 or 29, then Mar 31. With
        // neither flag set the loop would never end, but the caller enters it only when one of
        // them is set.
        while (nextDate < now) {
            if (profile.getRepeatMonthly()) {
                firstDate.add(Calendar.MONTH, 1);
            } else if (profile.getRepeatYearly()) {
                firstDate.add(Calendar.YEAR, 1);
            }
            firstDate.set(Calendar.DAY_OF_MONTH, Math.min(dayOfFirstDay, firstDate.getActualMaximum(Calendar.DAY_OF_MONTH)));

            nextDate = firstDate.getTimeInMillis();

            if (Log.IS_LOG) {
                Log.i(TAG, "Next Date is " + new Date(firstDate.getTimeInMillis()).toString());
            }
        }

        return firstDate.getTimeInMillis();
    }

    /**
     * Weekday in the default timezone, with 0 as Sunday through 6 as Saturday, which is the index
     * used for getRepeatByDay.
     */
    public static int extractDayOfWeek(long date) {
        Time t = new Time();
        t.set(date);
        return t.weekDay;
    }

    /**
     * Measures from the system clock, not from a passed-in now. Returns null when the target is
     * not in the future, and the -1 for an empty time or date also counts as the past.
     */
    public static String getDurationString(
            Context context,
            String timeString,
            String dateString
    ) {
        long end = getTimeMillisec(timeString, dateString);
        long diff = end - System.currentTimeMillis();
        return createDurationString(context, diff);
    }

    public static String getDurationString(Context context, long target) {
        long diff = target - System.currentTimeMillis();
        return createDurationString(context, diff);
    }

    /**
     * Splits diff into days, hours and minutes and always adds one minute, so an exact 5 minutes
     * shows as "0:06". Example: 23 h 59 min gives mins 60, which carries to hour 24, which carries
     * to day 1. The result is "1 " followed by the days text and a trailing space, with no "H:MM"
     * part because both hours and mins are zero. Returns null for a diff of zero or less.
     */
    private static String createDurationString(Context context, long diff) {
        if (Log.IS_LOG) {
            Log.i(TAG, "createDurationString diff=" + diff);
        }

        String durationString = null;
        if (diff > 0) {

            int days = (int) (diff / DateUtils.DAY_IN_MILLIS);
            long left = diff - days * DateUtils.DAY_IN_MILLIS;
            int hours = (int) (left / DateUtils.HOUR_IN_MILLIS);
            // Taken modulo 60 because left still holds whole hours.
            int mins = (int) (left / DateUtils.MINUTE_IN_MILLIS) % 60;

            mins++;

            while (mins >= 60) {
                mins -= 60;
                hours++;
            }

            while (hours >= 24) {
                hours -= 24;
                days++;
            }

            StringBuffer buff = new StringBuffer();

            if (days > 0) {
                String daysString = context.getString(R.string.in_days);
                buff.append(days).append(" ").append(daysString).append(" ");
            }

            if (hours > 0 || mins > 0) {
                buff.append(hours).append(":").append(UiUtils.pad(mins));
            }

            durationString = buff.toString();

        } else {
            if (Log.IS_LOG) {
                Log.w(TAG, "Warning! Start duration in the past.");
            }
        }

        return durationString;
    }

    /**
     * Returns "" when either value is negative. The 12-hour path builds a Date only to carry the
     * hour and minute into the "hh:mm aaa" pattern.
     */
    public static String getShowTimeString(int hour, int min, boolean is24Format) {
        String timeString = "";

        if (hour >= 0 && min >= 0) {
            if (is24Format) {
                timeString = UiUtils.pad(hour) + ":" + UiUtils.pad(min);
            } else {
                Date d = new Date(0, 0, 0, hour, min);
                timeString = (String) DateFormat.format("hh:mm aaa", d);
            }
        }

        return timeString;
    }

    /**
     * Unpadded storage form, so 9 and 5 give "9:5". Other methods compare time strings in exactly
     * this form. A negative value gives "".
     */
    public static String getTimeString(int hour, int min) {
        String timeString = "";
        if (hour >= 0 && min >= 0) {
            timeString = hour + ":" + min;
        }
        return timeString;
    }

    /**
     * Month is stored as given, zero-based as in Calendar and Time, so day 5 of month index 0
     * gives "5:0:" followed by the year. Any negative part gives "".
     */
    public static String getDateString(int day, int month, int year) {
        String dateString = "";

        if (day >= 0 && month >= 0 && year >= 0) {
            dateString = day + ":" + month + ":" + year;
        }

        return dateString;
    }

    /**
     * month indexes the default locale's short month names, so it must be zero-based. The year is
     * printed in full as passed.
     */
    public static String getDateStringForDisplay(int day, int month, int year) {
        StringBuilder builder = new StringBuilder();

        builder
                .append(day)
                .append(" ");

        DateFormatSymbols symb = new DateFormatSymbols();
        String[] months = symb.getShortMonths();
        builder
                .append(months[month])
                .append(" ");

        builder.append(year);

        return builder.toString();
    }

    /**
     * Formats midnight of that day with the default locale's default date style.
     */
    public static String getShortDateStringForDisplay(int day, int month, int year) {
        java.util.Date d = Utils.getDate(
                0,
                0,
                day,
                month,
                year
        );

        java.text.DateFormat df = java.text.DateFormat.getDateInstance();
        CharSequence s = df.format(d);

        if (Log.IS_LOG) {
            Log.i(TAG, "Short Date : " + s);
        }

        return s.toString();


    }

    /**
     * Each array holds {day, zero-based month, year}. A null endDate or an endDate equal to
     * startDate gives a single date. Otherwise the range is shortened by what its ends share: the
     * same month gives "3 - 7 " plus the month and two-digit year, the same year gives two "dd
     * MMM" dates plus the year, and otherwise both dates are given in full.
     */
    public static String getShortDateStringForDisplay(int[] startDate, int[] endDate) {
        String string;
        if (endDate == null) {
            string = getShortDateStringForDisplay(startDate[0], startDate[1], startDate[2]);
        } else if (startDate[0] == endDate[0] && startDate[1] == endDate[1] && startDate[2] == endDate[2]) {
            string = getShortDateStringForDisplay(startDate[0], startDate[1], startDate[2]);
        } else {
            StringBuilder buff = new StringBuilder();

            SimpleDateFormat sdf;

            Date start = Utils.getDate(
                    0,
                    0,
                    startDate[0],
                    startDate[1],
                    startDate[2]
            );
            Date end = Utils.getDate(
                    0,
                    0,
                    endDate[0],
                    endDate[1],
                    endDate[2]
            );

            if (startDate[1] == endDate[1] && startDate[2] == endDate[2]) {
                // same month same year
                buff
                        .append(startDate[0])
                        .append(" - ")
                        .append(endDate[0])
                        .append(" ");

                sdf = new SimpleDateFormat(FORMAT_MONTH_YEAR);
                buff.append(sdf.format(end));
            } else if (startDate[2] == endDate[2]) {
                // same year
                sdf = new SimpleDateFormat(FORMAT_DAY_MONTH);
                buff
                        .append(sdf.format(start))
                        .append(" - ")
                        .append(sdf.format(end))
                        .append(" ");

                sdf = new SimpleDateFormat(FORMAT_YEAR);
                buff.append(sdf.format(end));
            } else {
                // different years
                sdf = new SimpleDateFormat(FORMAT_DAY_MONTH_YEAR);

                buff
                        .append(sdf.format(start))
                        .append(" - ")
                        .append(sdf.format(end));
            }

            string = buff.toString();
        }

        return string;
    }

    /**
     * Keeps the calendar day of dateMillisec in the default timezone and sets the time to
     * startTimeArr[0]:startTimeArr[1] with zero seconds and milliseconds. For example, {22, 30} on
     * any instant of a day gives 22:30:00.000 that day. The array needs at least two entries.
     */
    public static long getTimeMillisecInDay(int[] startTimeArr, long dateMillisec) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(dateMillisec);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, startTimeArr[1]);
        cal.set(Calendar.HOUR_OF_DAY, startTimeArr[0]);
        return cal.getTime().getTime();
    }

    /**
     * Example: end "17:0", a start date of day D and nextStartRunTime of day D+3 at 09:00. The
     * value starts at D 17:00 and is stepped a day at a time to D+3 17:00.
     */
    public static long getCorrectEndRunTime(Profile profile, long nextStartRunTime) {
        long value;

        if (nextStartRunTime < 0) {
            value = -1;
        } else {
            value = Utils.getTimeMillisec(
                    profile.getEndTimeStr(),
                    profile.getStartDate()
            );

            while (value < nextStartRunTime) {
                value += DateUtils.DAY_IN_MILLIS;
            }
        }

        return value;
    }

    /**
     * Expects at least two numeric fields in the time and three in the date. Integer.parseInt
     * throws NumberFormatException on a non-numeric token. An empty time or date gives -1.
     */
    public static long getTimeMillisec(String timeString, String dateString) {
        long millisec;

        if (TextUtils.isEmpty(timeString) || TextUtils.isEmpty(dateString)) {
            millisec = -1;
        } else {
            int[] timeArr = getStringArray(timeString, ":");
            int[] dateArr = getStringArray(dateString, ":");

            Date date = Utils.getDate(
                    timeArr[0],
                    timeArr[1],
                    dateArr[0],
                    dateArr[1],
                    dateArr[2]
            );

            millisec = date.getTime();
        }

        return millisec;
    }

    /**
     * True when now lies strictly between start and end and is not in the end's minute. Otherwise
     * it is true only when now is in the start's minute. For 09:00 to 17:00, now 12:00 gives true
     * and now 17:00:20 gives false.
     */
    public static boolean isRunNow(
            String timeStartStr,
            String timeEndStr,
            long timeStart,
            long timeEnd,
            long now
    ) {
        if (Log.IS_LOG) {
            Log.i(TAG, "isNow" +
                    " timeStartStr=" + timeStartStr +
                    " timeEndStr=" + timeEndStr +
                    " timeStart=" + timeStart +
                    " timeEnd=" + timeEnd +
                    " now=" + now
            );
        }

        if (Log.IS_LOG) {
            Log.i(TAG, "isNow dates" +
                    " timeStart=" + new Date(timeStart).toString() +
                    " timeEnd=" + new Date(timeEnd).toString() +
                    " now=" + new Date(now).toString()
            );
        }

        boolean runNow;

        if (timeStart < now && now < timeEnd &&
                !Utils.isNow(timeEnd, now)) {
            if (Log.IS_LOG) {
                Log.i(TAG, "isNow : timeStart < now && now < timeEnd and now not end time -> return true");
            }

            runNow = true;
        } else {
            runNow = Utils.isNow(timeStart, now);
            if (Log.IS_LOG) {
                Log.i(TAG, "isNow=" + runNow);
            }
        }

        return runNow;
    }

    /**
     * Needs both the same local hour and minute as timeStartStr and less than 60 seconds between
     * the instants. The second check stops a matching clock time on another day from counting.
     */
    public static boolean isNow(String timeStartStr, long timeStart, long now) {
        Time nowTime = new Time();
        nowTime.set(now);
        String nowTimeStr = getTimeString(
                nowTime.hour,
                nowTime.minute
        );
        long diff = Math.abs(now - timeStart);
        return timeStartStr.equals(nowTimeStr) && diff < DateUtils.MINUTE_IN_MILLIS;
    }


    /**
     * Same rule as the string overload, with the start's hour and minute taken from timeStart
     * itself.
     */
    public static boolean isNow(long timeStart, long now) {
        Time startTime = new Time();
        startTime.set(timeStart);
        Time nowTime = new Time();
        nowTime.set(now);

        String timeStartStr = Utils.getTimeString(
                startTime.hour,
                startTime.minute
        );

        String nowTimeStr = Utils.getTimeString(
                nowTime.hour,
                nowTime.minute
        );

        long diff = Math.abs(now - timeStart);

        boolean isNowVal = timeStartStr.equals(nowTimeStr) && diff < DateUtils.MINUTE_IN_MILLIS;

        if (Log.IS_LOG) {
            Log.i(TAG, "isNow" +
                    " diff=" + diff +
                    " timeStr1=" + timeStartStr +
                    " timeStr2=" + nowTimeStr +
                    " isNowVal=" + isNowVal
            );
        }

        return isNowVal;
    }

    /**
     * True only when both instants are strictly before now.
     */
    public static boolean isInThePast(long timeStart, long timeEnd, long now) {
        boolean isInThePast = timeStart < now && timeEnd < now;
        if (Log.IS_LOG) {
            Log.i(TAG, "isInThePast=" + isInThePast);
        }
        return isInThePast;
    }

    /**
     * The calendar starts from the current time and every time field below it is replaced.
     * Calendar is lenient by default, so out-of-range values roll over, and day 32 of month index
     * 0 becomes the first day of the next month.
     */
    public static Date getDate(int hour, int min, int day, int month, int year) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        return cal.getTime();
    }


    /**
     * StringTokenizer skips empty tokens, so "9::5" gives {9, 5}. An empty or null value returns
     * null instead of an empty array, so callers check for empty input first.
     */
    public static int[] getStringArray(String value, String divider) {
        int[] values = null;

        if (!TextUtils.isEmpty(value)) {
            StringTokenizer tokens = new StringTokenizer(value, divider, false);
            values = new int[tokens.countTokens()];
            int i = 0;
            while (tokens.hasMoreTokens()) {
                values[i++] = Integer.parseInt(tokens.nextToken());
            }
        }
        return values;
    }

    /**
     * Time.set takes second, minute, hour, monthDay, month, year in that order, so the parsed
     * fields are passed reversed from their string order. Returns null when either string is
     * empty.
     */
    public static Time getRunningTime(String timeString, String dateString) {
        Time t = null;

        if (!TextUtils.isEmpty(timeString) && !TextUtils.isEmpty(dateString)) {
            int[] timeArr = getStringArray(timeString, ":");
            int[] dateArr = getStringArray(dateString, ":");

            t = new Time(Time.getCurrentTimezone());

            t.set(
                    0,
                    timeArr[1],
                    timeArr[0],
                    dateArr[0],
                    dateArr[1],
                    dateArr[2]
            );
        }

        return t;
    }

    /**
     * days is the {start, end} pair from getCorrectStartAndEndStatusDay or getProfileNextRunTime.
     * For status type 2 only the start date is written.
     */
    public static void setStartEndDaysToProfile(Profile profile, long[] days) {
        if (Log.IS_LOG) {
            Log.i(TAG, "setStartEndDaysToProfile" +
                    " start=" + new Date(days[0]).toString() +
                    " end=" + new Date(days[1]).toString()
            );
        }

        if (profile.getStatusType() == 2) {
            Utils.setStartDayToProfile(profile, days[0]);
        } else {
            Utils.setStartDayToProfile(profile, days[0]);
            Utils.setEndDayToProfile(profile, days[1]);
        }
    }

    /**
     * A non-positive endDay, such as the -1 meaning no run, clears the end date to an empty
     * string.
     */
    public static void setEndDayToProfile(Profile profile, long endDay) {
        if (endDay > 0) {
            Time endTime = new Time();
            endTime.set(endDay);
            profile.setEndDate(
                    getDateString(
                            endTime.monthDay,
                            endTime.month,
                            endTime.year
                    )
            );
        } else {
            profile.setEndDate("");
        }
    }

    /**
     * Stores only the calendar date of startDay in the zero-based month form. The time of day
     * stays in the profile's start time string.
     */
    public static void setStartDayToProfile(Profile profile, long startDay) {
        if (startDay > 0) {
            Time startTime = new Time();
            startTime.set(startDay);
            profile.setStartDate(
                    getDateString(
                            startTime.monthDay,
                            startTime.month,
                            startTime.year
                    )
            );
        } else {
            profile.setEndDate("");
        }
    }

    /**
     * Same {day, zero-based month, year} order as the date strings and as
     * getShortDateStringForDisplay expects.
     */
    public static int[] getDateArr(long millisec) {
        Time t = new Time();
        t.set(millisec);

        return new int[]{
                t.monthDay,
                t.month,
                t.year
        };
    }

    /**
     * Return whether mobile data is enabled on this device.
     *
     * @param context the Context
     */
    public static boolean isMobileDataEnabled(Context context) {
        // Reads the secure setting "mobile_data" with a default of 1, so the result is true when
        // the setting is missing.
        boolean retVal = Settings.Secure.getInt(context.getContentResolver(),
                MOBILE_DATA, 1) == 1;
        if (Log.IS_LOG) {
            Log.i(TAG, "isMobileDataEnabled() returning " + retVal);
        }
        // If data is not enabled on this phone, bail.
        if (!retVal) {
            return false;
        } else {
            return true;
        }
    }

    private static final String MOBILE_DATA = "mobile_data";

    /**
     * Same date string as setEndDayToProfile writes, but with no check for a non-positive value.
     */
    public static String getEndDateString(long endDay) {
        Time endTime = new Time();
        endTime.set(endDay);

        return getDateString(
                endTime.monthDay,
                endTime.month,
                endTime.year
        );
    }

    /**
     * URIs with the "content" scheme go through the ContentResolver, and any other scheme is
     * opened as a file path. Returns null when the target is missing or the URI has no path. The
     * caller owns the stream and must close it.
     */
    static public InputStream streamFromUri(Context context, String uriStr) {
        InputStream inStream = null;

        Uri theUri = Uri.parse(uriStr);

        try {
            String scheme = theUri.getScheme();

            if ("content".equals(scheme)) {
                inStream = context.getContentResolver().openInputStream(theUri);
            } else {
                inStream = new FileInputStream(theUri.getPath());
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException", e);
        } catch (NullPointerException npe) {
            Log.e(TAG, "", npe);
        }

        return inStream;
    }

    /**
     * On API 19 and later, document URIs take the extension from the provider's display name,
     * which can be null if the query fails. Other URIs take it from the URI text itself.
     */
    public static String getFileExtention(Context context, Uri uri) {
        String ext;
        if (isDocument(context, uri)) {
            ext = getDisplayNameExtension(context, uri);
        } else {
            ext = extractExtensionFromPath(uri.toString());
        }

        return ext;
    }


    /**
     * True when there are at least two path segments and the first is "document".
     */
    public static boolean isDocumentUri(Uri uri) {
        List<String> paths = uri.getPathSegments();
        if (Log.IS_LOG) {
            Log.i(TAG, "paths[" + paths + "]");
        }

        if (paths.size() >= 2) {
            if (PATH_DOCUMENT.equals(paths.get(0))) {
                return true;
            } else if (PATH_DOCUMENT.equals(paths.get(0)) &&
                    DOCUMENT_URIS.contains(uri.getAuthority())) {
                return true;
            }
        }

        return false;
    }

    private static final String DOCUMENT_URIS = "com.android.providers.media.documents " +
            "com.android.externalstorage.documents " +
            "com.android.providers.downloads.documents " +
            "com.android.providers.media.documents";

    private static final String PATH_DOCUMENT = "document";

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isDocument(Context context, Uri uri) {
        boolean res;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            res = isDocumentUri(uri);
        } else {
            res = false;
        }

        return res;
    }

    /**
     * Reads DISPLAY_NAME from the first row and returns the text after its last dot. Returns null
     * when the cursor is null, has no rows, or the query throws. The finally block closes the
     * cursor on every path.
     */
    public static String getDisplayNameExtension(Context context, Uri uri) {
        Cursor cursor = null;

        try {
            // The query, since it only applies to a single document, will only
            // return
            // one row. There's no need to filter, sort, or select fields, since
            // we want all fields for one document.
            cursor = context.getContentResolver()
                    .query(uri, null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String displayName = cursor.getString(
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                Log.i(TAG, "Display Name: " + displayName);
                return extractExtensionFromPath(displayName);

            }
        } catch (Exception e) {
            Log.e(TAG, "dumpImageMetaData exception "+e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns the text after the last dot, or "" when there is no dot or no input. The dot is
     * searched across the whole string, so a dot in a folder name with none in the file name gives
     * text that contains slashes.
     */
    private static String extractExtensionFromPath(String fullPath) {
        Log.i(TAG, "extractExtensionFromPath fullPath=" + fullPath);

        String extention;

        if (TextUtils.isEmpty(fullPath)) {
            extention = "";
        } else {
            int lastDot = fullPath.lastIndexOf(".");
            if (lastDot >= 0) {
                extention = fullPath.substring(lastDot + 1);
            } else {
                extention = "";
            }

            Log.i(TAG, "extractExtensionFromPath" +
                    " name=" + fullPath +
                    " extention=" + extention
            );
        }

        return extention;
    }

    /**
     * Bound for wrapping weekday indices into 0..6 in the repeat-day scans.
     */
    private static final int DAYS_IN_WEEK = 7;
}
