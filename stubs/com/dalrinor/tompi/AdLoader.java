/*
 * Stand-in for the ad service: no ad is loaded, so the content-ad area stays empty.
 */
package com.dalrinor.tompi;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {

    /**
     * Would fill the area with a content ad; loads none.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would drop the ads loaded so far; there are none.
     */
    public static void reset() {
    }
}
