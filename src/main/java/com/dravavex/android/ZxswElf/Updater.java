/*
 * Runs the app update flow. updateWizard shows a progress dialog and sends a version request
 * through HttpRunner. Its callback dismisses the dialog and, on status 0, hands the response to
 * compareVersion, which compares the installed version code with the server's and offers a
 * download. downloadFile runs a DownloadFileTask and on success offers installApk. installApk
 * launches the system package installer only when the downloaded archive has this app's package
 * name and signatures. Each step shows its outcome or error through DialogUtil.
 */
package com.dravavex.android.ZxswElf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Arrays;

import com.dravavex.android.ZxswElf.Net.APIGetVersion;
import com.dravavex.android.ZxswElf.Net.DownloadFileTask;
import com.dravavex.android.ZxswElf.Net.HttpHelper;
import com.dravavex.android.ZxswElf.Net.HttpRunner;

import org.apache.http.client.methods.HttpGet;

/**
 * 提供了更新程序的功能接口。
 * 
 */
public class Updater {

	/**
	 * 检查版本并执行更新向导。 若有新版本，提示并询问是否下载安装包；否则提示。
	 * 
	 * @param ctx
	 */
	public static void updateWizard(final Context ctx) {
		APIGetVersion.Req req = new APIGetVersion.Req();

		final AlertDialog dlg = DialogUtil.showProgressDialog(ctx, "正在检查版本",
				"准备更新");

		try {
			// If building or queuing the request throws, the catch only dismisses the progress
			// dialog, so the user sees no message.
			HttpGet getRequest = HttpHelper
					.CreateGet(APIGetVersion.Url, req.serialize());
			HttpRunner.AddTask(getRequest, new HttpRunner.ResponseProcessing<APIGetVersion.Resp>() {
				@Override
				public APIGetVersion.Resp ConvertType(String responseData) {
					return new APIGetVersion.Resp(responseData);
				}

				@Override
				public void PostProcess(APIGetVersion.Resp response) {
					// The dialog is dismissed before the result is inspected, so it closes on
					// success, server error and network failure alike; a null response is reported
					// as a network error.
					dlg.dismiss();
					// 检查结果
					if (response != null) {
						if (response.StatusCode == 0) {
							// 比较版本
							compareVersion(ctx, response);
						}
						else
						{
							DialogUtil.showAlertDialog(ctx, response.ErrorMessage, "提示", "返回", null);
						}
					} else {
						DialogUtil.showAlertDialog(ctx, "网络错误。", "获取失败", "返回", null);
					}
				}
			});
		} catch (Exception e) {
			dlg.dismiss();
		}
	}
	
	/**
	 * 比较版本并提示。若有新版本则提示询问。
	 * 
	 * @param ctx
	 * @param response
	 */
	public static void compareVersion(final Context ctx, final APIGetVersion.Resp response) {
		int curVer = getVersionCode(ctx);
		// getVersionCode returns -1 when the app's own package cannot be found, which lands here.
		if (curVer <= 0)
		{
			DialogUtil.showAlertDialog(ctx, "无法获取当前应用版本信息，请重新安装。", "提示", "返回", null);
			return;
		}
		// Example: installed 5 and server 6 gives the update prompt; installed 6 and server 6
		// reports up to date.
		if (curVer >= response.VersionCode) {
			// 当前已是最新版本。
			DialogUtil.showAlertDialog(ctx, "当前已安装最新版本。", "提示", "返回", null);
		} else {
			// 有更新版本
			DialogUtil.showAlertDialog(ctx, "检测到最新版本 " + response.VersionName + "，是否更新？", "提示", "确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					downloadFile(ctx, response.Url);
				}
			}, "取消", null);
		}
	}
	
	/**
	 * 下载指定URL的文件。
	 *
	 * @param url
	 * @param ctx
	 */
	public static void downloadFile(final Context ctx, final String url)
	{
	    DownloadFileTask task = new DownloadFileTask(ctx){

			@Override
			protected String getDownloadUrl() {
				return url;
			}

			@Override
			protected void onSuccess(final String fileName) {
				DialogUtil.showAlertDialog(ctx, "已下载到SD卡，是否立即安装？", "提示", "确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						installApk(ctx, fileName);
					}
				}, "取消", null);
				// The install prompt is shown before the base class's own success handling runs.
				super.onSuccess(fileName);
			}	    	
	    };
	    task.execute();
	}
	
	public static void installApk(Context ctx, String fileName)
	{
	    if (!isSignedLikeSelf(ctx, fileName)) {
	        DialogUtil.showAlertDialog(ctx, "安装包签名与当前应用不一致，无法安装。", "提示", "返回", null);
	        return;
	    }
	    Intent installIntent = new Intent(Intent.ACTION_VIEW);
	    installIntent.setDataAndType(Uri.parse("file://" + fileName), "application/vnd.android.package-archive");
	    ctx.startActivity(installIntent);
	}
	
	private static boolean isSignedLikeSelf(Context ctx, String fileName) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(fileName, PackageManager.GET_SIGNATURES);
			PackageInfo self = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			// An unreadable archive (null info) or a missing signature list counts as a mismatch.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| self.signatures == null) {
				return false;
			}
			if (!ctx.getPackageName().equals(archive.packageName)) {
				return false;
			}
			// Arrays.equals needs the same number of signatures in the same order, each equal to
			// its counterpart.
			return Arrays.equals(archive.signatures, self.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	public static int getVersionCode(Context ctx) {
		// -1 is the result when the lookup throws; compareVersion treats any value at or below 0
		// as unknown.
		int versionCode = -1;
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
