/*
 * Holds the signed-in user's state in one eagerly created shared instance. The two update methods
 * copy fields from login and profile responses only when StatusCode is 0, leaving the state
 * untouched otherwise. clear resets every field to its signed-out default.
 */
package com.dravavex.android.ZxswElf;

import com.dravavex.android.ZxswElf.Net.APINotifyLogin;
import com.dravavex.android.ZxswElf.Net.APIUserGetProfile;

public class AccountManager {

    public final static int LOGIN_BY_USERNAME = 1;
    public final static int LOGIN_BY_UID = 2;
    public final static int LOGIN_BY_QQ = 3;
    public final static int LOGIN_BY_MOBILE = 4;

    private static AccountManager ourInstance = new AccountManager();

    public static AccountManager getInstance() {
        return ourInstance;
    }

    private AccountManager() {
        clear();
    }

    public boolean isLogin;
    public int userID;
    public String userName;
    public String nickName;
    public boolean isNewReg;
    /**
     * userType and loginType use -1 as their cleared value.
     */
    public int userType;
    public int loginType;

    public String loginTime;
    public String lastLoginTime;
    public String qq;
    public String mail;
    public boolean isEmptyPassword;
    public String tel;
    public String birthday;

    public boolean canUIDLogin;
    public boolean canQQLogin;
    public boolean canMobileLogin;

    /**
     * Sets the identity fields from a login response; profile fields such as qq or tel keep their
     * previous values.
     */
    public void update(APINotifyLogin.Resp result) {
        if (result.StatusCode == 0) {
            this.isLogin = true;
            this.userID = result.UserID;
            this.userName = result.UserName;
            this.nickName = result.NickName;
            this.isNewReg = result.IsNewReg;
            this.userType = result.UserType;
            this.loginType = result.LoginType;
        }
    }

    /**
     * Fills the profile fields but leaves isNewReg, userType and loginType as the last login
     * response set them, so calling it after the login update keeps both sets.
     */
    public void update(APIUserGetProfile.Resp result) {
        if (result.StatusCode == 0) {
            this.isLogin = true;
            this.userID = result.UserID;
            this.userName = result.UserName;
            this.nickName = result.NickName;
            this.loginTime = result.LoginTime;
            this.lastLoginTime = result.LastLoginTime;
            this.qq = result.QQ;
            this.mail = result.Email;
            this.isEmptyPassword = result.IsEmptyPassword;
            this.tel = result.Tel;
            this.birthday = result.Birthday;
            this.canUIDLogin = result.CanUIDLogin;
            this.canQQLogin = result.CanQQLogin;
            this.canMobileLogin = result.CanMobileLogin;
        }
    }

    /**
     * The constructor calls this, so the shared instance starts signed out.
     */
    public void clear() {
        this.isLogin = false;
        this.userID = 0;
        this.userName = null;
        this.nickName = null;
        this.isNewReg = false;
        this.userType = -1;
        this.loginType = -1;
        this.loginTime = null;
        this.lastLoginTime = null;
        this.qq = null;
        this.mail = null;
        this.isEmptyPassword = false;
        this.tel = null;
        this.birthday = null;
        this.canUIDLogin = false;
        this.canQQLogin = false;
        this.canMobileLogin = false;
    }
}
