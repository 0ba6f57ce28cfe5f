/*
 * Stand-in for the JPush Android SDK's JCommonService, which no registry serves: the service
 * through which JPush would keep its connection. Here it is a plain Service that binds nothing.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
