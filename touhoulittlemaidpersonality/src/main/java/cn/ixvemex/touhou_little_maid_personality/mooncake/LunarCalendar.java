package cn.ixvemex.touhou_little_maid_personality.mooncake;

import java.time.LocalDate;
import java.time.Month;

/**
 * 节日判定：中秋（农历八月十五）与圣诞（12 月 25 日）。
 *
 * <p>The lunar date is worked out astronomically, in Beijing time (UTC+8): new moons from the
 * mean lunation plus its main periodic terms (Meeus, Astronomical Algorithms, ch. 49), the
 * September equinox from its mean formula (ch. 27). The lunar month that holds the equinox is the
 * eighth, and Mid-Autumn is the 15th day from its new moon. Both instants are within about half
 * an hour, so only an instant very close to midnight can shift a date; years whose official
 * calendar puts the equinox outside the eighth month (2033) come out one month late.
 */
public final class LunarCalendar {
    /**
     * The Julian day of 1970-01-01 00:00 UTC, so subtracting it turns a Julian day into epoch
     * days.
     */
    private static final double UNIX_EPOCH_JD = 2440587.5;
    private static final double BEIJING_OFFSET_DAYS = 8.0 / 24.0;

    private LunarCalendar() {
    }

    public static boolean isMidAutumn(LocalDate date) {
        // The festival date is recomputed for the date's own year on every call.
        return date.equals(midAutumn(date.getYear()));
    }

    public static boolean isChristmas(LocalDate date) {
        return date.getMonth() == Month.DECEMBER && date.getDayOfMonth() == 25;
    }

    /** 发节日礼物的日子：中秋或圣诞。 */
    public static boolean isFestivalDay(LocalDate date) {
        return isMidAutumn(date) || isChristmas(date);
    }

    /** 该公历年的中秋日期。 */
    public static LocalDate midAutumn(int year) {
        LocalDate equinox = beijingDate(septemberEquinox(year));
        // Lunation 0 is the new moon of 2000-01-06; six lunations after a year's first one lands
        // in June or July, before any equinox, and the loop walks on to the month that holds it.
        long k = (long) Math.floor((year - 2000) * 12.3685) + 6;
        // The loop stops at the last new moon whose Beijing date is on or before the equinox date.
        // A new moon falling on the equinox day itself starts the eighth month.
        while (!beijingDate(newMoon(k + 1)).isAfter(equinox)) {
            k++;
        }
        // The new-moon day is day 1, so the 15th day is 14 days later.
        return beijingDate(newMoon(k)).plusDays(14);
    }

    private static LocalDate beijingDate(double julianDay) {
        // Floor rather than a cast, so instants before 1970 still round down. Example: JD
        // 2451545.0 + 0.3333 - 2440587.5 = 10957.83, which floors to 10957 (2000-01-01).
        return LocalDate.ofEpochDay((long) Math.floor(julianDay + BEIJING_OFFSET_DAYS - UNIX_EPOCH_JD));
    }

    /** Julian day of the September equinox (mean formula, years 1000 to 3000). */
    private static double septemberEquinox(int year) {
        // Millennia from 2000. Year 2025 gives y = 0.025.
        double y = (year - 2000) / 1000.0;
        return 2451810.21715 + 365242.01767 * y - 0.11575 * y * y + 0.00337 * y * y * y + 0.00078 * y * y * y * y;
    }

    /** Julian day of new moon number k, counted from the one of 2000-01-06. */
    private static double newMoon(long k) {
        // Julian centuries from 2000, at 1236.85 lunations per century.
        double t = k / 1236.85;
        double jde = 2451550.09766 + 29.530588861 * k + 0.00015437 * t * t - 0.000000150 * t * t * t
                + 0.00000000073 * t * t * t * t;
        // Eccentricity factor that scales every term containing m.
        double e = 1 - 0.002516 * t - 0.0000074 * t * t;
        double m = Math.toRadians(2.5534 + 29.10535670 * k - 0.0000014 * t * t - 0.00000011 * t * t * t);
        double mp = Math.toRadians(201.5643 + 385.81693528 * k + 0.0107582 * t * t + 0.00001238 * t * t * t
                - 0.000000058 * t * t * t * t);
        double f = Math.toRadians(160.7108 + 390.67050284 * k - 0.0016118 * t * t - 0.00000227 * t * t * t
                + 0.000000011 * t * t * t * t);
        double omega = Math.toRadians(124.7746 - 1.56375588 * k + 0.0020672 * t * t + 0.00000215 * t * t * t);
        return jde - 0.40720 * Math.sin(mp) + 0.17241 * e * Math.sin(m) + 0.01608 * Math.sin(2 * mp)
                + 0.01039 * Math.sin(2 * f) + 0.00739 * e * Math.sin(mp - m) - 0.00514 * e * Math.sin(mp + m)
                + 0.00208 * e * e * Math.sin(2 * m) - 0.00111 * Math.sin(mp - 2 * f) - 0.00057 * Math.sin(mp + 2 * f)
                + 0.00056 * e * Math.sin(2 * mp + m) - 0.00042 * Math.sin(3 * mp) + 0.00042 * e * Math.sin(m + 2 * f)
                + 0.00038 * e * Math.sin(m - 2 * f) - 0.00024 * e * Math.sin(2 * mp - m) - 0.00017 * Math.sin(omega);
    }
}
