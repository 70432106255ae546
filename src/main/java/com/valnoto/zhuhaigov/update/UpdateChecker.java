/*
 * Checks a server for a newer app version and, when one exists, offers it in a dialog, then
 * downloads and installs the APK. checkUpdate fetches JSON with an asynchronous GET, parses it
 * into updateInfo and compares its versionCode with the installed one. showUpdateDialog relies on
 * updateInfo being set first. Accepting the dialog starts a background thread that downloads the
 * file and reports byte counts to handler, which updates the progress bar. On the completion value
 * -1, handler checks the package name and signatures, then starts the installer and finishes the
 * activity. Mode 1 suppresses toasts and the progress dialog.
 */
package com.valnoto.zhuhaigov.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.common.util.net.NetworkUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.valnoto.zhuhaigov.R;
import com.valnoto.zhuhaigov.activity.MyApplication;
import com.valnoto.zhuhaigov.model.UpdateModel;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateChecker {

    /**
     * 1 means quiet: showToast, showProgress and hideProgress then do nothing. Any other value
     * shows them. The update dialog appears in every mode.
     */
    int mode = 0;

    /**
     * The update dialog. It is dismissed by cancel, by an invalid download URL and by a failed
     * package check.
     */
    AlertDialog dialog;

    Activity activity;
    /**
     * Filled by checkUpdate's success callback. It is null after a JSON parse error.
     */
    UpdateModel updateInfo = null;

    // Progress Dialog
    private ProgressDialog progressDialog;

    /**
     * Cancelling the progress dialog does nothing further. The HTTP request is not stopped here.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
        }
    };

    // UI Controls
    ProgressBar progressBar = null;

    // Downloader
    Downloader downloadTask = null;

    // 是否正在下载 防止多次下载
    boolean downloading = false;

    // 已下载字节数
    int downloadedBytes = 0;

    // 总字节数
    int totalBytes = 0;

    /**
     * Must be constructed on a thread with a looper, since handler is created during field
     * initialization and binds to that thread.
     */
    public UpdateChecker(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    // For showing toast
    final void showToast(int resId) {
        if (mode != 1) {
            Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
        }
    }

    // 显示ProgressDialog
    final void showProgress() {
        if (mode != 1) {
            progressDialog = ProgressDialog.show(activity, "提示", "请求数据中，请等待...", true, true, cancelListener);
        }
    }

    // 隐藏ProgressDialog
    final void hideProgress() {
        if (mode != 1) {
            // Only dismisses a dialog that showProgress created, so it must follow showProgress
            // under the same mode.
            progressDialog.dismiss();
        }
    }

    /**
     * Requires updateInfo with non-null data, as set by checkUpdate. The dialog is not cancelable
     * by back or outside taps, so it closes only through its buttons or the error paths.
     */
    final void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        View v = View.inflate(this.activity, R.layout.update_version_dialog, null);
        builder.setView(v);
        builder.setCancelable(true);

        TextView title = v.findViewById(R.id.tv_title);
        TextView content = v.findViewById(R.id.tv_content);
        progressBar = v.findViewById(R.id.pb_progressbar);
        Button cancel = v.findViewById(R.id.btn_cancel);
        View middle = v.findViewById(R.id.view_middle);
        Button ok = v.findViewById(R.id.btn_ok);

        progressBar.setVisibility(View.GONE);

        this.dialog = builder.create();
        this.dialog.setCancelable(false);
        // A finishing activity gets no dialog, but the views below are still configured.
        if (this.activity != null && !this.activity.isFinishing()) {
            this.dialog.show();
        }

        // A value of "1" makes the update mandatory by hiding cancel and its divider, leaving only
        // OK.
        if ("1".equals(this.updateInfo.data.isMustUpdate)) {
            cancel.setVisibility(View.GONE);
            middle.setVisibility(View.GONE);
        }

        try {
            MyApplication.getInstance().getPackageManager()
                    .getPackageInfo(MyApplication.getInstance().getPackageName(),
                            PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        title.setText(R.string.warm_tip);
        content.setText(R.string.find_new_version);

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismisses at once, then closes any running download off the UI thread.
                dialog.dismiss();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 取消文件下载
                        if(UpdateChecker.this.downloadTask != null){
                            UpdateChecker.this.downloadTask.close();
                        }
                    }
                }).start();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a network the dialog stays open, so the user can tap OK again.
                if (!NetworkUtil.isNetworkAvailable(UpdateChecker.this.activity)) {
                    showToast(R.string.check_network);
                    return;
                }

                // 避免多次启动下载
                if (downloading) {
                    return;
                }
                // Set before the thread starts, so a second tap returns at the check above. It is
                // cleared only when handler receives -1.
                downloading = true;

                progressBar.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only URLs starting with "http", which includes "https", are downloaded.
                        // checkUpdate has already required the URL to end with "apk".
                        if (!TextUtils.isEmpty(updateInfo.data.download_url)
                                && updateInfo.data.download_url.startsWith("http")) {
                            downloadTask = new Downloader(updateInfo.data.download_url);
                            // Read before downloading begins. handler uses it to turn byte counts
                            // into a percentage and skips progress when it is 0 or less.
                            totalBytes = downloadTask.getContentLength();
                            downloadTask.download(
                                activity.getResources().getString(R.string.apk_filename),
                                new DownloadProgress(downloadTask) {
                                    @Override
                                    public void onProgress(int bytes) {
                                        // Each message carries a byte count in arg1 and is handled
                                        // on handler's looper. handler treats the value -1 as
                                        // completion.
                                        Message msg = handler.obtainMessage();
                                        msg.arg1 = bytes;
                                        msg.sendToTarget();
                                    }
                                }
                            );
                        } else {
                            dialog.dismiss();
                            // showToast creates a Toast, which needs the UI thread, so it is
                            // posted through runOnUiThread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(R.string.url_error);
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * 检测app最新版本
     */
    public void checkUpdate() {
        String url = "http://app.portal.example/ZHAppWeb/getAppPackage.action?appType=android";
        HttpUtils httpUtils = new HttpUtils();
        // onStart shows the progress dialog, and both onSuccess and onFailure hide it.
        httpUtils.send(HttpRequest.HttpMethod.GET, url, null, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                hideProgress();
                Log.i("app", responseInfo.result);
                // An empty body, unparsable JSON, an ack_code other than "SUCESS", missing data or
                // an empty download_url all end in the check_network toast.
                if (!"".equals(responseInfo.result)) {
                    Gson gson = new Gson();
                    try {
                        updateInfo = gson.fromJson(responseInfo.result, UpdateModel.class);
                    } catch (JsonSyntaxException e) {
                        updateInfo = null;
                    }
                    if (updateInfo != null && "SUCESS".equals(updateInfo.ack_code) &&
                            updateInfo.data != null && !TextUtils.isEmpty(updateInfo.data.download_url)) {
                        // 验证下载地址是否是apk文件
                        if (!updateInfo.data.download_url.endsWith("apk")) {
                            showToast(R.string.server_error);
                        } else {
                            // 比较本地的版本，是否需要显示更新信息
                            try {
                                String packageName = activity.getPackageName();
                                PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, 0);
                                // Example: installed versionCode 12 against server 13 shows the
                                // dialog. 13 against 13 only shows app_is_newest. A failing
                                // package lookup is just logged.
                                if (info.versionCode < updateInfo.data.versionCode) {
                                    showUpdateDialog();
                                } else if (mode != 1) {
                                    showToast(R.string.app_is_newest);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        showToast(R.string.check_network);
                    }
                } else {
                    showToast(R.string.check_network);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                hideProgress();
                showToast(R.string.check_network);
            }
        });
    }

    // 校验下载的安装包与当前应用的包名及签名一致
    private boolean matchesInstalledApp(File apk) {
        // Any failure, including an unreadable archive, counts as a mismatch, so the caller
        // deletes the file.
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !activity.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Compared as sets, so signature order does not matter, and both packages must carry
            // exactly the same signatures.
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Handling messages from downloading thread
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // -1 marks the end of the download. Any other arg1 is a count of newly downloaded
            // bytes.
            if (-1 == msg.arg1) {
                // 文件下载完成，安装
                showToast(R.string.download_complete);
                // Looks for the APK in the external storage root under the same apk_filename that
                // was passed to download.
                File apkFile = new File(Environment.getExternalStorageDirectory(),
                        activity.getResources().getString(R.string.apk_filename));
                // On a mismatch the file is deleted, downloading is cleared and the dialog is
                // closed, so a later check can start over.
                if (!matchesInstalledApp(apkFile)) {
                    apkFile.delete();
                    downloading = false;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    showToast(R.string.server_error);
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive");
                // The installer is started before the activity finishes.
                activity.startActivity(intent);

                downloading = false;
                // 结束应用
                activity.finish();
            } else {
                // Example: with totalBytes 2048000, messages summing to 512000 give (512000 /
                // 2048000) * 100 = 25.
                downloadedBytes += msg.arg1;

                // Float division keeps the fraction before truncation to an int. An unknown total
                // leaves the bar unchanged.
                if (totalBytes > 0) {
                    int progress = (int) (((float) downloadedBytes / totalBytes) * 100);
                    if (progressBar != null) {
                        progressBar.setProgress(progress);
                    }
                }
            }
        }
    };
}
