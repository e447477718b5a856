/*
 * Tests the time arithmetic behind status profiles. It covers turning "h:m" times and "d:m:yyyy"
 * dates into milliseconds, with months counted from 0 as in Calendar. It also covers moving an
 * overnight end to the next day, finding the next window for one-off, weekly, monthly and yearly
 * repeats, testing whether a window is running, and formatting a countdown.
 */
package com.zalneren.callsautoresponder.utils;

import android.content.Context;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Fixed times in the default zone; 11 June 2025 is a Wednesday. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void anEndBeforeTheStartFallsOnTheNextDay() {
        // Only the hour and minute from the array are used, on the given day; the 15:45 and the
        // extra milliseconds are dropped.
        assertEquals(jun(11, 9, 30), Utils.getTimeMillisecInDay(new int[]{9, 30}, jun(11, 15, 45) + 12345));
        // A 6:00 end before a 22:00 start lands on the 12th; a 17:00 end after a 9:00 start stays
        // on the 11th.
        assertEquals(jun(12, 6, 0), Utils.getEndDayMillisec(jun(11, 22, 0), new int[]{6, 0}));
        assertEquals(jun(11, 17, 0), Utils.getEndDayMillisec(jun(11, 9, 0), new int[]{17, 0}));
        // Month 5 is June, counted from 0; an empty date gives -1.
        assertEquals(jun(11, 9, 5), Utils.getTimeMillisec("9:5", "11:5:2025"));
        assertEquals(-1, Utils.getTimeMillisec("9:5", ""));

        Profile overnight = profile("22:0", "6:0", "11:5:2025", "11:5:2025");
        // The first call moves the overnight end date to the 12th and returns true; a second call
        // finds nothing to move.
        assertTrue(Utils.correctEndDay(overnight));
        assertEquals(jun(12, 6, 0), overnight.getEndTimeMillis());
        assertFalse(Utils.correctEndDay(overnight));

        Profile byDate = profile("22:0", "6:0", "11:5:2025", "11:5:2025");
        // With sender type 1 the end date is left as given.
        byDate.setSenderType(1);
        assertFalse(Utils.correctEndDay(byDate));
        assertEquals("11:5:2025", byDate.getEndDate());
    }

    @Test
    public void startAndEndDaysAreStoredButASenderKeepsItsEndDate() {
        long[] days = {jun(11, 22, 0), jun(12, 6, 0)};
        Profile responder = profile("22:0", "6:0", "1:0:2025", "1:0:2025");
        Utils.setStartEndDaysToProfile(responder, days);
        assertEquals("11:5:2025", responder.getStartDate());
        assertEquals("12:5:2025", responder.getEndDate());

        Profile sender = profile("22:0", "", "1:0:2025", "1:0:2025");
        // Status type 2 has its start date set but keeps its end date.
        sender.setStatusType(2);
        Utils.setStartEndDaysToProfile(sender, days);
        assertEquals("11:5:2025", sender.getStartDate());
        assertEquals("1:0:2025", sender.getEndDate());
    }

    @Test
    public void aOneOffWindowRunsTodayOrIsStillRunningFromYesterday() {
        Profile p = profile("22:0", "6:0", "1:5:2025", "");
        long[] tonight = {jun(11, 22, 0), jun(12, 6, 0)};
        // At 10:00 the window is tonight's; at 2:00 on the 12th it is the same window, still
        // running from the 11th.
        assertArrayEquals(tonight, Utils.getCorrectStartAndEndStatusDay(p, jun(11, 10, 0)));
        assertArrayEquals(tonight, Utils.getCorrectStartAndEndStatusDay(p, jun(12, 2, 0)));

        p.setStatusType(1);
        // Status type 1 gets the window's start and end; type 2 gets the start in both places.
        assertArrayEquals(tonight, Utils.getProfileNextRunTime(p, jun(11, 10, 0)));
        p.setStatusType(2);
        assertArrayEquals(new long[]{jun(11, 22, 0), jun(11, 22, 0)}, Utils.getProfileNextRunTime(p, jun(11, 10, 0)));
    }

    @Test
    public void aWeeklyRepeatRunsOnTheNextChosenDayAndEndsOnTheLastOneWithinAWeek() {
        Profile p = profile("9:0", "17:0", "2:5:2025", "");
        p.setRepeatByDays(false, true, false, true, false, true, false); // Mon, Wed, Fri
        // After the 17:00 end on Wednesday the next chosen day is Friday, while at noon
        // Wednesday's window still counts. The second value is the start on the last chosen day
        // less than seven days after the first: from Fri 13 that is Wed 18, from Wed 11 it is Mon
        // 16.
        assertArrayEquals(new long[]{jun(13, 9, 0), jun(18, 9, 0)}, Utils.getCorrectStartAndEndStatusDay(p, jun(11, 18, 0)));
        assertArrayEquals(new long[]{jun(11, 9, 0), jun(16, 9, 0)}, Utils.getCorrectStartAndEndStatusDay(p, jun(11, 12, 0)));

        Profile tuesdayNight = profile("22:0", "6:0", "2:5:2025", "");
        tuesdayNight.setRepeatByDay(2, true);
        // At 2:00 on Wednesday the Tuesday 22:00 to 6:00 window is still running, so its start is
        // returned; at 7:00 it has ended and the next Tuesday follows.
        assertEquals(jun(10, 22, 0), Utils.getClosestDayMillis(tuesdayNight, jun(11, 2, 0)));
        assertEquals(jun(17, 22, 0), Utils.getClosestDayMillis(tuesdayNight, jun(11, 7, 0)));
        Profile saturdayNight = profile("22:0", "6:0", "2:5:2025", "");
        saturdayNight.setRepeatByDay(6, true);
        // The same holds across the week's end: 2:00 on Sunday still belongs to Saturday night.
        assertEquals(jun(14, 22, 0), Utils.getClosestDayMillis(saturdayNight, jun(15, 2, 0)));
    }

    @Test
    public void aProfilePastItsEndDateHasNoNextRunUnlessRepeatedWeekly() {
        Profile p = profile("9:0", "17:0", "1:5:2025", "5:5:2025");
        // The 5 June end date has passed, so there is no next run; a weekly repeat ignores it and
        // gives today's 9:00 start.
        assertEquals(-1, Utils.getClosestDayMillis(p, jun(11, 10, 0)));
        p.setIsRepeateWeekly(true);
        assertEquals(jun(11, 9, 0), Utils.getClosestDayMillis(p, jun(11, 10, 0)));
    }

    @Test
    public void monthlyAndYearlyRepeatsStepByTheCalendar() {
        Profile p = profile("9:0", "17:0", "31:0:2025", "");
        p.setRepeatMonthly(true);
        long jan31 = at(2025, 0, 31, 9, 0);
        long jan15 = at(2025, 0, 15, 9, 0);
        // A monthly repeat from Jan 31 falls back to Feb 28, that month's last day, and returns to
        // the 31st in March.
        assertEquals(at(2025, 1, 28, 9, 0), Utils.getClosestDayMillis(p, at(2025, 1, 10, 9, 0), jan31, jan31 + 8 * HOUR));
        assertEquals(at(2025, 2, 31, 9, 0), Utils.getClosestDayMillis(p, at(2025, 2, 10, 9, 0), jan31, jan31 + 8 * HOUR));
        // From Jan 15, checking on Mar 20 gives Apr 15; before the first run the start itself is
        // returned.
        assertEquals(at(2025, 3, 15, 9, 0), Utils.getClosestDayMillis(p, at(2025, 2, 20, 9, 0), jan15, jan15 + 8 * HOUR));
        assertEquals(jan15, Utils.getClosestDayMillis(p, at(2025, 0, 2, 9, 0), jan15, jan15 + 8 * HOUR));

        p.setRepeatMonthly(false);
        p.setRepeatYearly(true);
        long march10 = at(2024, 2, 10, 9, 0);
        // Yearly from 10 Mar 2024, checked on 11 Jun 2025, the next run is 10 Mar 2026.
        assertEquals(at(2026, 2, 10, 9, 0), Utils.getClosestDayMillis(p, jun(11, 10, 0), march10, march10 + 8 * HOUR));
    }

    @Test
    public void aWindowRunsFromItsStartMinuteUntilItsEnd() {
        long start = jun(11, 9, 0);
        long end = jun(11, 17, 0);
        // The start instant counts as running; one minute earlier, or the end instant, does not.
        assertTrue(Utils.isRunNow("9:0", "17:0", start, end, start));
        assertTrue(Utils.isRunNow("9:0", "17:0", start, end, jun(11, 12, 0)));
        assertFalse(Utils.isRunNow("9:0", "17:0", start, end, start - MINUTE));
        assertFalse(Utils.isRunNow("9:0", "17:0", start, end, end));
        // Two instants a day apart are not now; 59 seconds after the 9:00 start still is.
        assertFalse(Utils.isNow(start, start + DAY));
        assertTrue(Utils.isNow("9:0", start, start + 59 * 1000));

        assertTrue(Utils.isInThePast(start, end, end + 1));
        assertFalse(Utils.isInThePast(start, end, end - 1));
    }

    @Test
    public void aDurationIsRoundedUpToTheNextMinuteAndNullOnceStarted() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis(); // 30 s margins keep the results fixed
        // 2 days 3:15:30 rounds up to 3:16; a day less 30 seconds rounds up to a whole day, with
        // nothing after the days.
        assertEquals("2 days 3:16", Utils.getDurationString(context, now + 2 * DAY + 3 * HOUR + 15 * MINUTE + 30000));
        assertEquals("1 days ", Utils.getDurationString(context, now + DAY - 30000));
        assertEquals("0:01", Utils.getDurationString(context, now + 30000));
        assertNull(Utils.getDurationString(context, now - MINUTE));
    }

    private static long jun(int day, int hour, int minute) {
        return at(2025, Calendar.JUNE, day, hour, minute);
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        // clear drops the current time's milliseconds, which set leaves untouched, so each result
        // is an exact minute.
        cal.clear();
        cal.set(year, month, day, hour, minute, 0);
        return cal.getTimeInMillis();
    }

    private static Profile profile(String startTime, String endTime, String startDate, String endDate) {
        return new Profile(1, 1, 1, startTime, endTime, startDate, endDate, true, false, false, false);
    }
}
