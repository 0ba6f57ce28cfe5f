/*
 * Exposes React Native methods to check the microphone permission, record audio to a timestamped
 * file under external storage, play a file back and delete one. The recorder lives in mRecorder:
 * startRecord stops any running recording through stopRecord before building a new one, and both
 * the error listener and stopRecord release it and clear the field. Playback uses a static player
 * that playAudio replaces on each call and stopPlay stops. startRecord resolves with the file
 * path, which callers pass back to playAudio or deleteFile.
 */
package com.tallavex.SoundRecord;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.IOException;

public class SoundRecordModule extends ReactContextBaseJavaModule {
    private static final String LOG_TAG = "RecordModule";
    /**
     * Null when no recording runs; each path that ends a recording releases it and sets it back to
     * null.
     */
    private MediaRecorder mRecorder = null;
    private ReactApplicationContext mContext;
    /**
     * This is static, so all module instances share it. Each playAudio call releases it and
     * replaces it.
     */
    private static  MediaPlayer mediaPlayer ;

    public SoundRecordModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    /**
     * Resolves "01" when the permission is granted. It resolves "03" when a rationale should be
     * shown or the stored status is not "1", then asks for the permission with request code 1 and
     * stores the status "1".
     * Otherwise it resolves "02". The promise is resolved before the user answers the prompt.
     */
    @ReactMethod
    public  void checkPermission(Promise promise){
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        // Both the check and the request use getCurrentActivity, so this method needs an activity
        // in the foreground.
        if (ContextCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            String permissionStatus = "";
            try{
                SharedPreferences sp = this.getReactApplicationContext().getSharedPreferences("RECORD_AUDIO_PERMISSION", Context.MODE_PRIVATE);
                // The stored status starts empty, so the first denied check always requests the
                // permission; once "1" is stored, only the rationale flag leads to another
                // request.
                permissionStatus = sp.getString("status", "");
            }catch(Exception e){
                System.out.println("permissionStatus--"+e);
            }
            System.out.println("permissionStatus---"+permissionStatus);

            // Example: never asked before gives rationale false and status "", so the result is
            // "03" plus a prompt; after a permanent denial, rationale false and status "1" give
            // "02".
            if(ActivityCompat.shouldShowRequestPermissionRationale(getCurrentActivity(),Manifest.permission.RECORD_AUDIO) || !permissionStatus.equals("1")){
                System.out.println("拒绝");
                promise.resolve("03");
                // The user's answer goes to the activity's permission callback with request code
                // 1, not to this promise.
                ActivityCompat.requestPermissions(getCurrentActivity(), permissions, 1);
                this.getReactApplicationContext().getSharedPreferences("RECORD_AUDIO_PERMISSION", Context.MODE_PRIVATE).edit().putString("status", "1").apply();
            }else {
                System.out.println("不再询问");
                promise.resolve("02");
            }
        }else{
            promise.resolve("01");
        }
    }

    @ReactMethod
    public  void startRecord(Promise promise){
       try{
           File mSampleDir = new File(Environment.getExternalStorageDirectory(), "sounds");
           if (!mSampleDir.exists()) {
               mSampleDir.mkdirs();
           }
           // The name is the current time in milliseconds plus ".amr", so two calls in the same
           // millisecond write to the same file.
           File audioFile = new File(mSampleDir, ""+System.currentTimeMillis()+".amr");
           if (!audioFile.exists()) {
               try {
                   // A creation failure is only logged and setup goes on.
                   audioFile.createNewFile();
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
           // A recording still running is stopped and released first.
           stopRecord();
           mRecorder = new MediaRecorder();
           // MediaRecorder needs this order: source, then output format, then encoder and output
           // file, then prepare and start; another order throws IllegalStateException and lands in
           // the catch below.
           mRecorder.reset();
           // 设置麦克风
           mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
           // 设置输出格式
           mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
           // 设置编码格式
           mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
           // 设置输出文件
           mRecorder.setOutputFile(audioFile.getAbsolutePath());
           // Runs on recording errors after start; it clears mRecorder, so a later stopRecord
           // finds nothing to stop.
           mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
               @Override
               public void onError(MediaRecorder mr, int what, int extra) {
                   try {
                       // stop throws in the error state; the recorder is still released.
                       mRecorder.stop();
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
                   mRecorder.reset();
                   mRecorder.release();
                   mRecorder = null;
               }
           });
           mRecorder.prepare();
           mRecorder.start();
           // The path is sent under the key "code", which JavaScript must read to play or delete
           // the recording.
           WritableMap writableMap=Arguments.createMap();
           writableMap.putString("code",audioFile.getAbsolutePath());
           promise.resolve(writableMap);

       }catch (Exception e){
           e.printStackTrace();
           // A recorder that failed during setup or prepare is released so the microphone is freed
           // for the next attempt.
           if (mRecorder != null) {
               mRecorder.release();
               mRecorder = null;
           }
           promise.reject(LOG_TAG, e);
       }

    }
    @ReactMethod
    public void stopRecord(){

        // Exceptions are only logged and nothing is reported back to JavaScript.
        try{
            if (mRecorder != null) {
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @ReactMethod
    public void playAudio(String path){
        try{
            // Releasing the previous player ends any playback in progress before the new one takes
            // the static field.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            // prepare is synchronous and blocks the calling thread until the source is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        }catch (Exception e){
            Log.e("eeeeee====",e.toString() );
            e.printStackTrace();
        }

    }
    @ReactMethod
    public void stopPlay(){
        try{
            // Before the first playAudio call mediaPlayer is null; the resulting exception is
            // caught and logged.
            mediaPlayer.stop();
        }catch (Exception e){
            Log.e("eeeeee====",e.toString() );
            e.printStackTrace();
        }

    }

    @ReactMethod
    public void deleteFile(String path){

        try{
            File mFile = new File(path);
            // Missing paths and directories are ignored without any error.
            if ((!mFile.exists())||(!mFile.isFile())){
                return;
            }
            mFile.delete();

        }catch (Exception e){
            Log.e("eeeeee====",e.toString() );
            e.printStackTrace();
        }

    }


    @Override
    public String getName() {
        return "SoundRecordModule";
    }
}
