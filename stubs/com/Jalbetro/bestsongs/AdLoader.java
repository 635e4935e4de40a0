// Stand-in for an ad network, which this project does not rebuild: it loads and shows nothing.
package com.Jalbetro.bestsongs;

import android.content.Context;
import android.widget.LinearLayout;

final class AdLoader {

    static void loadContentAd(Context context, LinearLayout adLayout) {
    }

    static void reload() {
    }
}
