// Stand-in for the MobSDK library's MobApplication, which no registry here serves: an Application that keeps its
// context for the ShareSDK stand-in (cn.sharesdk.framework.ShareSDK), as the app calls no initSDK of its own.
package com.mob;

import android.app.Application;
import android.content.Context;

public class MobApplication extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
