/*
 * Stand-in for the JAnalytics SDK's JAnalyticsInterface, which no registry serves. JAnalytics is an
 * analytics service and is not rebuilt: onEvent logs the event with all its values under the tag
 * "JAnalytics".
 */
package cn.jiguang.analytics.android.api;

import android.content.Context;
import android.util.Log;

public class JAnalyticsInterface {
    public static final String TAG = "JAnalytics";

    public static void onEvent(Context context, CountEvent event) {
        Log.i(TAG, "count event " + event);
    }
}
