/*
 * Stand-in for the app's banner-ad wrapper. The ad service is not rebuilt: this puts a plain
 * placeholder with the word "Ad" into the given frame, and CloseAds takes it out.
 */
package com.dorbera.astrocompasslite;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GoogleAdMob {
    private final LinearLayout frame;
    private final TextView placeholder;

    public GoogleAdMob(LinearLayout frame, Activity activity) {
        this.frame = frame;
        placeholder = new TextView(activity);
        placeholder.setText("Ad");
        frame.addView(placeholder);
    }

    public void CloseAds() {
        frame.removeView(placeholder);
    }
}
