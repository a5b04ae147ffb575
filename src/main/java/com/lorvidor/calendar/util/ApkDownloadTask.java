package com.lorvidor.calendar.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pomelo.weather.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's APK to update/calendar.apk (update/calendaroffline.apk in the
 * offline build) with a progress dialog, then starts its install intent.
 */
public class ApkDownloadTask extends AsyncTask<Void, Integer, File> {
    private final Activity activity;
    private final UpdateInfo info;
    private ProgressDialog progress;

    public ApkDownloadTask(Activity activity, UpdateInfo info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    protected void onPreExecute() {
        progress = new ProgressDialog(activity);
        progress.setTitle(activity.getString(R.string.update_downloading));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.show();
    }

    @Override
    protected File doInBackground(Void... voids) {
        File file = CommonUtils.getDataFile(activity,
                CommonUtils.isOffline ? "update/calendaroffline.apk" : "update/calendar.apk");
        File tmp = new File(file.getPath() + ".tmp");
        file.getParentFile().mkdirs();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(info.url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            long total = conn.getContentLength() > 0 ? conn.getContentLength() : info.size;
            long done = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        publishProgress((int) Math.min(100, done * 100 / total));
                    }
                }
            }
            if (file.exists()) {
                file.delete();
            }
            return tmp.renameTo(file) ? file : null;
        } catch (Exception e) {
            tmp.delete();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progress.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(File apkFile) {
        progress.dismiss();
        if (apkFile == null) {
            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", apkFile);
        } else {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = Uri.fromFile(apkFile);
        }
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(i);
    }
}
