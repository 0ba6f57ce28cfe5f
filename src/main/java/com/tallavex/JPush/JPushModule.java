/*
 * Exposes JPush and JAnalytics calls to React Native JavaScript: setting and deleting the push
 * alias, opening the system notification settings, reading a pending message and sending count
 * events. The static receiverMessage is shared between instances: other Java code stores a value
 * through setMessage, and getReceiverMessage hands it to JavaScript once and then clears it.
 */
package com.tallavex.JPush;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import cn.jiguang.analytics.android.api.CountEvent;
import cn.jiguang.analytics.android.api.JAnalyticsInterface;
import cn.jpush.android.api.JPushInterface;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;

public class JPushModule extends ReactContextBaseJavaModule {
    private ReactApplicationContext mContext;
    /**
     * Static so setMessage can store a value without a module instance; reads return "0" until
     * setMessage or getReceiverMessage first changes it.
     */
    private static String receiverMessage = "0";

    public JPushModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }
    @ReactMethod
    public void setAlias(String alias, Promise promise) {
        JPushInterface.setAlias(mContext, 1, alias);
        NotificationManagerCompat manager = NotificationManagerCompat.from(mContext);
        // The promise resolves with whether notifications are enabled for the app, not with any
        // outcome of the alias call.
        promise.resolve(manager.areNotificationsEnabled());
    }

    @ReactMethod
    public void openPushSetting() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
            intent.putExtra("android.intent.extra.CHANNEL_ID", mContext.getApplicationInfo().uid);
            intent.putExtra("app_package", mContext.getPackageName());
            intent.putExtra("app_uid", mContext.getApplicationInfo().uid);
            // If starting the notification settings screen throws, the catch opens the app details
            // screen instead.
            mContext.startActivity(intent);
        } catch (Exception e) {
            // Fall back to the app details screen
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" URI naming this app selects its own details page.
            intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    @ReactMethod
    public void deleteAlias() {
        JPushInterface.deleteAlias(mContext, 2);
    }

    public static void setMessage(String message) {
        receiverMessage = message;
    }

    @ReactMethod
    public void getReceiverMessage(Promise promise) {
        // The value is resolved before it is cleared, so the caller gets it and later reads return
        // "" until setMessage runs again.
        promise.resolve(receiverMessage);
        //只允许读取一次
        receiverMessage = "";
    }

    @ReactMethod
    public void setJAnalyticsInterface(String event, ReadableMap eventValue) {
        try {
            HashMap<String, Object> eventObjectData = eventValue.toHashMap();

            CountEvent countEvent = new CountEvent(event);
            for (String keyString: eventObjectData.keySet()) {
                // Each value is turned into a string by concatenation, so a number 3 becomes "3"
                // and a null becomes "null".
                countEvent.addKeyValue(keyString, "" + eventObjectData.get(keyString));
                Log.e("AAAAAA----", keyString);
            }

            JAnalyticsInterface.onEvent(mContext, countEvent);
        } catch (Exception e) {
            Log.e("AAAAAA--2--", e.getMessage());
        }
    }
        
    @Override
    public String getName() {
        // JavaScript finds the module under this name.
        return "JPushModule";
    }
}
