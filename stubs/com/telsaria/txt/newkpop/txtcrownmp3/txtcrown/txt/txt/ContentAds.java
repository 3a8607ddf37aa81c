// Stand-in for the ad service's content ads: no ads are served here, so the ad layout stays empty.
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.app.Activity;
import android.widget.LinearLayout;

final class ContentAds {

    private ContentAds() {
    }

    static void load(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
