/*
 * Connects the app to MessagerService and turns its broadcasts into events. BeginBind binds to the
 * service and registers a broadcast receiver on a background thread. The ServiceConnection then
 * stores the binder and releases a mutex that EndBind waits on, and calls such as GetDeviceID go
 * through that binder. Service broadcasts become three events (new message, connection state
 * change and device token), raised through the public EventHandler fields. GetDeviceToken(int)
 * uses both paths: it asks the binder first and falls back to waiting for the token event. One
 * shared instance is reached through getInstance.
 */
package com.dravavex.android.ZxswElf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dravavex.android.EventArgs;
import com.dravavex.android.EventHandler;
import com.dravavex.android.IEventHandler;
import com.dravavex.android.Mutex;
import com.dravavex.android.Service.MessagerService;

public class MyServiceManager {
	private static final String Tag = MyServiceManager.class.getName();
	
	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance.
	 */
	private static MyServiceManager instance = new MyServiceManager();
	public static MyServiceManager getInstance()
	{
		return instance;
	}
	
	public EventHandler<NotifyMessageEventArgs> NewMessageReceived = new EventHandler<NotifyMessageEventArgs>();
	public EventHandler<EventArgs> ConnectionStateChanged = new EventHandler<EventArgs>();
	public EventHandler<DeviceTokenEventArgs> DeviceTokenRegistered = new EventHandler<DeviceTokenEventArgs>();
	
	
	private MessagerService.Binder binder;
	/**
	 * Last state value received in a connection-state broadcast; it stays 0 until the first one
	 * arrives.
	 */
	private int connectionState;
	private MyServiceManager()
	{
		
	}
	
	/**
	 * Released by onServiceConnected and awaited by EndBind, which links the asynchronous bind to
	 * a caller that needs the binder.
	 */
	private Mutex mutex = new Mutex(false);
	private void OnNewMessageReceived(NotifyMessageEventArgs e) {
		NewMessageReceived.Invoke(this, e);
	}
	private void OnConnectionStateChanged(EventArgs e) {
		ConnectionStateChanged.Invoke(this, e);
	}
	private void OnDeviceTokenRegistered(DeviceTokenEventArgs e) {
		DeviceTokenRegistered.Invoke(this, e);
	}
	
	
	
	public int getConnectionState() {
		return connectionState;
	}
	
	public void StartService()
	{
		Application app = MainApplication.getInstance();
		    Intent intent = new Intent(app, MessagerService.class);
		    app.startService(intent);
	}
	
	public void BeginBind(final Context ctx)
	{
		Log.d(Tag, "Bind - "+ ctx.getClass().getName() + " thread: "
				+ Thread.currentThread().getId());
		// Binding and receiver registration run on a new thread, so BeginBind returns at once;
		// call EndBind to block until the service is connected.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				Log.d(Tag, " thread: " + Thread.currentThread().getId());
				Intent intent = new Intent(ctx, MessagerService.class);
		    	ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		    	IntentFilter filter = new IntentFilter(MessagerService.ACTION_Event);  
		    	// The permission argument means only broadcasters holding that permission reach
		    	// this receiver.
		    	ctx.registerReceiver(receiver, filter, "com.dravavex.android.ZxswElf.permission.MESSAGER_EVENT", null);
			}
			
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	public void EndBind()
	{
		// Blocks until onServiceConnected releases the mutex, so once this returns the binder has
		// been set.
		mutex.WaitOne();
		Log.d(Tag, "BindEnd");
	}
	
	public void UnBind(final Context ctx)
	{
		Log.d(Tag, "UnBind - "+ ctx.getClass().getName());
		// Undoes both registrations made by BeginBind; ctx should be the same context that was
		// passed there.
		ctx.unbindService(connection);   
		ctx.unregisterReceiver(receiver);
	}
	
	
	private ServiceConnection connection = new ServiceConnection() {  
        @Override  
        public void onServiceDisconnected(ComponentName componentName) {  
            // After a disconnect the binder is null until onServiceConnected runs again, so calls
            // that go through it need a live connection.
            binder = null;  
        }  

        @Override  
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {  
            binder = (MessagerService.Binder) iBinder;  
            mutex.Release();
            Log.d(Tag, "connected thread: " + Thread.currentThread().getId());
        }  
    };  
    
