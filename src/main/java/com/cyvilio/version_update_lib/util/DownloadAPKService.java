/*
 * Downloads an APK over HTTP on a background thread into the app's download directory, then opens
 * the system installer for it. onStartCommand reads the ApkInfoBean extra, posts notification 0
 * and starts downloadTask. The worker thread reports to the main-thread handler with message codes
 * 1 (done), 2 (percent in arg1) and 3 (failure). The handler updates or cancels the notification,
 * forwards percents to the ProgressListener set through DownloadBinder, and then installs the APK
 * or stops the service. The finished and downloading flags are shared between both threads and
 * keep a repeated start command from launching a second download.
 */
package com.cyvilio.version_update_lib.util;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.cyvilio.version_update_lib.bean.ApkInfoBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import updatelib.StorageUtils;

public class DownloadAPKService extends Service {

    /**
     * Captured when the service object is constructed; used as the Context for the toast, the
     * FileProvider lookup and the notification builder.
     */
    private Context context = this;

    private NotificationManager notificationManager;
    /**
     * Created by showDownloadNotification before the worker starts; the handler changes it in
     * place and re-posts id 0, so one notification shows the running percent.
     */
    NotificationCompat.Builder notificationBuilder;

    private ApkInfoBean apkInfo;
    private String apkFilePath = null;

    private DownloadBinder binder;
    /**
     * Set once the loop reaches end of stream or an exception is caught; while true,
     * onStartCommand ignores new intents. Only onDestroy resets it.
     */
    private boolean finished = false;
    /**
     * True from the storage check until both streams are closed, or until an exception is caught.
     */
    private boolean downloading = false;
    /**
     * Set through DownloadBinder and may be null, so every handler branch checks it. It receives
     * 100 on success, on failure and on unknown codes, so a value of 100 means the download is
     * over, not that it succeeded.
     */
    private ProgressListener progressListener;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new DownloadBinder();
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.finished = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a finished download or one already running makes the start a no-op.
        if (intent != null && !this.finished && !this.downloading) {
            apkInfo = (ApkInfoBean) intent.getSerializableExtra("ApkInfoBean");
            showDownloadNotification();
            new Thread(downloadTask).start();
        }
        return START_NOT_STICKY;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    notificationManager.cancel(0);
                    if (progressListener != null) {
                        progressListener.onProgress(100);
                    }
                    installApk();
                    break;
                case 2:
                    // A percent of 100 or more means the whole body arrived, so the service stops
                    // itself instead of drawing a full bar; installation is left to message 1.
                    if (msg.arg1 < 100) {
                        if (notificationBuilder != null) {
                            notificationBuilder.setProgress(100, msg.arg1, false);
                            notificationBuilder.setContentText(msg.arg1 + "%");
                            notificationManager.notify(0, notificationBuilder.build());
                        }
                    } else {
                        stopSelf();
                    }
                    if (progressListener != null) {
                        progressListener.onProgress(msg.arg1);
                    }
                    break;
                case 3:
                    // Failure path: the service stops, the notification is removed and a short
                    // toast appears; the listener gets 100 so a waiting progress dialog can close.
                    stopSelf();
                    notificationManager.cancel(0);
                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                    if (progressListener != null) {
                        progressListener.onProgress(100);
                    }
                    break;
                default:
                    notificationManager.cancel(0);
                    if (progressListener != null) {
                        progressListener.onProgress(100);
                    }
                    break;
            }
        }
    };

    /**
     * Holds the last percent sent. A message goes out only when the percent rises by at least one,
     * so a 10 MB file read in 1024-byte chunks sends about 100 messages instead of about 10,000.
     */
    private int lastProgress = 0;
    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (apkInfo.getApkPath() != null) {
                    String path = apkInfo.getApkPath();
                    // Backslashes become slashes so the stored path forms a URL path, and so the
                    // file name can later be taken after the last separator.
                    path = path.replace("\\", "/");
                    Log.e("update", "http://update.example:7110/" + path);
                    URL url = new URL("http://update.example:7110/" + path);

                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.connect();

                    int fileSize = httpURLConnection.getContentLength();

                    InputStream inputStream = httpURLConnection.getInputStream();

                    // Checked after the connection opens. Without mounted external storage the
                    // stream is closed and code 3 is sent, leaving both flags false.
                    if (!Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        inputStream.close();
                        handler.sendEmptyMessage(3);
                        return;
                    }
                    downloading = true;

                    // Keeps only the text after the last separator; for example, apk/app-1.2.apk
                    // gives app-1.2.apk.
                    String fileName = path.substring(path.lastIndexOf(File.separator) + 1);
                    apkFilePath = StorageUtils.getDownloadDir(DownloadAPKService.this) + File.separator + fileName;
                    File file = new File(apkFilePath);
                    FileOutputStream fileOutputStream = new FileOutputStream(file);

                    byte[] buf = new byte[1024];
                    int bufNum = 0;
                    int currNum = 0;
                    int hasRead = 0;

                    do {
                        bufNum = inputStream.read(buf);
                        currNum += bufNum;
                        // Percent of bytes received so far: with fileSize 2048 and currNum 1024,
                        // (1024 / 2048) * 100 gives 50.
                        hasRead = (int) (((float) currNum / fileSize) * 100);
                        Message message = handler.obtainMessage();
                        message.what = 2;
                        message.arg1 = hasRead;

                        if (hasRead >= lastProgress + 1) {
                            handler.sendMessage(message);
                            lastProgress = hasRead;
                        }

                        // A non-positive read count ends the loop. Message 1 triggers the install
                        // on the main thread, and finished blocks later starts. This test runs
                        // after the progress step, so that step still sees the final count.
                        if (bufNum <= 0) {
                            handler.sendEmptyMessage(1);
                            finished = true;
                            break;
                        } else
                            fileOutputStream.write(buf, 0, bufNum);
                    } while (!finished);

                    if (!finished && hasRead == 100) {
                        handler.sendEmptyMessage(1);
                    }

                    fileOutputStream.close();
                    inputStream.close();

                    downloading = false;
                }

            } catch (Exception e) {
                // Any connection, I/O or file error sends code 3 and marks the download finished.
                // Later start commands are then ignored until the service is destroyed.
                e.printStackTrace();
                Log.e("update", String.valueOf(e.getMessage()));
                Message message = handler.obtainMessage();
                message.what = 3;
                message.arg1 = 0;
                handler.sendMessage(message);
                finished = true;
                downloading = false;
            }
        }
    };

    /**
     * Runs on the main thread after message 1, and returns silently if the downloaded file is
     * missing.
     */
    private void installApk() {
        File file = new File(apkFilePath);
        if (!file.exists()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A Service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri contentUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = getPackageName() + ".flutter_inappwebview.fileprovider";
            contentUri = FileProvider.getUriForFile(context, authority, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            contentUri = Uri.fromFile(file);
        }

        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private void showDownloadNotification() {
        // Starts at 0% with the system download icon; the handler fills in progress later.
        notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("正在下载...")
                .setContentText("0%");

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Returned from onBind. Its only job is to pass the caller's listener to the service.
     */
    public class DownloadBinder extends Binder {
        public void setProgressListener(ProgressListener listener) {
            DownloadAPKService.this.progressListener = listener;
        }
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }
}
