/*
 * Walks the check-update menu of the login screen through three server states. The first is the
 * same version. The second is a newer one with no SD card. The third is a newer one with storage
 * mounted: the package downloads, matches the served file byte for byte, and is refused at install
 * for its signature, so no activity starts.
 */
package com.dravavex.android.ZxswElf;

import android.app.AlertDialog;
import android.os.Environment;

import com.dravavex.android.ZxswElf.Activities.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class UpdaterTest extends HostTest {
    @Test
    public void checkUpdateDownloadsAndRefusesAForeignPackage() throws Exception {
        LoginActivity login = host.launch();
        synchronized (host.server) {
            // At versionCode 1, the app reports that it is already up to date.
            host.server.versionCode = 1;
        }
        shadowOf(login).clickMenuItem(R.id.action_checkupdate);
        host.confirm("当前已安装最新版本。");

        synchronized (host.server) {
            host.server.versionCode = 2;
        }
        shadowOf(login).clickMenuItem(R.id.action_checkupdate);
        host.confirm("检测到最新版本 2.0.1，是否更新？");
        // Until the storage state is set to mounted below, the app finds no SD card and downloads
        // nothing.
        host.confirm("没有检测到SD卡");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(login).clickMenuItem(R.id.action_checkupdate);
        host.confirm("检测到最新版本 2.0.1，是否更新？");
        AlertDialog install = host.dialogSaying("已下载到SD卡，是否立即安装？");
        File got = new File(Environment.getExternalStorageDirectory(), "zxswDownload/ZxswElf-2.0.1.apk");
        // The download must equal the file the stub server serves from stubs/server, read relative
        // to the working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/ZxswElf-2.0.1.apk")), Files.readAllBytes(got.toPath()));

        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.dialogSaying("安装包签名与当前应用不一致，无法安装。");
        // A null means the refused install started no installer activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
