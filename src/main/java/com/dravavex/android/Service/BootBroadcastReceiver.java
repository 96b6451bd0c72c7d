/*
 * Starts the messaging service when the device finishes booting.
 */
package com.dravavex.android.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Only the boot-completed broadcast starts the service, and any other action reaching this
        // receiver is ignored.
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // 开机后启动消息服务
            Intent bootServiceIntent = new Intent(context, MessagerService.class);
            context.startService(bootServiceIntent);
        }
    }
}
