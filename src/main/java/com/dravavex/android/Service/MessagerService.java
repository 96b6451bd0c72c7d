/*
 * A long-running Android service that keeps a socket connection to the push server through
 * SocketManager. A background thread connects, retrying once a second, and then logs in with the
 * device ID. A timer sends a heartbeat every 80 s, or reconnects when no packet has arrived for
 * 120 s. Received packets are answered and turned into ordered broadcasts on ACTION_Event, which
 * are limited to this app's package, and new messages also post a status-bar notification. Bound
 * clients in the same process read state through the inner Binder, and the service restarts itself
 * from onDestroy unless a client has turned auto-restart off.
 */
package com.dravavex.android.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.Service.Packets.LoginMobileReq;
import com.dravavex.android.Service.Packets.NotifyItemReceived;
import com.dravavex.android.Service.Packets.NotifyItemSend;
import com.dravavex.android.Service.Packets.PackBase;
import com.dravavex.android.Service.Packets.PackType;
import com.dravavex.android.Service.Packets.RegisterDeviceReq;
import com.dravavex.android.ZxswElf.Activities.SplashActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 通讯服务类
 * 
 */
public class MessagerService extends Service{

    private static final String Tag = MessagerService.class.getName();
    private static final String AppID = "";
    /**
     * Values of connectionState and of the "State" extra in connection broadcasts; NOT_CONNECT is
     * also the int field's default.
     */
    public static final int NOT_CONNECT = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    /**
     * Values of the "event" extra, each paired with its own extra: "State", "deviceToken" or
     * "msgID".
     */
    public static final int Event_ConnectionStateChanged = 1;
    public static final int Event_DeviceToken = 2;
    public static final int Event_NewMessage = 3;

    /** binder */
    private Binder binder;
    /** socket */
    private SocketManager socketManager;
    /** 连接线程 */
    private Thread ReconnectThread;
    /** 连接状态,取值为NOT_CONNECT、CONNECTING、CONNECTED */
    private int connectionState;
    /** 是否已被Activity绑定 */
    private boolean hasBind = false;
    /** 新消息提示标志，由绑定方设置；为 true 时不广播新消息事件 */
    private boolean msgNotify = false;
    /** 心跳定时器 */
    private Timer heartBeatTimer;
    /** 本地最后活动时间 */
    private Date lastActiveTime;
    /** 已连上的时间 */
    private Date connectTime;
    /** 是否退出service */
    private boolean stopped;
    /** 是否自动重启 */
    private boolean autoRestart;
    /** 登录前待发包队列 */
    private Queue<PackBase> sendQueue = new LinkedList<PackBase>();

    /** 设置连接状态 */
    private void SetConnectionState(int value){
        // Comparing before assigning keeps repeated calls with the same value silent. A failed
        // attempt in the retry loop still moves NOT_CONNECT to CONNECTING and back, so it sends
        // two broadcasts per second.
        boolean changed = connectionState != value;
        connectionState = value;
        // Nothing is broadcast before onCreate has created the binder.
        if (changed && binder != null){
            Intent intent = new Intent(ACTION_Event);
            intent.setPackage(getPackageName());
            intent.putExtra("event", Event_ConnectionStateChanged);
            intent.putExtra("State", value);
            sendOrderedBroadcast(intent, null);
        }
    }