    private BroadcastReceiver receiver = new BroadcastReceiver() {  
    	  
        @Override  
        public void onReceive(Context context, Intent intent) {  
        	String action = intent.getAction();  
        	Bundle bundle = intent.getExtras();
        	if(MessagerService.ACTION_Event.equals(action))
        	{
        		// Each broadcast carries one event code under "event"; codes other than the three
        		// handled below are ignored.
        		int e = bundle.getInt("event");
        		switch(e)
        		{
        		case MessagerService.Event_NewMessage:
        		{
        			// The message ID arrives as a string and is parsed to int before the event is
        			// raised.
        			int msgID = Integer.parseInt(bundle.getString("msgID"));
        			OnNewMessageReceived(new NotifyMessageEventArgs(msgID));
        			break;
        		}
        		case MessagerService.Event_ConnectionStateChanged:
        		{
        			connectionState = bundle.getInt("State");
        			OnConnectionStateChanged(EventArgs.Empty);
        			break;
        		}
        		case MessagerService.Event_DeviceToken:
        		{
        			String deviceToken = bundle.getString("deviceToken");
        			OnDeviceTokenRegistered(new DeviceTokenEventArgs(deviceToken));
        			break;
        		}
        		}
        	}
        } 
    }; 
    
    
    /**
     * 获得设备ID。
     */
    public String GetDeviceID()
    {
    	// Needs a live connection: binder is set only in onServiceConnected, so call this after
    	// EndBind has returned.
    	return binder.GetDeviceID();
    }
    
    /**
     * 获得设备Token。
     */
    public String GetDeviceToken()
    {
    	return binder.GetDeviceToken();
    }
    
    /**
     * 开关新消息提示功能
     */
    public void SetNewMsgNotify(boolean isNotify)
    {
    	binder.SetNewMsgNotify(isNotify);
    }

    public String GetDeviceToken(int timeout)
    {
    	Log.d(Tag, "获取token");
    	final Mutex m = new Mutex(false);
    	final String[] result = new String[1];
    	IEventHandler<DeviceTokenEventArgs> callBack = new IEventHandler<DeviceTokenEventArgs>() {

			@Override
			public void Run(Object sender, DeviceTokenEventArgs e) {
				result[0] = e.getDeviceToken();
				m.Release();
			}
		}; 
		// The callback is added before the binder is asked, so a token broadcast arriving between
		// the query and the wait is not missed.
		DeviceTokenRegistered.Add(callBack);
		String token = GetDeviceToken();
    	Log.d(Tag, "token:" + token);
		if(!TextUtils.isEmpty(token))
		{
			result[0] = token;
		}
		else{
			// Null or empty token: wait up to timeout for the token event; if none arrives,
			// result[0] stays null and null is returned.
			m.WaitOne(timeout);
		}
		// Removing the callback in both branches keeps later token broadcasts from writing into
		// this finished call's array.
		DeviceTokenRegistered.Remove(callBack);
		return result[0];
    }
    
	public static final class NotifyMessageEventArgs extends EventArgs
	{
		private int msgID;
		public NotifyMessageEventArgs(int msgID)
		{
			this.msgID = msgID;
		}
		public int getMsgID() {
			return msgID;
		}
		
	}
	
	public static final class DeviceTokenEventArgs extends EventArgs
	{
		private String deviceToken;
		public DeviceTokenEventArgs(String deviceToken)
		{
			this.deviceToken = deviceToken;
		}
		public String getDeviceToken() {
			return deviceToken;
		}
		
	}
}
