package com.dravavex.android.ZxswElf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dravavex.android.Service.MessagerService;
import com.dravavex.android.ZxswElf.Activities.LoginActivity;
import com.dravavex.android.ZxswElf.Activities.MainActivity;
import com.dravavex.android.ZxswElf.Activities.SplashActivity;
import com.dravavex.android.stub.StubServer;
import com.readystatesoftware.viewbadger.BadgeView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part around the app under Robolectric: grants the install-time permission,
 * binds and starts MessagerService when the app asks, opens the activities the app starts and
 * runs the main looper while the app's threads and the stub server work.
 */
public class AppHost {
    public StubServer server;
    public ServiceController<HostedMessagerService> service;
    public Application app;
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** Starts the stub server in-process, then prepares the host. */
    public static AppHost startWithServer() throws Exception {
        StubServer server = StubServer.start();
        AppHost host = new AppHost();
        host.server = server;
        return host;
    }

    public AppHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Statics of the app's own classes outlive one Robolectric test: drop what points at an
        // earlier test's application.
        Field sp = Settings.class.getDeclaredField("sp");
        sp.setAccessible(true);
        sp.set(null, null);
        AccountManager.getInstance().clear();
        // Fragments of earlier tests (their activities never end here) stay registered on the singleton.
        MyServiceManager.getInstance().NewMessageReceived.Clear();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        service = Robolectric.buildService(HostedMessagerService.class).create();
        Intent bind = new Intent(app, MessagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MessagerService.class), service.get().onBind(bind));
    }

    /**
     * MessagerService as Android runs it. Robolectric hands an ordered broadcast its result slot on
     * the sending thread, so two quick ordered broadcasts from the service's connect thread share
     * one slot and the second delivery fails; each goes out alone here, to the app's one receiver.
     */
    public static class HostedMessagerService extends MessagerService {
        @Override
        public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
            sendBroadcast(intent, receiverPermission);
        }
    }

    /** Stops what the test started; a crash in a leftover thread must not end the test JVM. */
    public void stop() {
        service.destroy();
        if (server != null)
            server.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverServiceStart();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A startService call of the app reaches the service as onStartCommand. */
    private void deliverServiceStart() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
            service.withIntent(started).startCommand(0, 1);
    }

    /** Waits for the activity that `from` starts, checks its class and opens it as Android would. */
    public <T extends Activity> T follow(Activity from, Class<T> expected) {
        final Intent[] next = new Intent[1];
        idleUntil(expected.getSimpleName() + " to start", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, next[0]).setup();
        controllers.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The user leaves a screen that `follow` opened: Android pauses, stops and destroys it. */
    public void leave(Activity activity) {
        controllers.get(activity).pause().stop().destroy();
    }

    /** The app's start: the launcher SplashActivity, which opens LoginActivity. */
    public LoginActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return follow(splash, LoginActivity.class);
    }

    /** Logs in by user name and password from the login screen. */
    public MainActivity login(LoginActivity login, String userName, String password) {
        type(login, R.id.txt_username, userName);
        type(login, R.id.txt_password, password);
        login.findViewById(R.id.btn_login).performClick();
        return follow(login, MainActivity.class);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for an alert dialog whose message contains the text, and returns it. */
    public AlertDialog dialogSaying(String text) {
        final AlertDialog[] found = new AlertDialog[1];
        idleUntil("a dialog saying " + text, () -> {
            AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
            if (dlg != null && dlg.isShowing() && String.valueOf(shadowOf(dlg).getMessage()).contains(text))
                found[0] = dlg;
            return found[0] != null;
        });
        assertNotNull(found[0]);
        return found[0];
    }

    /** Waits for an alert dialog whose message contains the text and presses its positive button. */
    public void confirm(String text) {
        dialogSaying(text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Types into the latest input dialog (DialogUtil.showInputDialog) and confirms. */
    public static void input(String text) {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dlg).getView()).setText(text);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Sets the date (month from 0) in the latest date picker, confirms and runs the main looper. */
    public static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects a tab of the screen and waits for the fragment tagged `tag` and its view. */
    public Fragment showTab(ActionBarActivity activity, int index, String tag) {
        ActionBar bar = activity.getSupportActionBar();
        bar.selectTab(bar.getTabAt(index));
        idleUntil("tab " + tag, () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The BadgeView inside a view (a tab's custom view), or null. */
    public static BadgeView badge(View v) {
        if (v instanceof BadgeView)
            return (BadgeView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (badge(((ViewGroup) v).getChildAt(i)) != null)
                return badge(((ViewGroup) v).getChildAt(i));
        return null;
    }

    /** demo's follow of the manager, as the stub server holds it. */
    public StubServer.Follow demoFollow(String mgrID) {
        synchronized (server) {
            return server.users.get("demo").follows.get(mgrID);
        }
    }
}
