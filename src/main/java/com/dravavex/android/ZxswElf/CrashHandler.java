/*
 * Replaces the process-wide default uncaught exception handler so that a crash is posted to the
 * server before the process ends. Init must run once at startup to install it.
 */
package com.dravavex.android.ZxswElf;

import android.content.Context;

import com.dravavex.android.ZxswElf.Net.HttpHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Context context;
    private Thread.UncaughtExceptionHandler oldHandler;
    private static CrashHandler instance;

    public static CrashHandler GetInstance() {
        if (instance == null)
            instance = new CrashHandler();
        return instance;
    }

    public void Init(Context context) {
        this.context = context;
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A null throwable is ignored, and the process is not ended.
        if (ex != null) {
            Map<String, String> map = new HashMap<String, String>();
            StackTraceElement[] set = ex.getStackTrace();
            // Each stack frame goes under its own key, with error0 for the innermost frame, and
            // the exception text goes under error.
            for (int i = 0; i < set.length; ++i)
                map.put("error" + i, set[i].toString());
            map.put("error", ex.toString());
            try {
                // Posts synchronously on the crashing thread. A failed post is only printed, and
                // the exit below still happens.
                HttpHelper.Execute(HttpHelper.CreatePost("echo.ashx", map));
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.exit(10);
        }
    }
}