    /** 确保连接中 */
    private synchronized void EnsureConnecting(){
        // Only one connection thread runs at a time, and synchronized stops the timer thread and
        // onStartCommand from both starting one.
        if (ReconnectThread == null || !ReconnectThread.isAlive()){
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    ExecuteConnect();
                }
            };
            ReconnectThread = new Thread(r);
            ReconnectThread.start();
        }
    }

    /** 停止连接 */
    private void StopConnecting(){
        if (ReconnectThread != null && ReconnectThread.isAlive()){
            try {
                // The interrupt wakes the thread from its retry sleep. The loop only exits once
                // stopped is true or the socket connects, which is why onDestroy sets stopped
                // first. The join waits at most 1 ms.
                ReconnectThread.interrupt();
                ReconnectThread.join(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ReconnectThread = null;
        }
        // The state is reset even when no thread was running.
        SetConnectionState(NOT_CONNECT);
    }

    @Override
    public void onCreate() {
        Log.d(Tag, "OnCreate");
        stopped = false;
        socketManager = new SocketManager();
        socketManager.SetPacketReceivedListener(new SocketManager.PacketReceivedListener() {
            @Override
            public void OnPacketReceived(SocketManager socketManager, PackBase pack) {
                MessagerService.this.OnPacketReceived(socketManager, pack);
            }
        });
        heartBeatTimer = new Timer();
        // The first tick runs at once (delay 0) and then every 80000 ms. While not connected, each
        // tick calls EnsureConnecting, and its guard keeps this from racing onStartCommand.
        heartBeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                OnTimerTick();
            }
        }, 0, 80000);

        binder = new Binder();
        // This is only cleared by an unbind intent that carries autoRestart=false.
        autoRestart = true;
        super.onCreate();
    }

    @Override
	public IBinder onBind(Intent intent) {
        Log.d(Tag, "OnBind");
        // Gates the new-message broadcast in OnPacketReceived.
        hasBind = true;
		return binder;
	}
	
    @Override
    public void onRebind(Intent intent) {
        Log.d(Tag, "ReBind");
        hasBind = true;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(Tag, "UnBind");
        hasBind = false;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A missing extra counts as true and leaves the flag alone. Once false, it stays false
            // for this instance.
            if(bundle.getBoolean("autoRestart", true) == false){
                autoRestart = false;
            }
        }
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(Tag, "OnStart");
        // Repeated start commands are harmless, since EnsureConnecting also skips the work while
        // its thread is alive.
        if(socketManager.IsConnected() == false){
            EnsureConnecting();
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
    
    @Override
    public void onDestroy() {
        Log.d(Tag, "OnDestroy");
        // Set first so the connect loop exits and later timer ticks do nothing before teardown.
        stopped = true;
        socketManager.Close();
        heartBeatTimer.cancel();
        StopConnecting();
        super.onDestroy();
        // The new instance runs onCreate again, so its autoRestart starts out true.
        if(autoRestart == true){
            Intent localIntent = new Intent();
            localIntent.setClass(this, MessagerService.class);
            startService(localIntent);
        }
    }

    /** 包接收处理 */
    private void OnPacketReceived(SocketManager socketManager, PackBase pack){
        // Any received packet counts as activity for the 120 s liveness check in OnTimerTick,
        // whereas heartbeats sent from here do not.
        lastActiveTime = new Date();
        switch (pack.getType()){
            case Pack_HeartBeatReq:
                PackBase respBeat = PackBase.newBuilder().setType(PackType.Pack_HeartBeatAck).build();
                socketManager.Send(respBeat);
                break;
            case Pack_NotifyItemSend:
                // The acknowledgement and the notification always happen. The broadcast is sent
                // only while bound and while the client has not set the new-message flag.
                NotifyReceivedCallback(pack.getNotifyItemSend());
                if (hasBind && !msgNotify) {
                    Intent intent = new Intent(ACTION_Event);
                    intent.setPackage(getPackageName());
                    intent.putExtra("event", Event_NewMessage);
                    intent.putExtra("msgID", pack.getNotifyItemSend().getMsgID());
                    sendOrderedBroadcast(intent, null);
                }
                ShowNotify(this, pack.getNotifyItemSend());
                break;
            case Pack_RegisterDeviceAck:
                OnGetDeviceToken(pack.getRegisterDeviceAck().getDeviceToken());
                break;
            case Pack_LoginMobileAck:
                // Queued packets wait for the server to accept the login, so registration requests
                // made while disconnected go out after it.
                SendQueuePackets();
                break;
        }
    }

    /** 发送队列中的包 */
    private void SendQueuePackets(){
        PackBase p;
        // Drains the queue in FIFO order, and an empty queue sends nothing.
        while (sendQueue.isEmpty() == false){
            p = sendQueue.poll();
            socketManager.Send(p);
        }
    }

    /** 取设备串号 */
    private synchronized String GetDeviceID(){
        final String key = "deviceID";

        // 优先取手机串号
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        String imei = telephonyManager.getDeviceId();
        // An ID that is null, empty or all zeros (for example "000000000000000") falls back to a
        // random UUID saved in preferences, so it stays stable across restarts. synchronized keeps
        // two concurrent callers from generating and saving different UUIDs.
        if (imei == null || imei.matches("^0*$")){
            // 取保底编号
            SharedPreferences sharedPref = getSharedPreferences("ZxswMessager", Context.MODE_PRIVATE);
            imei = sharedPref.getString(key, "");
            if (TextUtils.isEmpty(imei)){
                imei = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(key, imei);
                // commit writes synchronously before the ID is returned.
                editor.commit();
            }
        }

        return imei;
    }

    /** 获取设备推送 Token */
    private String GetDeviceToken(){
        final String key = "deviceToken";
        SharedPreferences sharedPref = getSharedPreferences("ZxswMessager", Context.MODE_PRIVATE);
        // When nothing is stored yet, a registration request is sent and the default is returned
        // at once. The real token arrives later through Pack_RegisterDeviceAck and
        // OnGetDeviceToken, and each call made before then sends another request.
        String deviceToken = sharedPref.getString(key, "");
        if ("".equals(deviceToken)){
            RegisterDeviceToken();
        }
        return deviceToken;
    }

    /** 获取设备推送Token回调 */
    private void OnGetDeviceToken(String deviceToken){
        final String key = "deviceToken";
        SharedPreferences sharedPref = getSharedPreferences("ZxswMessager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, deviceToken);
        // The token is saved before broadcasting, so receivers that call GetDeviceToken see it.
        editor.commit();

        Intent intent = new Intent(ACTION_Event);
        intent.setPackage(getPackageName());
        intent.putExtra("event", Event_DeviceToken);
        intent.putExtra("deviceToken", deviceToken);
        sendOrderedBroadcast(intent, null);
    }

    /** 获取MAC地址 */
    private String GetMacAddress() {
        String macAddress = "";
        try {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            // If the lookup throws, the initial value is returned.
            macAddress = wi.getMacAddress();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return macAddress;
    }

    /** 请求登录 */
    private void Login(Context context){
        String imei = GetDeviceID();
        LoginMobileReq loginMobileReq = LoginMobileReq.newBuilder().setDeviceID(imei).build();
        PackBase pack = PackBase.newBuilder().setType(PackType.Pack_LoginMobileReq)
                .setLoginMobileReq(loginMobileReq)
                .build();
        socketManager.Send(pack);
    }
    
    /** 请求Token */
    private void RegisterDeviceToken() {
        Log.d(Tag, "RegisterDeviceToken");
        String imei = GetDeviceID();
        RegisterDeviceReq registerDeviceReq = RegisterDeviceReq.newBuilder().setDeviceID(imei).setAppID(AppID).build();
        PackBase pack = PackBase.newBuilder().setType(PackType.Pack_RegisterDeviceReq)
                .setRegisterDeviceReq(registerDeviceReq)
                .build();
        // Packets queued while disconnected are flushed after the login ack. If the socket is
        // connected, the packet is sent directly.
        if (!socketManager.IsConnected()) {
            sendQueue.offer(pack);
        } else {
            socketManager.Send(pack);
        }
    }

    /**
     * 消息接收回调
     */
    private void NotifyReceivedCallback(NotifyItemSend request) {
        // Acknowledges each delivered message by its msgID.
        NotifyItemReceived rec = NotifyItemReceived.newBuilder().setAppID(AppID).setMsgID(request.getMsgID()).build();
        PackBase packRec = PackBase.newBuilder().setType(PackType.Pack_NotifyItemReceived).setNotifyItemReceived(rec).build();
        socketManager.Send(packRec);
    }

    /**
     * 显示消息提示
     */
    private void ShowNotify(Context context, NotifyItemSend request) {
        String msgID = request.getMsgID();
        // 跳转目标
        Intent intentToLaunch = new Intent(Intent.ACTION_MAIN);
        intentToLaunch.addCategory(Intent.CATEGORY_LAUNCHER);
        intentToLaunch.setClass(context, SplashActivity.class);
        intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intentToLaunch.putExtra("quickBoot", true);

        // 生成PendingIntent
        PendingIntent pi = PendingIntent.getActivity(context, 0, intentToLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

        // 状态栏内容
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Spanned html = Html.fromHtml(request.getContent());
        SpannableStringBuilder spannable = new SpannableStringBuilder(html);
        // Parsing the HTML and then dropping its spans leaves plain text; for example "<b>Hi</b>"
        // becomes "Hi".
        spannable.clearSpans();

        // 创建Notification
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(request.getTitle()).setContentText(spannable).setNumber(request.getBadge())
                .setTicker(dateFormat.format(request.getCreateTime().ToDate()) + " " + request.getTitle() + ":" + spannable)
                .setSmallIcon(R.drawable.ic_launcher).setContentIntent(pi)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .build();

        // 显示Notification
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed tag and id 0 make each new message replace the previous notification.
        nm.notify(Tag, 0, notification);
    }

	/** 异步连接执行体 */
	private void ExecuteConnect() {
        Log.d(Tag, "Connection Thread Start");
        // Closing first drops any half-open socket before reconnecting.
        socketManager.Close();
        SetConnectionState(NOT_CONNECT);
        while (stopped == false && !socketManager.IsConnected()) {
            try {
                Log.d(Tag, "Connecting...");
                SetConnectionState(CONNECTING);
                if (socketManager.Connect() == true) {
                    // Both timestamps restart on connect, so the liveness check starts fresh.
                    lastActiveTime = connectTime = new Date();
                    SetConnectionState(CONNECTED);
                    Login(this);
                    break;
                } else {
                    // 连接失败，稍后重试
                    SetConnectionState(NOT_CONNECT);
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ex) {
                // An interrupt during the sleep only logs, and the loop goes on until stopped is
                // true.
                ex.printStackTrace();
            }
        }

        Log.d(Tag, "Connection Thread Stop");
    }

    /** 定时器处理 */
    private void OnTimerTick(){
        Log.d(Tag, "timer_tick...");
        if (stopped == false) {
            // A tick sends a heartbeat only when the socket is connected, still receiving, and saw
            // a packet within 120 s. Any other case, or a failed send, falls through to reconnect.
            // For example, if the last packet came at 0 s, the tick at 80 s sends a heartbeat and
            // the tick at 160 s reconnects.
            if (socketManager.IsConnected() && socketManager.IsReceiving()) {
                if (lastActiveTime != null &&
                        (new Date()).getTime() - lastActiveTime.getTime() >= 120000) {
                    Log.d(Tag, "判定失败..." + lastActiveTime.toString());
                } else {
                    PackBase heartBeat = PackBase.newBuilder().setType(PackType.Pack_HeartBeatReq).build();
                    if (socketManager.Send(heartBeat)) {
                        return;
                    }
                }
            }
            EnsureConnecting();
        }
    }

    /**
     * One action string is shared by every broadcast, and receivers use the "event" extra to tell
     * them apart.
     */
    public static final String ACTION_Event = "MessagerService_Event";

    /**
     * 宿主期本地绑定器
     */
    public class Binder extends android.os.Binder {

        public int GetConnectionState(){
            return connectionState;
        }

        public Date GetConnectionTime() { return connectTime; }

        public String GetDeviceToken(){
            return MessagerService.this.GetDeviceToken();
        }

        public String GetDeviceID(){
            return MessagerService.this.GetDeviceID();
        }

        /**
         * Setting this to true suppresses Event_NewMessage broadcasts, but the notification is
         * still shown.
         */
        public void SetNewMsgNotify(boolean value){
            msgNotify = value;
        }
    }
}
