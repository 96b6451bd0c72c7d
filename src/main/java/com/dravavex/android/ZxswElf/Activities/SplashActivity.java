/*
 * Shows a splash screen while the HTTP layer is set up and the background service is bound, then
 * opens LoginActivity. onCreate sets up networking and starts a worker thread that binds the
 * service. The worker posts messages 1, 2 and 3 to a handler, which updates the status label and
 * finally starts the login screen. MainApplication's shared isExiting flag is cleared on creation
 * and checked on resume, so the splash closes itself when the app is exiting.
 */
package com.dravavex.android.ZxswElf.Activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.TextView;

import com.dravavex.android.ZxswElf.MainApplication;
import com.dravavex.android.ZxswElf.MyServiceManager;
import com.dravavex.android.ZxswElf.Net.HttpHelper;
import com.dravavex.android.ZxswElf.Net.HttpRunner;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.Views.WPProgressBar;

import java.util.Random;

public class SplashActivity extends ActionBarActivity {
	private static final String Tag = SplashActivity.class.getName();
	WPProgressBar progBar;
	TextView lblStat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().isExiting = false;
		setContentView(R.layout.activity_splash);
		InitialComponents();
		ActionBar bar = getSupportActionBar();
		bar.hide();
		// The HTTP client and the runner are set up here, before any later screen sends requests.
		HttpHelper.InitClient();
		HttpRunner.Init();
		
		// When the quickBoot extra is true, the worker thread skips the startup delay.
		quickBoot = getIntent().getBooleanExtra("quickBoot", false);
		
		ThreadStartService();
	}
	
	boolean quickBoot;

	private void InitialComponents() {
		progBar = (WPProgressBar)findViewById(R.id.progBar);
		lblStat = (TextView)findViewById(R.id.lbl_stat);
	}
	
	@Override
	protected void onResume() {
		Log.d(Tag, "onResume");
		super.onResume();
		progBar.StartAnimation();
		// If isExiting was set while this screen was in the background, it finishes instead of
		// staying visible.
		if(MainApplication.getInstance().isExiting) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		Log.d(Tag, "onPause");
		super.onPause();
		progBar.StopAnimation();
	}
	
	@Override
	protected void onDestroy() {
		MyServiceManager.getInstance().UnBind(this);
		super.onDestroy();
	}
	
	private void ThreadStartService() {
	    Runnable runnable = new Runnable() {
	        @Override
	        public void run() {
				MyServiceManager svcMgr = MyServiceManager.getInstance();
				svcMgr.BeginBind(SplashActivity.this);
				handler.sendEmptyMessage(1);
				// Messages are sent before and after EndBind, so the label shows progress across
				// the bind.
				svcMgr.EndBind();

				handler.sendEmptyMessage(2);
				
				if(!quickBoot) {
					try {
						Random r = new Random();
						// The delay runs from 1000 to 1499 ms, because nextInt(500) returns 0 to
						// 499.
						Thread.sleep(1000 + r.nextInt(500)); //at least 1 sec
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
	            handler.sendEmptyMessage(3);
	        }
	    };    
	    new Thread(runnable).start();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	   		switch(msg.what) {
				case 1:
					lblStat.setText("初始化服务...");
					break;
				case 2:
					lblStat.setText("准备启动...");
					break;
				case 3:
					Intent intent = new Intent();  
	                intent.setClass(SplashActivity.this, LoginActivity.class);  
	                // CLEAR_TOP removes any activities above an existing LoginActivity in the task
	                // instead of stacking a new one on top.
	                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(intent);
					break;
				default:
					break;
	   		}
		}
	};
}
