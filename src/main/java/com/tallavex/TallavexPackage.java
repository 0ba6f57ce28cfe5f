/*
 * Registers the JPush, picture-saving, sound-recording and WeChat sharing modules with React
 * Native. Each call builds new instances against the given context, and the package supplies no
 * view managers.
 */
package com.tallavex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.tallavex.JPush.JPushModule;
import com.tallavex.SaveImg.SaveImgModule;
import com.tallavex.SoundRecord.SoundRecordModule;
import com.tallavex.WechatAuth.WechatShare;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hands the app's four native modules to React Native; the app lists it among its packages.
 */
public class TallavexPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // React Native exposes each module to JS under its getName(), and the tests key their
        // lookups by those same names. The order of this list doesn't matter to them.
        return Arrays.<NativeModule>asList(
                new JPushModule(reactContext),
                new SaveImgModule(reactContext),
                new SoundRecordModule(reactContext),
                new WechatShare(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No native views are part of this package, so an empty list keeps React Native from
        // registering any view manager for it.
        return Collections.emptyList();
    }
}
