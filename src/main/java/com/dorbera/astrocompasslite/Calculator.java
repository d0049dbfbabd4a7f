/*
 * Turns a moment and a place into sidereal planet longitudes, whole-sign houses, nakshatra lords,
 * sunrise and sunset times, the current planetary hour, compass angles for the moon and the death
 * direction, and the Rahu kalaya span. getPlanetsWithCusps fills the shared plnt and lagna fields,
 * which GetHousesParasara and getNakathOwner then read, so it must run first on the same instance.
 * Sunrise and sunset come from getSunEvent, and getHourOwner and getRahuKalaya build on it, each
 * dividing the time from a sunrise or sunset into fixed parts. All times pass through Julian days
 * counted from the Unix epoch.
 */
package com.dorbera.astrocompasslite;

import android.text.format.Time;

import net.sourceforge.novaforjava.SiderealTime;
import net.sourceforge.novaforjava.Transform;
import net.sourceforge.novaforjava.api.LnEquPosn;
import net.sourceforge.novaforjava.api.LnHrzPosn;
import net.sourceforge.novaforjava.api.LnLnlatPosn;
import net.sourceforge.novaforjava.api.LnRstTime;
import net.sourceforge.novaforjava.solarsystem.Jupiter;
import net.sourceforge.novaforjava.solarsystem.Lunar;
import net.sourceforge.novaforjava.solarsystem.Mars;
import net.sourceforge.novaforjava.solarsystem.Mercury;
import net.sourceforge.novaforjava.solarsystem.Saturn;
import net.sourceforge.novaforjava.solarsystem.Solar;
import net.sourceforge.novaforjava.solarsystem.Venus;

import java.util.Arrays;

/**
 * Sun, moon and planet positions, hour owners and Rahu kalaya for a place and a moment. Times it
 * returns are in the default time zone.
 */
public class Calculator {

    public enum planetId { SUN, MOON, MARS, MERCURY, JUPITER, VENUS, SATURN, RAHU, KETU }

    /**
     * Declared in weekday order from Sunday, so an Android weekDay (0 = Sunday) indexes values()
     * to give that day's lord, and its ordinals match the first seven planetId ordinals.
     */
    public enum HourOwner {
        SUN, MOON, MARS, MERCURY, JUPITER, VENUS, SATURN;

        public planetId getPlanetId(HourOwner owner) {
            // Works only because the first seven planetId constants share these ordinals.
            return planetId.values()[owner.ordinal()];
        }

        @Override
        public String toString() {
            // SATURN prints as Saturn.
            return name().charAt(0) + name().substring(1).toLowerCase();
        }
    }

