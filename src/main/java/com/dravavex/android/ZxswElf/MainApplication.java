/*
 * Sets up process-wide state when the Android application starts: the crash reporter, a static
 * handle to the application object and the loaded Config.
 */
package com.dravavex.android.ZxswElf;

import android.app.Application;
import android.util.Log;

import com.dravavex.android.Config;

public class MainApplication extends Application {

    private static final String Tag = MainApplication.class.getName();
    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    public boolean isExiting;

    @Override
    public void onCreate() {
        Log.d(Tag, "app create");
        // Installed before the other steps, so failures in them are reported.
        CrashHandler.GetInstance().Init(this.getApplicationContext());
        instance = this;
        isExiting = false;
        Config.loadConfig();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        Log.d(Tag, "app terminate");
        super.onTerminate();
    }
}
