/*
 * Builds React Native's setting by hand, calls each module's methods the way JS would, and prints
 * every result rather than asserting it. A ReactApplicationContext resumed with a set-up activity
 * gets its modules from TallavexPackage, keyed by their JS names. Each call gets a PromiseImpl
 * from print, which writes the outcome to stdout and keeps the last resolved value in a field. One
 * later step reads that field to find the file that startRecord made. The asynchronous copy into
 * the camera roll is awaited on a latch before the recorder steps run. WeChat is installed in the
 * fake package manager so that sharing can start its activity.
 */
package com.tallavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.tallavex.JPush.JPushModule;
import com.tallavex.SaveImg.SaveImgModule;
import com.tallavex.SoundRecord.SoundRecordModule;
import com.tallavex.WechatAuth.WechatShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: React Native's part (a context resumed with an activity, the modules of
 * TallavexPackage by their JS names), then each method called as JS would, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    /**
     * The first argument of the most recent resolve. Rejections leave it unchanged, so after a
     * failed startRecord it would still hold an older value.
     */
    private Object last;

    /**
     * Both the resolve and the reject callback count the latch down once, so a caller waiting on
     * it is released by either outcome. a[0] is the single value the module resolves with.
     */
    private Promise print(String call, CountDownLatch done) {
        return new PromiseImpl(a -> { last = a[0]; System.out.println(call + " resolved " + a[0]); done.countDown(); },
                a -> { System.out.println(call + " rejected " + Arrays.toString(a)); done.countDown(); });
    }

    /**
     * Used for calls that settle before they return, so the latch made here is never awaited.
     */
    private Promise print(String call) {
        return print(call, new CountDownLatch(1));
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout, so log lines such as the JAnalytics event
        // appear in order among the printed results.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(app);
        // Gives the modules a current activity. checkPermission requests RECORD_AUDIO through it,
        // as TallavexPackageTest checks on the same kind of activity.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        Map<String, NativeModule> modules = new HashMap<>();
        for (NativeModule module : new TallavexPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        System.out.println("modules " + modules.keySet());

        JPushModule jpush = (JPushModule) modules.get("JPushModule");
        jpush.setAlias("user42", print("setAlias"));
        // JPushInterface.setAlias writes the alias and the call's sequence into this preferences
        // file, so printing it shows what JPush was handed.
        System.out.println("alias kept " + app.getSharedPreferences("jpush_alias", 0).getAll());
        jpush.deleteAlias();
        System.out.println("after deleteAlias " + app.getSharedPreferences("jpush_alias", 0).getAll());
        jpush.openPushSetting();
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so later
        // reads see only newer starts.
        System.out.println("openPushSetting started " + shadowOf(app).getNextStartedActivity());
        // The three reads print "0" before any message, then the stored message, then "", as
        // receiverMessageIsReadOnce expects.
        jpush.getReceiverMessage(print("getReceiverMessage"));
        JPushModule.setMessage("{\"page\":\"news\"}");
        jpush.getReceiverMessage(print("getReceiverMessage"));
        jpush.getReceiverMessage(print("getReceiverMessage"));
        jpush.setJAnalyticsInterface("share", JavaOnlyMap.of("id", 3.0, "from", "home"));

        CountDownLatch copied = new CountDownLatch(1);
        ((SaveImgModule) modules.get("SaveImgModule")).saveToCameraRoll(print("saveToCameraRoll", copied));
        // The copy settles on another thread. After 10 seconds the example goes on without a
        // result, and await's false return is ignored.
        copied.await(10, TimeUnit.SECONDS);

        SoundRecordModule sound = (SoundRecordModule) modules.get("SoundRecordModule");
        sound.checkPermission(print("checkPermission"));
        // Asked a second time after the first request, checkPermission answers "02" rather than
        // "03".
        sound.checkPermission(print("checkPermission"));
        sound.startRecord(print("startRecord"));
        sound.stopRecord();
        // startRecord resolved a map whose "code" is the path of the new recording file.
        // stopRecord takes no promise, so last still holds that map.
        String path = ((ReadableMap) last).getString("code");
        // ShadowMediaPlayer fails to prepare a source it has no info for. MediaInfo(1000, 0) means
        // a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        sound.playAudio(path);
        sound.stopPlay();
        sound.deleteFile(path);
        System.out.println("deleteFile left " + new java.io.File(path).exists());

        // A device with WeChat, signed with the certificate that the WeChat SDK checks.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature((String) ReflectionHelpers.getStaticField(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        shadowOf(app.getPackageManager()).installPackage(wechat);
        ((WechatShare) modules.get("RNWechatManager")).shareWebMessage("https://example.com/a", "Title", "About it", 0);
        // The share starts an activity in WeChat's package, with the message in the intent's
        // extras; the last argument of 0 is passed as the scene.
        Intent sent = shadowOf(app).getNextStartedActivity();
        System.out.println("shareWebMessage started " + sent + " with " + sent.getExtras());
    }
}
