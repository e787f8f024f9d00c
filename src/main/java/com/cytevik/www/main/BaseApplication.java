/*
 * Application class that keeps a static application context and configures the shared ImageLoader
 * once at startup. ActWelcome's ad loading relies on this, because ImageLoader.getInstance() must
 * be initialized before it loads images.
 */
package com.cytevik.www.main;

import android.app.Activity;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.mob.MobApplication;

import java.util.LinkedList;

public class BaseApplication extends MobApplication {
    private static Context appContext;
    private LinkedList<Activity> activityStack = new LinkedList<Activity>();

    /**
     * Sets thread priority 3, keeps one cached size per image in memory, names disk cache files by
     * MD5 hash and runs newest tasks first (LIFO).
     */
    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(3).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        super.onCreate();
        initImageLoader();
    }
}
