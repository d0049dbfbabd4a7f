/*
 * Starts one app screen under Robolectric at a chosen place and prints each piece of its visible
 * text, one item per line. The screen class name and the place come from system properties with
 * defaults. The clock is set to the host's real time so the screen shows the present moment.
 */
package com.dorbera.astrocompasslite;

import android.app.Activity;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the host. Run only when named:
 * mvn -q test -Dtest=ScreenLauncher -Dactivity=rahuActivity -Dlatitude=6.93 -Dlongitude=79.86
 * It gives the location service a network fix at that place, starts the screen and prints its text.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {

    @Test
    public void launch() throws Exception {
        // Copies the host's current time into Robolectric's clock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ScreensTest.fix(LocationManager.NETWORK_PROVIDER, Double.parseDouble(System.getProperty("latitude", "6.93")),
                Double.parseDouble(System.getProperty("longitude", "79.86")));
        String name = System.getProperty("activity", "ShowSunriseActivity");
        // The name is resolved in this package and must name an Activity subclass, or asSubclass
        // throws ClassCastException.
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        // setup takes the activity through create, start and resume before the views are read.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // ListView is tested before ViewGroup because it is one; its adapter gives every row, not
        // only the laid-out children.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                System.out.println(oneLine(list.getAdapter().getItem(i)));
        } else if (view instanceof TextView) {
            System.out.println(oneLine(((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            // Other groups are walked depth first; views that are neither text nor groups print
            // nothing.
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i));
        }
    }

    private static String oneLine(Object text) {
        // Collapses newlines and runs of spaces so each item prints on one line.
        return text.toString().replaceAll("\\s+", " ").trim();
    }
}
