package com.telvedex.my.library;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers in the default locale and time zone. A formatter or Calendar is made per call, so
 * every method is safe from worker threads.
 */
public final class DateUtility {

    // Same pattern as R.string.date_mmmmdd_yyyy, which callers use to parse the label back.
    private static final String LOCALIZED_PATTERN = "MMMM dd, yyyy";

    private DateUtility() {
    }

    public static Date dateFromString(String text, String pattern) {
        if (text == null || pattern == null) return null;
        try {
            // Parsing is lenient by default, and text after a matching date is ignored.
            // IllegalArgumentException comes from a bad pattern.
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String stringFromDate(Date date, String pattern) {
        // A null date or pattern gives an empty string, never null.
        if (date == null || pattern == null) return "";
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String localizedStringFromDate(Date date) {
        return stringFromDate(date, LOCALIZED_PATTERN);
    }

    /** Signed count of calendar days from {@code from} to {@code to}; 0 if either is null. */
    public static long daysBetween(Date from, Date to) {
        if (from == null || to == null) return 0;
        // Rounding absorbs daylight-saving days. A 23-hour day gives 0.958, which rounds to 1.
        return Math.round((midnight(to).getTimeInMillis() - midnight(from).getTimeInMillis()) / 86400000.0);
    }

    /** 1 if a's day is before b's, 0 on the same day, -1 if after (or a date is missing). */
    public static int compareDateInDays(Date a, Date b) {
        // The result is positive when b is the later day. A missing date counts as -1.
        if (a == null || b == null) return -1;
        return Long.signum(daysBetween(a, b));
    }

    public static Date dayAfterNDays(int n, Date from) {
        Calendar c = Calendar.getInstance();
        // With no start date, counting starts from now.
        if (from != null) c.setTime(from);
        // Month and year roll over, and a negative n goes back.
        c.add(Calendar.DATE, n);
        return c.getTime();
    }

    public static Date tomorrow() {
        return dayAfterNDays(1, new Date());
    }

    public static boolean isSameDate(Date a, Date b) {
        return a != null && b != null && daysBetween(a, b) == 0;
    }

    /** Same Sunday-to-Saturday week, whatever the locale's first weekday. */
    public static boolean isInSameWeek(Date a, Date b) {
        if (a == null || b == null) return false;
        // Both dates are moved to midnight of their Sunday, whatever the locale's first weekday.
        return daysBetween(sundayOf(a), sundayOf(b)) == 0;
    }

    public static boolean isInSameMonth(Date a, Date b) {
        if (a == null || b == null) return false;
        Calendar ca = Calendar.getInstance(), cb = Calendar.getInstance();
        ca.setTime(a);
        cb.setTime(b);
        // The year must match too, so the same month in different years is not the same month.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.MONTH) == cb.get(Calendar.MONTH);
    }

    /** Sunday = 1 ... Saturday = 7. */
    public static int dayOfWeek(Date d) {
        Calendar c = Calendar.getInstance();
        if (d != null) c.setTime(d);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    /** Age in whole years today for a birth time given in seconds since the epoch; 0 if bad. */
    public static int ageForTimeStampString(String seconds) {
        long secs;
        try {
            // A null string throws NullPointerException and non-numeric text throws
            // NumberFormatException. Both are RuntimeExceptions, so both give 0.
            secs = Long.parseLong(seconds.trim());
        } catch (RuntimeException e) {
            return 0;
        }
        Calendar birth = Calendar.getInstance(), now = Calendar.getInstance();
        birth.setTimeInMillis(secs * 1000L);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // The birthday has not come yet this year. Someone born on 29 February turns a year older
        // on 1 March in common years.
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        // A birth time in the future would give a negative age, so it is shown as 0.
        return Math.max(age, 0);
    }

    private static Calendar midnight(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Date sundayOf(Date d) {
        Calendar c = midnight(d);
        // DAY_OF_WEEK counts Sunday as 1, so a Wednesday (4) goes back 3 days.
        c.add(Calendar.DATE, 1 - c.get(Calendar.DAY_OF_WEEK));
        return c.getTime();
    }
}
