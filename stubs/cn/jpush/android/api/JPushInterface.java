/*
 * Stand-in for the JPush Android SDK's JPushInterface, which no registry serves. JPush is a push
 * service that commands devices and is not rebuilt: this keeps the device's alias, with the
 * sequence of the call that set or removed it, in the app's SharedPreferences "jpush_alias".
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static final String PREFERENCES = "jpush_alias";

    public static void setAlias(Context context, int sequence, String alias) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("alias", alias).putInt("sequence", sequence).apply();
    }

    public static void deleteAlias(Context context, int sequence) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .remove("alias").putInt("sequence", sequence).apply();
    }
}
