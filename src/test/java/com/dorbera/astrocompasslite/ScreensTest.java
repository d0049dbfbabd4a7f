/*
 * Starts the app's screens under Robolectric and checks their text against Calculator and almanac
 * times. It covers sunrise with and without a fix and for a picked date, Rahu kalaya for today and
 * for a picked date, the planetary hour list, and the compass angles for now and for a chosen
 * moment. Static helpers shared with RulesTest and ScreenLauncher set the zone and clock, feed
 * location fixes, drive picker dialogs and read times out of text. Each test calls at before
 * anything reads the time, then usually fix, then starts the screen.
 */
package com.dorbera.astrocompasslite;

import static com.dorbera.astrocompasslite.Calculator.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Each screen, started as the app starts it, with the clock, zone and a network fix set here. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * fix takes latitude first, while Calculator's methods take longitude first.
     */
    static final double COLOMBO_LAT = 6.93, COLOMBO_LNG = 79.86;

    /** Sets the default zone and Robolectric's clock to a local moment there, and returns it. */
    static long at(String zone, String localMoment) {
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        // The local moment is read in the named zone, not the previous default, so the result does
        // not depend on test order.
        long millis = LocalDateTime.parse(localMoment).atZone(ZoneId.of(zone)).toInstant().toEpochMilli();
        SystemClock.setCurrentTimeMillis(millis);
        return millis;
    }

    static void fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Simulating delivers the fix to registered listeners and also makes it the provider's
        // last known location, so a screen started later still finds it.
        locationService().simulateLocation(location);
        // Running the main looper lets queued listener callbacks finish before the test reads
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String clock(long millis) {
        // Formatted in the default zone that at set.
        return new SimpleDateFormat("HH:mm:ss").format(new Date(millis));
    }

    static List<String> clocks(CharSequence text) {
        List<String> found = new ArrayList<>();
        // Every HH:mm:ss in the text, in order; the tests take the first one.
        Matcher m = Pattern.compile("\\d\\d:\\d\\d:\\d\\d").matcher(text);
        while (m.find())
            found.add(m.group());
        return found;
    }

    /**
     * Compares hour and minute only, ignoring seconds: 07:02:59 is 2 minutes from 07:00.
     * Differences do not wrap around midnight.
     */
    static void assertNear(String expectedHhMm, String actualHhMmSs, int minutes) {
        int expected = Integer.parseInt(expectedHhMm.substring(0, 2)) * 60 + Integer.parseInt(expectedHhMm.substring(3, 5));
        int actual = Integer.parseInt(actualHhMmSs.substring(0, 2)) * 60 + Integer.parseInt(actualHhMmSs.substring(3, 5));
        assertTrue(actualHhMmSs + " is not near " + expectedHhMm, Math.abs(actual - expected) <= minutes);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sets the latest dialog, a date or time picker, and presses its positive button. */
    static void pick(int... values) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dates use Android's 0-based month, so (2024, 11, 21) is the 21st of December; times take
        // hour and minute.
        if (dialog instanceof DatePickerDialog)
            ((DatePickerDialog) dialog).updateDate(values[0], values[1], values[2]);
        else
            ((TimePickerDialog) dialog).updateTime(values[0], values[1]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the screen's date or time callback run before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowLocationManager locationService() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    static List<String> rows(Activity activity) {
        // Reads every adapter row as text, including rows not on screen.
        ListView list = activity.findViewById(R.id.android_hourlist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    @Test(timeout = 60000)
    public void sunriseScreenShowsTodayAndAPickedDate() {
        // Sydney, ten hours ahead of UT in June.
        at("Australia/Sydney", "2024-06-21T10:00:00");
        // With no fix yet, the screen opens at once and says so; the providers run until a fix.
        Activity activity = Robolectric.setupActivity(ShowSunriseActivity.class);
        assertEquals("No location available", text(activity, R.id.field1));
        // Both providers of the fallback pair are registered while the screen waits.
        assertEquals(2, locationService().getLocationUpdateListeners().size());
        fix(LocationManager.NETWORK_PROVIDER, -33.87, 151.21);
        // After the fix the screen has stopped listening.
        assertEquals(0, locationService().getLocationUpdateListeners().size());

        // A new screen finds the fix already known and ends with no listener registered.
        activity = Robolectric.setupActivity(ShowSunriseActivity.class);
        assertEquals(0, locationService().getLocationUpdateListeners().size());
        // Almanac: 07:00 and 16:54 on the winter solstice; sunrise falls on the UT day before.
        assertTrue(text(activity, R.id.field1).startsWith("Sunrise 2024-06-21 "));
        assertNear("07:00", clocks(text(activity, R.id.field1)).get(0), 3);
        assertNear("16:54", clocks(text(activity, R.id.field2)).get(0), 3);

        activity.findViewById(R.id.date_picker_button).performClick();
        // Month 11 is December.
        pick(2024, 11, 21);
        assertEquals("2024-12-21", text(activity, R.id.date_picker_button));
        assertTrue(text(activity, R.id.field1).startsWith("Sunrise 2024-12-21 "));
        // December is summer in Sydney, with daylight time, hence the early sunrise and late
        // sunset.
        assertNear("05:41", clocks(text(activity, R.id.field1)).get(0), 3);
        assertNear("20:05", clocks(text(activity, R.id.field2)).get(0), 3);
    }

    @Test
    public void rahuScreenShowsTheWeekdaysPartThenAPickedDatesPart() {
        at("Asia/Colombo", "2024-03-20T08:00:00");
        // The fix comes before the screen starts, so the screen has a location at once.
        fix(LocationManager.NETWORK_PROVIDER, COLOMBO_LAT, COLOMBO_LNG);
        Activity activity = Robolectric.setupActivity(rahuActivity.class);
        Calculator calc = new Calculator();
        Time day = new Time();
        day.setToNow();
        long rise = calc.getSunrise(day, COLOMBO_LNG, COLOMBO_LAT).toMillis(false);
        // The expected eighth comes from the same sunrise and sunset that the screen uses.
        long eighth = (calc.getSunset(day, COLOMBO_LNG, COLOMBO_LAT).toMillis(false) - rise) / 8;
        // Wednesday: the fifth part.
        assertEquals("Wednesday", text(activity, R.id.dayOfWeekDisplay));
        assertEquals("Rahu kalaya is between " + clock(rise + 4 * eighth) + " and " + clock(rise + 5 * eighth) + " and",
                text(activity, R.id.rahuDisplay));
        // Classic part 5 of 90 minutes runs 6 to 7.5 hours after sunrise.
        assertEquals("Classic Rahu kalaya is between " + clock(rise + 6 * HOUR) + " and " + clock(rise + 15 * HOUR / 2) + " and",
                text(activity, R.id.rahuClassicDisplay));
        assertTrue(text(activity, R.id.rahuNextDisplay).startsWith("in the evening Rahu kalaya is between "));

        activity.findViewById(R.id.date_picker_button_for_rahu).performClick();
        // Month 2 is March, and the 23rd is a Saturday.
        pick(2024, 2, 23);
        // Noon on the picked date, with the same 0-based month as the picker.
        day.set(0, 0, 12, 23, 2, 2024);
        rise = calc.getSunrise(day, COLOMBO_LNG, COLOMBO_LAT).toMillis(false);
        eighth = (calc.getSunset(day, COLOMBO_LNG, COLOMBO_LAT).toMillis(false) - rise) / 8;
        // Saturday: the third part.
        assertEquals("Saturday", text(activity, R.id.dayOfWeekDisplay));
        assertEquals("Rahu kalaya is between " + clock(rise + 2 * eighth) + " and " + clock(rise + 3 * eighth) + " and",
                text(activity, R.id.rahuDisplay));
    }

    @Test
    public void hourListFollowsTheOwnerOrderFromSunrise() {
        at("Asia/Colombo", "2024-03-20T08:00:00");
        fix(LocationManager.NETWORK_PROVIDER, COLOMBO_LAT, COLOMBO_LNG);
        // The screen starts at 08:00 on Wednesday, after a sunrise near 06:17.
        List<String> rows = rows(Robolectric.setupActivity(timeanalysis.class));
        assertTrue(rows.get(0), rows.get(0).startsWith("Sunrise on Wednesday 2024/3/20 at 06:"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Wednesday 2024/3/20 06:"));

        List<String> owners = new ArrayList<>();
        String inProgress = null;
        for (String row : rows) {
            // Captures the owner name after a row's time, in rows that begin with a weekday name.
            Matcher m = Pattern.compile("^\\w+day .*\\d\\d:\\d\\d:\\d\\d (\\w+)").matcher(row);
            if (m.find())
                owners.add(m.group(1));
            // The in-progress row is expected to match the pattern as well.
            if (row.contains("(In Progress)"))
                inProgress = m.group(1);
        }
        // Wednesday's sequence: Mercury at sunrise, then on through HOUR_ORDER, wrapping from Moon
        // to Saturn.
        assertEquals(List.of("Mercury", "Moon", "Saturn", "Jupiter", "Mars", "Sun", "Venus", "Mercury"),
                owners.subList(0, 8));
        // 08:00 is in the second hour after a sunrise near 06:17.
        assertEquals("Moon", inProgress);
        assertTrue(owners.size() >= 46);
        // Wednesday's fifth eighth begins about half a day after a 06:1x sunrise, and the classic
        // part ends 7.5 hours after it.
        assertTrue(rows.stream().anyMatch(r -> r.startsWith("Rahu kalaya begins at 12:")));
        assertTrue(rows.stream().anyMatch(r -> r.startsWith("Classic Rahu kalaya ends at 13:")));

        // Before sunrise the hours still belong to the day before, from its sunrise.
        at("Asia/Colombo", "2024-03-21T03:00:00");
        // 03:00 on Thursday is before Thursday's sunrise, so the list starts from Wednesday's
        // sunrise.
        rows = rows(Robolectric.setupActivity(timeanalysis.class));
        assertTrue(rows.get(0), rows.get(0).startsWith("Sunrise on Wednesday 2024/3/20 at 06:"));
        // The current hour began at 02:1x, counted in whole hours from Wednesday's sunrise.
        assertTrue(rows.stream().anyMatch(r -> r.startsWith("Thursday 02:") && r.contains("(In Progress)")));
    }

    @Test
    public void compassNowFollowsTheClockOnResume() {
        long now = at("Asia/Colombo", "2024-03-20T08:00:00");
        fix(LocationManager.NETWORK_PROVIDER, COLOMBO_LAT, COLOMBO_LNG);
        // The controller is kept so the test can pause and resume the same screen.
        ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class).setup();
        CompassActivity compass = controller.get();
        Time sunrise = new Calculator().getSunrise(compass.d, COLOMBO_LNG, COLOMBO_LAT);
        // Due east at sunrise, plus 15° for each hour since then.
        assertEquals(90 + 15 * (now - sunrise.toMillis(false)) / (double) HOUR, compass.deathAngle, 0.01);

        // With the clock an hour later, resuming must turn the angle by 15°.
        SystemClock.setCurrentTimeMillis(now + HOUR);
        float before = compass.deathAngle;
        controller.pause().resume();
        assertEquals(before + 15, compass.deathAngle, 0.01);
    }

    @Test
    public void compassShowsAMomentChosenInTheSelector() {
        long now = at("Asia/Colombo", "2024-03-20T08:00:00");
        fix(LocationManager.NETWORK_PROVIDER, COLOMBO_LAT, COLOMBO_LNG);
        Activity selector = Robolectric.setupActivity(CompassDateSelector.class);
        // Picks a date, then a time, in the selector's dialogs.
        selector.findViewById(R.id.compassDate).performClick();
        pick(2024, 2, 25);
        selector.findViewById(R.id.compassTime).performClick();
        pick(19, 30);
        assertEquals("2024-03-25", text(selector, R.id.compassDate));
        assertEquals("19:30:00", text(selector, R.id.compassTime));
        selector.findViewById(R.id.compassTimeGo).performClick();
        // The Go button starts the compass with the chosen moment, as text in the DateTime extra.
        Intent intent = shadowOf(selector).getNextStartedActivity();
        assertTrue(intent.getStringExtra("DateTime").startsWith("2024-03-25T19:30:00"));

        ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class, intent).setup();
        CompassActivity compass = controller.get();
        long moment = LocalDateTime.parse("2024-03-25T19:30:00").atZone(ZoneId.of("Asia/Colombo")).toInstant().toEpochMilli();
        Time day = new Time();
        day.set(moment);
        long rise = new Calculator().getSunrise(day, COLOMBO_LNG, COLOMBO_LAT).toMillis(false);
        // The angle is taken at the chosen moment, not at the clock's time.
        assertEquals((90 + 15 * (moment - rise) / (double) HOUR) % 360, compass.deathAngle, 0.01);
        // The full moon of that day has just risen in the east.
        assertEquals(90, compass.moonAngle, 15);

        // With a chosen moment, resuming after the clock moves on must leave both angles exactly
        // the same.
        SystemClock.setCurrentTimeMillis(now + 2 * HOUR);
        float death = compass.deathAngle, moon = compass.moonAngle;
        controller.pause().resume();
        assertEquals(death, compass.deathAngle, 0);
        assertEquals(moon, compass.moonAngle, 0);
    }
}
