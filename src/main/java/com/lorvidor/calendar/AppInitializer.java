/*
 * Builds one image-loader configuration for the whole process and installs it into the ImageLoader
 * singleton, so later ImageLoader.getInstance() calls cache images in memory and on disk by
 * default.
 */
package com.lorvidor.calendar;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Process-wide setup done once by CalendarApp.onCreate: the image loader that the news and weather
 * screens use through ImageLoader.getInstance() needs its configuration before the first use.
 */
public class AppInitializer {

    public static void init(Context context) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The memory cache is capped at 4 MiB and the disk cache at 32 MiB, and the options built
        // above become the default for any display call that passes none.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .memoryCacheSize(4 * 1024 * 1024)
                .diskCacheSize(32 * 1024 * 1024)
                .build();
        ImageLoader.getInstance().init(config);
    }
}
