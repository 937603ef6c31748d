/*
 * Asks a version server whether a newer APK exists and, if one is offered, shows an update dialog
 * that can start DownloadAPKService and follow its progress. checkUpdate builds a GET URL from the
 * request bean, runs parseApkInfo on an io thread and delivers the result on the main thread,
 * where a non-empty apk route opens the dialog. The update button closes that dialog, shows a
 * non-cancelable progress dialog, starts the service with the ApkInfoBean extra and binds to it.
 * Bound progress values drive the progress dialog until 100 closes it and unbinds.
 */
package com.cyvilio.version_update_lib.util;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyvilio.version_update_lib.bean.ApkInfoBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

import updatebean.UpdateRequestDataBean;
import updatedialog.DownloadProgressDialog;
import updatelib.Ids;
import updatelib.Layouts;
import updatelib.Styles;

public class UpdateHelper {
    private static Dialog createUpdateDialog(Context context, ApkInfoBean apkInfo) {
        Dialog dialog = new Dialog(context, Styles.updateDialog);
        dialog.setContentView(Layouts.updateDialog);

        TextView title = dialog.findViewById(Ids.title);

        TextView versionName = dialog.findViewById(Ids.versionName);
        versionName.setText(apkInfo.getVersionName());

        TextView versionDesc = dialog.findViewById(Ids.versionDesc);
        versionDesc.setVisibility(View.VISIBLE);
        // Any apk path other than the exact empty string shows the server's description, otherwise
        // a fixed message appears; a null path takes the first branch.
        versionDesc.setText(!"".equals(apkInfo.getApkPath()) ? apkInfo.getVersionDesc() : "有新版本可更新");

        TextView updateBtn = dialog.findViewById(Ids.updateButton);
        updateBtn.setText("立即更新");
        updateBtn.setOnClickListener((View v) -> {
                    startDownload(dialog, context, apkInfo, v);
                }
        );

        TextView cancelUpdateBtn = dialog.findViewById(Ids.cancelButton);
        cancelUpdateBtn.setText("稍后再说");
        cancelUpdateBtn.setOnClickListener((View v) -> {
            dismissDialog(dialog, v);
        });


        // Touching outside doesn't close the dialog; only the two buttons do.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * The update dialog is dismissed first, so only the progress dialog stays on screen.
     */
    private static void startDownload(Dialog dialog, Context context, ApkInfoBean apkInfo, View v) {
        if (dialog != null) {
            dialog.dismiss();
        }


        // 创建下载进度对话框
        DownloadProgressDialog progressDialog = new DownloadProgressDialog(context);
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        Intent intent = new Intent(context, DownloadAPKService.class);
        intent.putExtra("ApkInfoBean",apkInfo);
        // The service is both started and bound: starting runs the download, and binding returns
        // the DownloadBinder that carries the progress listener.
        context.startService(intent);

        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                ((DownloadAPKService.DownloadBinder) iBinder).setProgressListener((progress) -> {
                    // Values below 100 move the bar. A value of 100 comes on success, failure or
                    // an unknown code, and closes the dialog and unbinds. The isShowing check
                    // stops a repeated 100 from unbinding a second time.
                    if (progress < 100) {
                        progressDialog.setProgress(progress);
                    } else if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        // Inside the lambda, this is the enclosing ServiceConnection, so the
                        // connection unbinds itself.
                        context.unbindService(this);
                    }

                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    private static void dismissDialog(Dialog dialog, View v) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Runs blocking on the io scheduler. Only a JSON body whose field s equals ok makes Gson parse
     * the string field v as the bean. A failed call, a body that isn't JSON or any other s value
     * returns the empty bean created first. Errors never reach onError because they are swallowed
     * here.
     */
    private ApkInfoBean parseApkInfo(OkHttpClient mClient, Request request) {
        ApkInfoBean apkInfoBean = new ApkInfoBean();
        try {
            Response response = mClient.newCall(request).execute();

            JSONObject jsonObject = new JSONObject(response.body().string());
            if ("ok".equals(jsonObject.getString("s"))) {
                apkInfoBean = new Gson().fromJson(jsonObject.getString("v"), new TypeToken<ApkInfoBean>() {
                }.getType());
            }
        } catch (Exception ignored) {
        }
        return apkInfoBean;
    }

    public void checkUpdate(Context context, UpdateRequestDataBean updateRequestDataBean) {
        StringBuffer buffer = new StringBuffer();

        // devMode is always 2; the other query values come straight from the request bean's
        // getters.
        buffer.append("http://update.example:7110")
                .append("/ExceptionManageSystem")
                .append("/apkVersion/getApkVersion2")
                .append("?").append("cityCode=").append(updateRequestDataBean.getCityCode())
                .append("&").append("productCode=").append(updateRequestDataBean.getProductCode())
                .append("&").append("version=").append(updateRequestDataBean.getVersion())
                .append("&").append("devMode=").append(2);

        OkHttpClient mClient = new OkHttpClient();

        // subscribeOn puts the Request creation and the map step, including the network call, on
        // an io thread; observeOn moves onNext to the main thread so the dialog can be shown.
        Observable.just(new Request.Builder().url(buffer.toString()).build())
                .map((request) -> parseApkInfo(mClient, request))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<ApkInfoBean>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onNext(ApkInfoBean apkInfoBean) {
                        // Only a bean with a non-empty apk route counts as an update; otherwise
                        // nothing is shown.
                        if (apkInfoBean != null && !TextUtils.isEmpty(apkInfoBean.getApkRoute())) {
                            createUpdateDialog(context, apkInfoBean).show();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }
}
