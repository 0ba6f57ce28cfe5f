/*
 * Checks each native module's behaviour under Robolectric. setUp builds a fresh context, resumes
 * it with an activity and collects the package's modules by JS name, as React Native would. Each
 * call gets its own promise from promise(), which records the resolved value or a rejection in
 * fields that the test reads right after the call. The asynchronous picture copy is awaited on the
 * latch. Failure paths are brought about through Android state: a resolvable intent, a file where
 * a folder should be, and a recorder shadow that throws. Private fields of SoundRecordModule are
 * read by reflection.
 */
package com.tallavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.tallavex.JPush.JPushModule;
import com.tallavex.JPush.PushService;
import com.tallavex.SaveImg.SaveImgModule;
import com.tallavex.SoundRecord.SoundRecordModule;
import com.tallavex.WechatAuth.WechatShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric gives each test a new Application, so preferences, files under external storage and
 * started activities don't carry over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class TallavexPackageTest {
    private Application app;
    private Activity activity;
    private final Map<String, NativeModule> modules = new HashMap<>();
    /**
     * The first argument of the latest resolve. The tests that call several methods read it right
     * after each call, so it only needs to hold the newest answer.
     */
    private Object answer;
    /**
     * Set by any rejection and never cleared, so one rejected call marks the rest of the test as
     * rejected.
     */
    private boolean rejected;
    /**
     * Replaced by each promise() call, so a test awaits only its latest call.
     */
    private CountDownLatch settled;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        for (NativeModule module : new TallavexPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
    }

    /**
     * Returns a promise whose outcome lands in answer, rejected and settled, for use with any
     * module method that takes a Promise.
     */
    private PromiseImpl promise() {
        settled = new CountDownLatch(1);
        // PromiseImpl's reject builds a native map, which needs React Native's JNI library.
        return new PromiseImpl(args -> { answer = args[0]; settled.countDown(); }, null) {
            @Override
            public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
                rejected = true;
                settled.countDown();
            }
        };
    }

    @Test
    public void packageHandsTheFourModulesToReactNative() {
        // The map is keyed by getName(), so two modules sharing a name would leave fewer than four
        // entries.
        assertEquals(4, modules.size());
        assertTrue(modules.get("JPushModule") instanceof JPushModule);
        assertTrue(modules.get("SaveImgModule") instanceof SaveImgModule);
        assertTrue(modules.get("SoundRecordModule") instanceof SoundRecordModule);
        assertTrue(modules.get("RNWechatManager") instanceof WechatShare);
    }

    @Test
    public void setAliasHandsItToJPushAndDeleteAliasRemovesIt() {
        JPushModule jpush = (JPushModule) modules.get("JPushModule");
        // JPushInterface writes the alias and sequence into these preferences.
        SharedPreferences alias = app.getSharedPreferences("jpush_alias", 0);
        jpush.setAlias("user42", promise());
        assertEquals(Boolean.TRUE, answer);
        assertEquals("user42", alias.getString("alias", null));
        // The module is expected to number its JPush calls from 1, so deleteAlias below carries
        // sequence 2.
        assertEquals(1, alias.getInt("sequence", 0));
        jpush.deleteAlias();
        assertNull(alias.getString("alias", null));
        assertEquals(2, alias.getInt("sequence", 0));
    }

    @Test
    public void openPushSettingStartsTheNotificationSettings() {
        ((JPushModule) modules.get("JPushModule")).openPushSetting();
        // Robolectric records any started intent while activity checks are off, so the first call
        // takes the notification-settings intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // With checks on, only resolvable intents start. Just the app-details intent is made
        // resolvable, so the module must fall back to it.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.getPackageName(), null));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
        ((JPushModule) modules.get("JPushModule")).openPushSetting();
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(details.getAction(), intent.getAction());
        // The fallback carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void receiverMessageIsReadOnce() {
        JPushModule jpush = (JPushModule) modules.get("JPushModule");
        jpush.getReceiverMessage(promise());
        // With nothing received yet, the answer is "0". After setMessage the stored text comes
        // back once, and a third read gets "".
        assertEquals("0", answer);
        JPushModule.setMessage("{\"page\":\"news\"}");
        jpush.getReceiverMessage(promise());
        assertEquals("{\"page\":\"news\"}", answer);
        jpush.getReceiverMessage(promise());
        assertEquals("", answer);
    }

    @Test
    public void analyticsEventCarriesEveryKeyAsString() {
        // CountEvent takes string values only, and its toString prints the event name followed by
        // its map. So the double 3.0 must reach the log as "id=3.0".
        ReadableMap values = JavaOnlyMap.of("id", 3.0, "from", "home");
        ((JPushModule) modules.get("JPushModule")).setJAnalyticsInterface("share", values);
        String logged = ShadowLog.getLogsForTag("JAnalytics").get(0).msg;
        assertTrue(logged, logged.contains("share"));
        assertTrue(logged, logged.contains("id=3.0"));
        assertTrue(logged, logged.contains("from=home"));
    }

    @Test
    public void pushServiceIsDeclaredAndStarts() throws Exception {
        // getServiceInfo throws NameNotFoundException when the merged manifest doesn't declare
        // PushService. onBind returning null shows the service binds nothing.
        assertNotNull(app.getPackageManager().getServiceInfo(new ComponentName(app, PushService.class), 0));
        assertNull(Robolectric.buildService(PushService.class).create().get().onBind(new Intent()));
    }

    /**
     * Expects exactly three assets under "pic", each copied under its own name into folder, with
     * one media-scanner path per picture. It returns the copies.
     */
    private File[] saveToCameraRoll(String folder) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        ((SaveImgModule) modules.get("SaveImgModule")).saveToCameraRoll(promise());
        assertTrue(settled.await(10, TimeUnit.SECONDS));
        assertFalse(rejected);
        String[] pictures = app.getAssets().list("pic");
        assertEquals(3, pictures.length);
        File[] copies = new File[pictures.length];
        for (int i = 0; i < pictures.length; i++) {
            copies[i] = new File(dir, pictures[i]);
            assertTrue(copies[i].getPath(), copies[i].isFile());
        }
        assertEquals(pictures.length, ShadowMediaScannerConnection.getSavedPaths().size());
        return copies;
    }

    @Test
    public void saveToCameraRollCopiesThePicturesIntoDcimAndKeepsExistingOnes() throws Exception {
        // A file already in DCIM under an asset's name is not overwritten. Its three bytes must
        // survive while the other copies match their assets.
        File kept = new File(Environment.getExternalStorageDirectory(), "DCIM/pic_red.png");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[] {1, 2, 3});
        for (File copy : saveToCameraRoll("DCIM")) {
            if (!copy.equals(kept)) {
                assertArrayEquals(Files.readAllBytes(copy.toPath()),
                        app.getAssets().open("pic/" + copy.getName()).readAllBytes());
            }
        }
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void saveToCameraRollUsesDcimCameraOnXiaomi() throws Exception {
        // Build.BRAND "Xiaomi" moves the target folder from DCIM to DCIM/Camera.
        ShadowBuild.setBrand("Xiaomi");
        saveToCameraRoll("DCIM/Camera");
    }

    @Test
    public void saveToCameraRollRejectsWhenTheCopyFails() throws Exception {
        // A plain file named DCIM keeps the folder from being made, so the copy fails and the
        // promise must reject.
        new File(Environment.getExternalStorageDirectory(), "DCIM").createNewFile();
        ((SaveImgModule) modules.get("SaveImgModule")).saveToCameraRoll(promise());
        assertTrue(settled.await(10, TimeUnit.SECONDS));
        assertTrue(rejected);
    }

    @Test
    public void checkPermissionAnswersGrantedAskedAndNotAskedAgain() {
        SoundRecordModule sound = (SoundRecordModule) modules.get("SoundRecordModule");
        sound.checkPermission(promise());
        // No permission and no earlier request gives "03", and RECORD_AUDIO is requested with code
        // 1.
        assertEquals("03", answer);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        sound.checkPermission(promise());
        // After that request, with no rationale to show, the answer is "02".
        assertEquals("02", answer);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        sound.checkPermission(promise());
        // Once the activity reports that a rationale should be shown, the answer is "03" again.
        assertEquals("03", answer);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        sound.checkPermission(promise());
        // With the permission granted, the answer is "01".
        assertEquals("01", answer);
    }

    @Test
    public void startRecordWritesANewFileUnderSoundsAndStopRecordStops() {
        SoundRecordModule sound = (SoundRecordModule) modules.get("SoundRecordModule");
        sound.startRecord(promise());
        File file = new File(((ReadableMap) answer).getString("code"));
        // The resolved "code" names a file that already exists under external storage's "sounds"
        // folder.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "sounds"), file.getParentFile());
        assertTrue(file.isFile());
        // Read by reflection, so renaming mRecorder breaks this test and the next one.
        MediaRecorder recorder = ReflectionHelpers.getField(sound, "mRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        sound.stopRecord();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    /** A recorder whose start fails without the RECORD_AUDIO permission and whose stop fails, as after an error. */
    @Implements(MediaRecorder.class)
    public static class ShadowFailingRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            // Makes a missing RECORD_AUDIO permission visible as a failed start, which the stock
            // shadow wouldn't report.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("start failed");
            }
            super.start();
        }

        @Implementation
        protected void stop() {
            // Every stop fails, so the module must release the recorder even when stopping throws.
            throw new IllegalStateException();
        }
    }

    @Test
    @Config(shadows = ShadowFailingRecorder.class)
    public void recorderFailuresRejectTheStartAndReleaseTheRecorder() {
        SoundRecordModule sound = (SoundRecordModule) modules.get("SoundRecordModule");
        sound.startRecord(promise());
        // The failed start rejects the promise and leaves no recorder behind.
        assertTrue(rejected);
        assertNull(ReflectionHelpers.getField(sound, "mRecorder"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        sound.startRecord(promise());
        MediaRecorder recorder = ReflectionHelpers.getField(sound, "mRecorder");
        // Calls the module's error listener as MediaRecorder would on an unknown error. The
        // recorder must end released and the field null even though stop throws.
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertNull(ReflectionHelpers.getField(sound, "mRecorder"));
    }

    @Test
    public void playAudioPlaysAndStopPlayStops() {
        SoundRecordModule sound = (SoundRecordModule) modules.get("SoundRecordModule");
        sound.stopPlay();
        // Before any playAudio there is no player, and stopPlay is expected to log the
        // NullPointerException under "eeeeee====" instead of throwing it.
        assertTrue(ShadowLog.getLogsForTag("eeeeee====").get(0).msg.contains("NullPointerException"));
        String path = new File(Environment.getExternalStorageDirectory(), "sounds/1.amr").getPath();
        // Without this media info, the shadow player can't prepare the path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        sound.playAudio(path);
        // The player is a static field, so one instance is shared by all SoundRecordModule
        // instances.
        MediaPlayer player = ReflectionHelpers.getStaticField(SoundRecordModule.class, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        sound.stopPlay();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
    }

    @Test
    public void deleteFileRemovesTheFileAndIgnoresAMissingPath() throws Exception {
        File file = File.createTempFile("rec", ".amr");
        SoundRecordModule sound = (SoundRecordModule) modules.get("SoundRecordModule");
        sound.deleteFile(file.getPath());
        assertFalse(file.exists());
        sound.deleteFile(file.getPath());
        // Deleting the same path twice must not log an error under "eeeeee====".
        assertTrue(ShadowLog.getLogsForTag("eeeeee====").isEmpty());
    }

    @Test
    public void shareWebMessageSendsTheWebPageToWechat() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // The certificate is read from the WeChat SDK's own constant, so the installed package
        // passes the SDK's signature check.
        String certificate = ReflectionHelpers.getStaticField(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE");
        wechat.signatures = new Signature[] {new Signature(certificate)};
        shadowOf(app.getPackageManager()).installPackage(wechat);
        ((WechatShare) modules.get("RNWechatManager"))
                .shareWebMessage("https://example.com/a", "Title", "About it", 1);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        Bundle extras = intent.getExtras();
        assertEquals("https://example.com/a", extras.getString("_wxwebpageobject_webpageUrl"));
        assertEquals("Title", extras.getString("_wxobject_title"));
        assertEquals("About it", extras.getString("_wxobject_description"));
        // The scene argument, 1, reaches WeChat as the request's scene.
        assertEquals(1, extras.getInt("_wxapi_sendmessagetowx_req_scene"));
        // A thumbnail is always attached to the shared page, since its bytes must not be empty.
        assertTrue(extras.getByteArray("_wxobject_thumbdata").length > 0);
    }
}
