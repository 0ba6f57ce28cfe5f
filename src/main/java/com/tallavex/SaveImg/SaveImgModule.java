/*
 * Exposes a React Native method that copies the bundled "pic" assets into the device's DCIM folder
 * and registers them with the media scanner. saveToCameraRoll builds a CopyAssetsToSd, whose
 * constructor picks the target folder and starts an AsyncTask. That task's background step submits
 * one job to a per-instance thread pool and shuts the pool down. The job lists the assets, copies
 * each missing one in 1024-byte chunks, asks the scanner to index every listed file, and settles
 * the promise at the end, rejecting it when listing or a copy fails.
 */
package com.tallavex.SaveImg;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SaveImgModule extends ReactContextBaseJavaModule {

    public SaveImgModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Returns at once; the promise handed in is settled later on the pool thread, not on the
     * calling thread.
     */
    @ReactMethod
    public void saveToCameraRoll(Promise promise){
       new CopyAssetsToSd(getReactApplicationContext(), promise);

    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "SaveImgModule";
    }

    /**
     * Copies every file in the "pic" asset folder into the DCIM folder, then asks the media
     * scanner to index each file. Creating an instance starts the copy; the promise settles once
     * every file has been gone through.
     */
    class CopyAssetsToSd {

        private Context mContext;

        private String assetDir;

        private String dir;

        private Promise mPromise;

        /**
         * Each instance has its own pool with one core thread and at most two threads. Up to 100
         * jobs wait in the queue before a second thread is used, and jobs beyond that are
         * rejected. The pool is shut down once the copy is handed to it, so its thread ends with
         * the copy.
         */
        final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                1,
                2,
                1,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(100)

        );

         /**
          * Used as the reject code for every failure, so JavaScript cannot tell a listing error
          * from a copy error by code alone.
          */
         private String TAG ="---------ERROR-----";

        public CopyAssetsToSd(Context mContext, Promise mPromise) {
            this.mContext = mContext;
            this.mPromise = mPromise;
            this.assetDir = "pic";
            // Uses DCIM/Camera under external storage when Build.BRAND equals one exact,
            // case-sensitive string, and DCIM itself on every other device.
            this.dir = Build.BRAND.equals("Xiaomi") ?Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" :Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
            // The task reads mContext, mPromise, assetDir and dir, so they must all be assigned
            // before this line starts the copy.
            new CopyTask().execute();
        }


        /**
         * Only doInBackground does work here; its Bitmap result is always null and is never read.
         */
        class CopyTask extends AsyncTask<String, Void, Bitmap> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                // This only queues the copy job and returns, so the AsyncTask finishes long before
                // the copy does.
                copyAssets(assetDir, dir);
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
            }
        }


        /**
         * The parameters shadow the fields of the same names, and the Runnable below reads the
         * parameters.
         */
        public void copyAssets(String assetDir, String dir) {

            threadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    AssetManager assets = mContext.getResources().getAssets();

                    String[] files = null;
                    try {
                        // Lists entry names directly under assetDir; a listing error rejects the
                        // promise and ends the job before storage is touched.
                        files = assets.list(assetDir);
                    } catch (IOException e) {
                        mPromise.reject(TAG,e.getMessage());
                        return;
                    }

                    File mWorkingPath = new File(dir);

                    if (!mWorkingPath.exists()) {
                        // mkdirs also creates missing parent folders; its result is not checked,
                        // so a failure surfaces later as a per-file creation error.
                        mWorkingPath.mkdirs();
                    }
                    InputStream is = null;

                    FileOutputStream fileOutputStream = null;

                    File outputFile = null;

                    for (int i = 0; i < files.length; i++) {
                        try {

                            String fileName = files[i];

                            outputFile = new File(mWorkingPath + "/" + fileName);

                            // A file that already exists is left as it is: a second call copies
                            // nothing but still scans every file.
                            if (!outputFile.exists()) {
                                outputFile.createNewFile();

                                fileOutputStream = new FileOutputStream(outputFile);

                                // With an empty assetDir, names are opened from the asset root
                                // rather than as "/name".
                                if (assetDir.length() != 0) {
                                    is = assets.open(assetDir + "/" + fileName);
                                } else {
                                    is = assets.open(fileName);
                                }
                                int len = -1;

                                byte[] buffer = new byte[1024];

                                // read returns -1 at end of stream, which ends the loop; a
                                // 2500-byte asset is written as 1024, 1024 and 452 bytes.
                                while ((len = is.read(buffer)) > 0) {
                                    fileOutputStream.write(buffer, 0, len);
                                }

                                is.close();
                                fileOutputStream.close();
                            }

                            // Every listed file is scanned, copied or not, so it shows up in media
                            // queries; the completion callback ignores its result.
                            MediaScannerConnection.scanFile(mContext, new String[]{outputFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // Deleting the target removes a partly written file, so a later call
                            // copies it again instead of skipping it as existing; the loop then
                            // goes on to the next file.
                            outputFile.delete();
                            mPromise.reject(TAG,e.toString());
                        } catch (IOException e) {
                            outputFile.delete();
                            mPromise.reject(TAG,e.toString());
                            e.printStackTrace();
                        } finally {
                            // Closing a stream that a finished copy has closed does nothing.
                            try {
                                if (is != null) {
                                    is.close();
                                }
                                if (fileOutputStream != null) {
                                    fileOutputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    // A reject above stays the answer: a settled promise ignores this.
                    mPromise.resolve(null);
                }
            });
            // shutdown still runs the queued job to the end but accepts no new work, so each
            // instance runs copyAssets only once.
            threadPoolExecutor.shutdown();

        }
    }
}
