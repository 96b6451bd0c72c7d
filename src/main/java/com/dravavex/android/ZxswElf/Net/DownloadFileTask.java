/*
 * Downloads one file over HTTP into an external-storage folder on a background thread, while a
 * horizontal progress dialog shows progress and lets the user cancel. Subclasses supply the URL
 * and texts through the getters and receive the saved path in onSuccess. doInBackground sets msg
 * and filePath, which onProgressUpdate and onPostExecute read on the UI thread. The cancel button
 * or back key calls cancel(true), and onCancelled sets stopped, which ends the read loop.
 */
package com.dravavex.android.ZxswElf.Net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dravavex.android.ZxswElf.DialogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadFileTask extends AsyncTask<Void, Integer, Boolean> {
	Context context;
	ProgressDialog dlg;
	boolean stopped;
	String filePath;
	
	public DownloadFileTask(Context context) {
		this.context = context;
		dlg = new ProgressDialog(context);
		dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dlg.setTitle(getTitle());
		dlg.setButton(ProgressDialog.BUTTON_NEUTRAL, "取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancel(true);
			}
		});
		dlg.setCancelable(true);
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancel(true);
			}
		});
	}
	
	protected String getTitle() {
		return "下载文件";
	}
	
	protected String getPreDownloadString() {
		return "准备下载...";
	}
	
	protected String getDownloadingString() {
		return "正在下载...";
	}
	
	/**
	 * Returns null here, so unless a subclass overrides it, doInBackground stops with the no-file
	 * message.
	 */
	protected String getDownloadUrl() {
		return null;
	}
	
	protected void onPreExecute() {
		dlg.setMessage(getPreDownloadString());
		// The maximum is 0 while the length is unknown. Case 1 in onProgressUpdate sets the real
		// maximum.
		dlg.setMax(0);
		dlg.show();
		super.onPreExecute();
	}

	String msg;
	@Override
	protected Boolean doInBackground(Void... arg0) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			msg = "没有检测到SD卡";
			return false;
		}
		
		String download = getDownloadUrl();
		if (TextUtils.isEmpty(download)) {
			msg = "没有需要下载的文件";
			return false;
		}
		
		try {
			URL url = new URL(download);
			HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
			// The default name is the last URL path segment, so /files/app.apk gives app.apk. A
			// filename in Content-Disposition replaces it.
			String saveFileName = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
			String header = urlConn.getHeaderField("Content-Disposition");
			if (!TextUtils.isEmpty(header)) {
				Pattern p = Pattern.compile("filename=(.+)");
				Matcher m = p.matcher(header);
				if (m.find()) {
					saveFileName = m.group(1);
					// strip surrounding quotes
					if (saveFileName.startsWith("\"")||saveFileName.startsWith("'")) {
						// Drops the first and last characters only when the name is longer than
						// two, so a quoted "a.apk" becomes a.apk.
						if (saveFileName.length() > 2) {
							saveFileName = saveFileName.substring(1, saveFileName.length() - 1); 
						}
					}
					// Keeps only the text after the last slash or backslash, so dir\x.apk becomes
					// x.apk.
					saveFileName = saveFileName.substring(Math.max(saveFileName.lastIndexOf('/'), saveFileName.lastIndexOf('\\')) + 1);
				}
			}
			
			Log.d("---------", saveFileName);
			
			String saveFilePath = Environment.getExternalStorageDirectory() + "/zxswDownload/";
			InputStream is = urlConn.getInputStream();
			int fileLength = urlConn.getContentLength();
			File file;
			FileOutputStream fs;
			filePath = saveFilePath + saveFileName;
			file = new File(saveFilePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			file = new File(filePath);
			// Compares canonical paths, so a name that resolves outside zxswDownload, such as
			// "..", throws an IOException that the catch below turns into the failure message.
			String baseDir = new File(saveFilePath).getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(baseDir)) {
				is.close();
				throw new IOException("Invalid file name: " + saveFileName);
			}
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			fs = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int readCount;
			int count = 0;
			msg = getDownloadingString();
			publishProgress(0);
			// A length of 0 or -1 means unknown, and the loop then runs until read returns no
			// data. Otherwise it stops once count reaches the length.
			while (fileLength <= 0 || count < fileLength) {
				readCount = is.read(buffer, 0, buffer.length);
				if (readCount <= 0) {
					break;
				}
				if (stopped) {
					break;
				}
				fs.write(buffer, 0, readCount);
				count += readCount;
				publishProgress(1, fileLength, count);
			}
			is.close();
			fs.close();
		} catch (Exception e) {
			e.printStackTrace();
			msg = "下载失败，请重试。";
			return false;
		}
		
		msg = null;
		return true;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		switch (values[0]) {
		case 0:
			dlg.setMessage(msg);
			break;
		case 1:
			// The maximum is the larger of length and count, so an unknown length of -1 still
			// gives a bar, such as a maximum of 8192 at 8192 bytes.
			dlg.setMax(Math.max(values[1], values[2]));
			dlg.setProgress(values[2]);
			break;
		}
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		dlg.dismiss();
		// When stopped is set, neither the error dialog nor onSuccess runs.
		if (!stopped) {
			if (!result) {
				DialogUtil.showAlertDialog(context, msg, "错误", 
						"返回", null);
			} else {
				dlg.dismiss();
				// 下载完成
				onSuccess(filePath);
			}
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Empty hook that receives the saved path after a completed download.
	 */
	protected void onSuccess(String filePath) {
	}

	protected void onCancelled() {
		// user cancel downloading
		stopped = true;
		super.onCancelled();
	}
}