    static final long HOUR = 60L * 60L * 1000L;
    static final long DAY = 24L * HOUR;
    // Rahu kalaya's part (1 to 8) of a span, by weekDay from Sunday.
    private static final int[] RAHU_PART = {8, 2, 7, 5, 6, 4, 3};
    // The classic parts are fixed at 90 minutes each.
    private static final long CLASSIC_PART = 90L * 60L * 1000L;
    // Hours follow each other in this order, from the weekday's lord at sunrise.
    private static final HourOwner[] HOUR_ORDER = {HourOwner.SATURN, HourOwner.JUPITER, HourOwner.MARS,
            HourOwner.SUN, HourOwner.VENUS, HourOwner.MERCURY, HourOwner.MOON};
    // Lords of the 27 nakshatras of 13°20', repeating from 0°.
    private static final planetId[] NAKATH_LORDS = {planetId.KETU, planetId.VENUS, planetId.SUN,
            planetId.MOON, planetId.MARS, planetId.RAHU, planetId.JUPITER, planetId.SATURN, planetId.MERCURY};
    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday",
            "Friday", "Saturday"};

    /** Sidereal (Lahiri) ecliptic longitudes in degrees, by planetId ordinal. */
    double[] plnt = new double[planetId.values().length];
    /** Sidereal longitude of the ascendant. */
    double lagna;
    /** Whole-sign house of each planet, 1 to 12, by planetId ordinal. */
    int[] houses = new int[planetId.values().length];

    static double julianDay(Time t) {
        // 2440587.5 is the Julian day at the Unix epoch, so epoch milliseconds divided by a day's
        // 86,400,000 ms shift onto the Julian scale.
        return t.toMillis(false) / 86400000.0 + 2440587.5;
    }

    static Time fromJulianDay(double jd) {
        Time t = new Time();
        // Inverse of julianDay; the cast truncates toward zero, and Time keeps only whole seconds.
        t.set((long) ((jd - 2440587.5) * 86400000.0));
        return t;
    }

    static double normalize(double degrees) {
        // Java's % keeps the dividend's sign, hence the add-and-repeat: -30 gives -30 + 360 = 330,
        // then 330 % 360 = 330; 725 gives 5.
        return ((degrees % 360.0) + 360.0) % 360.0;
    }

    static LnLnlatPosn observer(double longitude, double latitude) {
        LnLnlatPosn observer = new LnLnlatPosn();
        observer.lng = longitude;
        observer.lat = latitude;
        return observer;
    }

    /**
     * Fills plnt with sidereal longitudes and lagna with the sidereal ascendant for t; longitude
     * and latitude affect only the ascendant.
     */
    public void getPlanetsWithCusps(Time t, double longitude, double latitude) {
        double jd = julianDay(t);
        // The ayanamsa grows linearly from 23.853° at JD 2451545.0 by 50.29 arcseconds per Julian
        // year; at JD 2460400 that is 23.853 + 24.24 × 0.01397 ≈ 24.19°.
        double ayanamsa = 23.853 + 50.29 / 3600.0 * (jd - 2451545.0) / 365.25;
        LnLnlatPosn ecl = new LnLnlatPosn();
        Solar.ln_get_solar_ecl_coords(jd, ecl);
        plnt[planetId.SUN.ordinal()] = ecl.lng;
        Lunar.ln_get_lunar_ecl_coords(jd, ecl, 0);
        plnt[planetId.MOON.ordinal()] = ecl.lng;
        // The five planets come back as right ascension and declination and are turned into
        // ecliptic longitude for the same jd.
        LnEquPosn equ = new LnEquPosn();
        Mars.ln_get_mars_equ_coords(jd, equ);
        plnt[planetId.MARS.ordinal()] = eclipticLongitude(equ, jd);
        Mercury.ln_get_mercury_equ_coords(jd, equ);
        plnt[planetId.MERCURY.ordinal()] = eclipticLongitude(equ, jd);
        Jupiter.ln_get_jupiter_equ_coords(jd, equ);
        plnt[planetId.JUPITER.ordinal()] = eclipticLongitude(equ, jd);
        Venus.ln_get_venus_equ_coords(jd, equ);
        plnt[planetId.VENUS.ordinal()] = eclipticLongitude(equ, jd);
        Saturn.ln_get_saturn_equ_coords(jd, equ);
        plnt[planetId.SATURN.ordinal()] = eclipticLongitude(equ, jd);
        // Ketu is kept opposite Rahu; Rahu at 200° gives 380°, which the loop below folds back
        // into range after the shift.
        plnt[planetId.RAHU.ordinal()] = Lunar.ln_get_lunar_long_asc_node(jd);
        plnt[planetId.KETU.ordinal()] = plnt[planetId.RAHU.ordinal()] + 180.0;
        // Subtracting the ayanamsa turns tropical longitudes into sidereal ones, and normalize
        // leaves every entry, Ketu included, in [0, 360).
        for (int i = 0; i < plnt.length; i++) {
            plnt[i] = normalize(plnt[i] - ayanamsa);
        }

        // The ascendant from the local sidereal time and the latitude.
        double ramc = Math.toRadians(SiderealTime.ln_get_mean_sidereal_time(jd) * 15.0 + longitude);
        // Mean obliquity in degrees, decreasing linearly from 23.4393 at JD 2451545.0.
        double obliquity = Math.toRadians(23.4393 - 3.563e-7 * (jd - 2451545.0));
        // Mean sidereal time is in hours, so ×15 gives degrees and adding the longitude gives the
        // local value; atan2 of these terms gives the ecliptic degree rising in the east.
        double ascendant = Math.toDegrees(Math.atan2(Math.cos(ramc),
                -(Math.sin(ramc) * Math.cos(obliquity) + Math.tan(Math.toRadians(latitude)) * Math.sin(obliquity))));
        lagna = normalize(ascendant - ayanamsa);
    }

    private static double eclipticLongitude(LnEquPosn equ, double jd) {
        LnLnlatPosn ecl = new LnLnlatPosn();
        Transform.ln_get_ecl_from_equ(equ, jd, ecl);
        return ecl.lng;
    }

    /**
     * Whole-sign houses counted from the ascendant's sign: with lagna 100° (sign 3), a planet at
     * 50° (sign 1) lands in (1 − 3 + 12) % 12 + 1 = house 11. Reads plnt and lagna, so
     * getPlanetsWithCusps must run first.
     */
    public void GetHousesParasara() {
        int lagnaSign = (int) (lagna / 30.0);
        for (int i = 0; i < plnt.length; i++) {
            houses[i] = ((int) (plnt[i] / 30.0) - lagnaSign + 12) % 12 + 1;
        }
    }

    public planetId getNakathOwner(planetId id) {
        // Each nakshatra spans 360/27 = 13.333°, and the nine lords repeat three times around the
        // circle: 357° gives index 26, and 26 % 9 = 8 is MERCURY; 1° gives KETU.
        return NAKATH_LORDS[(int) (plnt[id.ordinal()] / (360.0 / 27.0)) % NAKATH_LORDS.length];
    }

    /**
     * Hours are whole 60-minute steps from the last sunrise, not fractions of the day or night.
     */
    public static HourOwner getHourOwner(Time t, double longitude, double latitude) {
        Calculator calc = new Calculator();
        Time sunrise = calc.getSunrise(t, longitude, latitude);
        // Before today's sunrise the moment still belongs to yesterday's planetary day, so
        // yesterday's sunrise is the start.
        if (t.before(sunrise)) {
            Time dayBefore = new Time(t);
            dayBefore.set(t.toMillis(false) - DAY);
            sunrise = calc.getSunrise(dayBefore, longitude, latitude);
        }
        // Integer division floors, so 1 h 59 min after sunrise is hour 1.
        long hours = (t.toMillis(false) - sunrise.toMillis(false)) / HOUR;
        // The sunrise's weekday picks its lord (weekDay 0 = Sunday indexes SUN), which is found in
        // HOUR_ORDER; each later hour moves one step on, wrapping after seven. Wednesday: Mercury
        // at index 5, then hour 1 is Moon and hour 2 is Saturn.
        int first = Arrays.asList(HOUR_ORDER).indexOf(HourOwner.values()[sunrise.weekDay]);
        return HOUR_ORDER[(int) ((first + hours) % HOUR_ORDER.length)];
    }

    public Time getSunrise(Time day, double longitude, double latitude) {
        return getSunEvent(day, longitude, latitude, true);
    }

    public Time getSunset(Time day, double longitude, double latitude) {
        return getSunEvent(day, longitude, latitude, false);
    }

    /**
     * Which rise or set libnova returns depends on the Julian day passed in, so the days around the
     * local date's midnight are tried and the event that falls on day's date is taken.
     */
    private Time getSunEvent(Time day, double longitude, double latitude, boolean rise) {
        // A copy is moved to 00:00 of the same local date; normalize(true) recomputes its fields,
        // so yearDay below matches that date.
        Time midnight = new Time(day);
        midnight.set(0, 0, 0, day.monthDay, day.month, day.year);
        midnight.normalize(true);
        double jd = julianDay(midnight);
        LnLnlatPosn observer = observer(longitude, latitude);
        Time event = null;
        for (int i = -1; i <= 1; i++) {
            LnRstTime rst = new LnRstTime();
            Solar.ln_get_solar_rst(jd + i, observer, rst);
            Time candidate = fromJulianDay(rise ? rst.rise : rst.set);
            // The first candidate whose year and yearDay match the local date wins.
            if (candidate.year == midnight.year && candidate.yearDay == midnight.yearDay) {
                return candidate;
            }
            // The answer for the midnight's own Julian day is kept as the result when no candidate
            // lands on the date.
            if (i == 0) {
                event = candidate;
            }
        }
        return event;
    }

    public float getMoonDirection(Time t, double longitude, double latitude) {
        double jd = julianDay(t);
        LnEquPosn equ = new LnEquPosn();
        Lunar.ln_get_lunar_equ_coords(jd, equ);
        LnHrzPosn hrz = new LnHrzPosn();
        // Horizontal coordinates for the observer at jd; after the shift below, north reads 0 and
        // east 90.
        Transform.ln_get_hrz_from_equ(equ, observer(longitude, latitude), jd, hrz);
        // libnova counts azimuth from the south.
        return (float) normalize(hrz.az + 180.0);
    }

    /** Due east at sunrise, turning clockwise 15° an hour. */
    public float getDeathAngle(Time t, Time sunrise) {
        // Fractional hours since sunrise: two and a half hours later gives 90 + 37.5 = 127.5°. A
        // moment before sunrise gives a negative count, which normalize folds back.
        double hours = (t.toMillis(false) - sunrise.toMillis(false)) / (double) HOUR;
        return (float) normalize(90.0 + 15.0 * hours);
    }

    /**
     * Splits from..to into eight equal parts, or takes 90-minute parts when classic, and writes
     * the weekday's part into start and end; the weekday is from's. Wednesday uses part 5, so
     * start = from + 4 × part and end = from + 5 × part.
     */
    public void getRahuKalayaWithSpecificLimits(Time from, Time to, Time start, Time end, double longitude,
            double latitude, boolean classic) {
        long begin = from.toMillis(false);
        // Classic parts ignore to, so a classic span can end after it.
        long part = classic ? CLASSIC_PART : (to.toMillis(false) - begin) / 8;
        int index = RAHU_PART[from.weekDay] - 1;
        start.set(begin + index * part);
        end.set(begin + (index + 1) * part);
    }

    public void getRahuKalaya(Time t, Time sunrise, Time start, Time end, double longitude, double latitude,
            boolean classic) {
        // The sunset taken is on sunrise's date; t decides between that day span and the night
        // that follows it.
        Time sunset = getSunset(sunrise, longitude, latitude);
        if (t.before(sunset)) {
            getRahuKalayaWithSpecificLimits(sunrise, sunset, start, end, longitude, latitude, classic);
        } else {
            // A day after sunset lands on the next date, whose sunrise closes the night; the night
            // part uses sunset's weekday.
            Time nextDay = new Time(sunset);
            nextDay.set(sunset.toMillis(false) + DAY);
            getRahuKalayaWithSpecificLimits(sunset, getSunrise(nextDay, longitude, latitude), start, end,
                    longitude, latitude, classic);
        }
    }

    public static String getDayOfWeek(int weekDay) {
        // weekDay must be 0 (Sunday) to 6.
        return DAYS[weekDay];
    }

    /** Puts from's year, month and day into to, keeping to's clock time. */
    public static void copyDate(Time from, Time to) {
        // normalize(true) recomputes weekDay and yearDay after the date change.
        to.set(to.second, to.minute, to.hour, from.monthDay, from.month, from.year);
        to.normalize(true);
    }
}
