/*
 * Starts the app by hand against a server that is already running: SplashActivity, then the
 * LoginActivity it opens. Each screen's view tree is printed, one view per line with its class,
 * resource name and text.
 */
package com.dravavex.android.ZxswElf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravavex.android.ZxswElf.Activities.LoginActivity;
import com.dravavex.android.ZxswElf.Activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, against a stub server that is already running, and prints each
 * screen it reaches. Run by name (see README); the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // The plain constructor starts no server and leaves server null, and stop() then skips the
        // server.
        AppHost host = new AppHost();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            print(splash);
            LoginActivity login = host.follow(splash, LoginActivity.class);
            print(login);
        } finally {
            host.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        // android.R.id.content is the root that holds the activity's own layout.
        print(activity.findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        // Views without an id skip the lookup, since getResourceEntryName throws for an id it
        // cannot find.
        if (view.getId() != View.NO_ID)
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView)
            line += " \"" + ((TextView) view).getText() + "\"";
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level adds two spaces, so a direct child of the content root prints with four.
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), indent + "  ");
        }
    }
}
