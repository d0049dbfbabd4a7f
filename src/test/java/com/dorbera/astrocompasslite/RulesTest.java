/*
 * Checks Calculator and the location trackers directly under Robolectric. It covers the Rahu
 * kalaya part for each weekday and by night, planetary hours before sunrise, the sidereal Sun and
 * nakshatra lords around the Sun's entry into sidereal Aries, sunrise and sunset west of
 * Greenwich, and the network-preferring fallback. Each test first sets the default zone and clock
 * with ScreensTest.at, and local builds Times that read in that zone.
 */
package com.dorbera.astrocompasslite;

import static com.dorbera.astrocompasslite.Calculator.HOUR;
import static com.dorbera.astrocompasslite.ScreensTest.COLOMBO_LAT;
import static com.dorbera.astrocompasslite.ScreensTest.COLOMBO_LNG;
import static com.dorbera.astrocompasslite.ScreensTest.assertNear;
import static com.dorbera.astrocompasslite.ScreensTest.at;
import static com.dorbera.astrocompasslite.ScreensTest.clock;
import static com.dorbera.astrocompasslite.ScreensTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * A Time at millis in the default zone that at has set.
     */
    private static Time local(long millis) {
        Time t = new Time();
        t.set(millis);
        return t;
    }

    @Test
    public void rahuKalayaTakesTheWeekdaysEighthOrClassicPart() {
        // Sunday 2024-03-17 to Saturday 2024-03-23, each from 06:00 to 22:00: eighths of 2 hours.
        long sunday = at("Asia/Colombo", "2024-03-17T06:00:00");
        // The same weekday parts as Calculator, Sunday first: Sunday's part 8 runs 14 to 16 hours
        // after from, or 10.5 to 12 hours when classic.
        int[] parts = {8, 2, 7, 5, 6, 4, 3};
        Calculator calc = new Calculator();
        for (int day = 0; day < 7; day++) {
            long from = sunday + day * 24 * HOUR;
            Time start = new Time(), end = new Time();
            calc.getRahuKalayaWithSpecificLimits(local(from), local(from + 16 * HOUR), start, end, COLOMBO_LNG, COLOMBO_LAT, false);
            assertEquals(from + (parts[day] - 1) * 2 * HOUR, start.toMillis(false));
            assertEquals(from + parts[day] * 2 * HOUR, end.toMillis(false));
            calc.getRahuKalayaWithSpecificLimits(local(from), local(from + 16 * HOUR), start, end, COLOMBO_LNG, COLOMBO_LAT, true);
            assertEquals(from + (parts[day] - 1) * 3 * HOUR / 2, start.toMillis(false));
            assertEquals(from + parts[day] * 3 * HOUR / 2, end.toMillis(false));
        }
    }

    @Test
    public void rahuKalayaAfterSunsetFallsInTheNight() {
        // Only the clock and zone matter here; the returned millis is not used.
        at("Asia/Colombo", "2024-03-20T08:00:00");
        Calculator calc = new Calculator();
        Time day = new Time();
        day.setToNow();
        Time sunrise = calc.getSunrise(day, COLOMBO_LNG, COLOMBO_LAT);
        Time sunset = calc.getSunset(day, COLOMBO_LNG, COLOMBO_LAT);
        Time nextSunrise = calc.getSunrise(local(sunset.toMillis(false) + 24 * HOUR), COLOMBO_LNG, COLOMBO_LAT);
        // One eighth of the night, from this sunset to the next date's sunrise.
        long night = sunset.toMillis(false), eighth = (nextSunrise.toMillis(false) - night) / 8;
        Time start = new Time(), end = new Time();
        // An hour after sunset takes the night branch; results are compared as clock text because
        // Time keeps only whole seconds.
        calc.getRahuKalaya(local(night + HOUR), sunrise, start, end, COLOMBO_LNG, COLOMBO_LAT, false);
        // A Wednesday's sunset: the fifth eighth of the night.
        assertEquals(clock(night + 4 * eighth), clock(start.toMillis(false)));
        assertEquals(clock(night + 5 * eighth), clock(end.toMillis(false)));
        // An hour before sunset takes the day branch instead, and gets the fifth eighth counted
        // from sunrise.
        calc.getRahuKalaya(local(night - HOUR), sunrise, start, end, COLOMBO_LNG, COLOMBO_LAT, false);
        assertEquals(sunrise.toMillis(false) + 4 * ((night - sunrise.toMillis(false)) / 8), start.toMillis(false));
    }

    @Test
    public void hourBeforeSunriseBelongsToThePreviousDay() {
        long wednesday3am = at("Asia/Colombo", "2024-03-20T03:00:00");
        // Tuesday's sunrise near 06:17 began with Mars; 20 whole hours on, Jupiter.
        assertEquals(Calculator.HourOwner.JUPITER, Calculator.getHourOwner(local(wednesday3am), COLOMBO_LNG, COLOMBO_LAT));
        // At 07:00, past a sunrise near 06:17, it is hour 0 of Wednesday, whose lord is Mercury.
        assertEquals(Calculator.HourOwner.MERCURY,
                Calculator.getHourOwner(local(wednesday3am + 4 * HOUR), COLOMBO_LNG, COLOMBO_LAT));
    }

    @Test
    public void siderealSunCrossesIntoAriesInMidAprilAndNakshatraLordsFollow() {
        // Lahiri: the Sun enters sidereal Aries on 13 April 2024.
        long before = at("Asia/Colombo", "2024-04-12T00:00:00");
        Calculator calc = new Calculator();
        calc.getPlanetsWithCusps(local(before), COLOMBO_LNG, COLOMBO_LAT);
        // plnt[0] is the Sun; above 357° it lies in nakshatra index 26, and 26 % 9 = 8 is Mercury.
        assertTrue(calc.plnt[0] > 357);
        assertEquals(Calculator.planetId.MERCURY, calc.getNakathOwner(Calculator.planetId.SUN));
        // plnt[8] is Ketu and plnt[7] is Rahu; their difference, folded into [0, 360), is 180.
        assertEquals(180, (calc.plnt[8] - calc.plnt[7] + 360) % 360, 1e-9);
        // Three days on, the Sun has passed 0° into the first nakshatra, whose lord is Ketu.
        calc.getPlanetsWithCusps(local(before + 72 * HOUR), COLOMBO_LNG, COLOMBO_LAT);
        assertTrue(calc.plnt[0] < 3);
        assertEquals(Calculator.planetId.KETU, calc.getNakathOwner(Calculator.planetId.SUN));

        List<Calculator.planetId> lords = new ArrayList<>();
        for (int nakath = 0; nakath < 10; nakath++) {
            // Places the Moon 1° inside each of the first ten nakshatras; the tenth wraps the nine
            // lords back to Ketu.
            calc.plnt[1] = nakath * 360.0 / 27 + 1;
            lords.add(calc.getNakathOwner(Calculator.planetId.MOON));
        }
        assertEquals("[KETU, VENUS, SUN, MOON, MARS, RAHU, JUPITER, SATURN, MERCURY, KETU]", lords.toString());
    }

    @Test
    public void sunriseAndSunsetWestOfGreenwich() {
        // New York at noon, four hours behind UT in June.
        at("America/New_York", "2024-06-21T12:00:00");
        Calculator calc = new Calculator();
        Time day = new Time();
        day.setToNow();
        // Almanac: 05:25 and 20:31; the sunset falls on the next UT day.
        Time sunset = calc.getSunset(day, -74.01, 40.71);
        // getSunEvent keeps the candidate on the local date, the 21st.
        assertEquals(21, sunset.monthDay);
        // assertNear allows 3 minutes either way.
        assertNear("05:25", calc.getSunrise(day, -74.01, 40.71).format("%H:%M:%S"), 3);
        assertNear("20:31", sunset.format("%H:%M:%S"), 3);
    }

    @Test
    public void networkPreferringTrackerFallsBackToGpsUntilANetworkFix() {
        at("Asia/Colombo", "2024-03-20T08:00:00");
        // The GPS fix exists before the tracker starts, so only the last-known fallback can see
        // it.
        fix(LocationManager.GPS_PROVIDER, 7.29, 80.63);
        FallbackLocationTracker tracker = new FallbackLocationTracker(RuntimeEnvironment.getApplication(),
                ProviderLocationTracker.ProviderType.NETWORK);
        List<Location> updates = new ArrayList<>();
        tracker.start((oldLoc, oldTime, newLoc, newTime) -> updates.add(newLoc));
        // The network tracker has nothing yet, so the stale read falls through to GPS, while
        // getLocation stays null with no fix since start.
        assertEquals(7.29, tracker.getPossiblyStaleLocation().getLatitude(), 1e-9);
        assertNull(tracker.getLocation());

        // After a network fix the listener receives it, and the preferred tracker answers both
        // reads with that same object.
        fix(LocationManager.NETWORK_PROVIDER, COLOMBO_LAT, COLOMBO_LNG);
        assertEquals(COLOMBO_LAT, updates.get(updates.size() - 1).getLatitude(), 1e-9);
        assertSame(updates.get(updates.size() - 1), tracker.getLocation());
        assertEquals(COLOMBO_LAT, tracker.getPossiblyStaleLocation().getLatitude(), 1e-9);
    }
}
