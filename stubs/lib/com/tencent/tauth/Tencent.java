// Stand-in for the QQ sign-in SDK (com.tencent.tauth): no QQ client and no network. login
// completes at once with an "openid" made once per device (a random UUID) and kept in the
// "tencent_stub" preferences; logout ends the session but keeps that openid.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static final String PREF_NAME = "tencent_stub";
    private static final String KEY_OPENID = "openid";

    // One session per process, as the real SDK keeps one instance per app ID.
    private static boolean sessionValid;

    private final Context context;

    private Tencent(Context context) {
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(context.getApplicationContext());
    }

    public boolean isSessionValid() {
        return sessionValid;
    }

    /**
     * Calls listener.onComplete with a JSONObject holding "openid" and "access_token".
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("ret", 0);
            json.put("openid", getOpenID());
            json.put("access_token", newID());
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
            return -1;
        }
        sessionValid = true;
        listener.onComplete(json);
        return 0;
    }

    public void logout(Context context) {
        sessionValid = false;
    }

    private String getOpenID() {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String openID = sp.getString(KEY_OPENID, null);
        if (openID == null) {
            openID = newID();
            sp.edit().putString(KEY_OPENID, openID).commit();
        }
        return openID;
    }

    // 32 upper-case hex digits, the shape of a QQ openid.
    private static String newID() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }
}
