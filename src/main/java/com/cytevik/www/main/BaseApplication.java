package com.cytevik.www.main;

import android.app.Activity;
import android.content.Context;

import com.b.a.a.a.b.c;
import com.b.a.b.a.g;
import com.b.a.b.d_2;
import com.b.a.b.e_2;
import com.mob.MobApplication;

import java.util.LinkedList;

public class BaseApplication extends MobApplication {
    private static Context appContext;
    private LinkedList<Activity> activityStack = new LinkedList<Activity>();

    private void initImageLoader() {
        e_2 config = new e_2.a(this)
                .a(3).a()
                .a(new c()).a(g.LIFO)
                .b();

        // Initialize ImageLoader with configuration.
        d_2.a().a(config);
    }

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        super.onCreate();
        initImageLoader();
    }
}
