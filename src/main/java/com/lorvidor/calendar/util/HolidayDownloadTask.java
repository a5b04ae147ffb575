package com.lorvidor.calendar.util;

import android.content.Context;
import android.os.AsyncTask;

import com.lorvidor.calendar.ad.AdConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads the holiday JSON to data/holiday.json and marks it as downloaded in AdConfig.
 */
public class HolidayDownloadTask extends AsyncTask<Void, Void, Boolean> {
    private final String url;
    private final Context context;

    public HolidayDownloadTask(String url, Context context) {
        this.url = url;
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        String body = HttpClient.get(url);
        if (body == null) {
            return false;
        }
        File file = CommonUtils.getDataFile(context, "data/holiday.json");
        File tmp = new File(file.getPath() + ".tmp");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(body.getBytes("UTF-8"));
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(file);
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok) {
            AdConfig.setHolidayNewDownloaded(true);
        }
    }
}
