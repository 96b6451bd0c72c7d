package com.dravavex.android.ZxswElf.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dravavex.android.IEventHandler;
import com.dravavex.android.ZxswElf.MainApplication;
import com.dravavex.android.ZxswElf.MyServiceManager;
import com.dravavex.android.ZxswElf.Net.APINotifyGetMessage;
import com.dravavex.android.ZxswElf.Net.APINotifyMsgSetState;
import com.dravavex.android.ZxswElf.Net.HttpHelper;
import com.dravavex.android.ZxswElf.Net.HttpRunner;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.Views.LviMessageItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.http.client.methods.HttpPost;

public class MessageFragment extends Fragment {
    //变量----------------------------------------------------------------------
    private static final String Tag = MessageFragment.class.getName();
    /**
     * Page size sent as top on every message query.
     */
    final int top = 10;
    PullToRefreshListView listView1;
    private boolean firstCreate;
    private ArrayList<MessageItemEx> list;
    private MessageAdapter adapter;
    int viewMode = MODE_VIEW_ALL;
    static final int MODE_VIEW_ALL = 0;
    static final int MODE_VIEW_MARKED = 1;
    static final int MODE_VIEW_HIDDEN = 2;
    private boolean newMsgNotified;
    private boolean paused;


    //函数-----------------------------------------------------------------------

    //生命周期函数
    @Override
    public void onAttach(Activity activity){
        // Registration happens here, so notifications can arrive before any view exists; the
        // handler then relies on paused to decide what to do.
        super.onAttach(activity);
        //注册事件
        MyServiceManager.getInstance().NewMessageReceived.Add(serviceManager_NewMessageReceived);
    }

    @Override
    public void onDetach(){
        super.onDetach();
        MyServiceManager.getInstance().NewMessageReceived.Remove(serviceManager_NewMessageReceived);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // onCreate runs once per instance, but onCreateView can run again when the view is
        // rebuilt. The flag limits the initial query to the first view, and later views reuse the
        // kept list and adapter.
        firstCreate = true;
        // Until the first onResume, arriving notifications only raise the tab badge instead of
        // triggering a query.
        paused = true;
        list = new ArrayList<MessageItemEx>();
        // The adapter keeps this same list object, so every change made to list is what the
        // ListView shows after notifyDataSetChanged. list must never be reassigned.
        adapter = new MessageAdapter(list);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(Tag, "CreateView");
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        //初始化控件
        InitialComponents(rootView);

        //第一次创建
        if(firstCreate){
            firstCreate = false;
            QueryMessage(0,0);
        }
        return rootView;

    }

    @Override
    public void onPause(){
        super.onPause();
        Log.d(Tag, "pause");
        paused = true;
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d(Tag, "resume");
        paused = false;
        //全部清除未读状态
        clearAllUnreadFlag();

        //如果在paused过程中有notify的消息到达，那么刷新一下
        if(newMsgNotified){
            QueryNewMessage();
            newMsgNotified = false;
        }
    }



    // 初始化控件
    private void InitialComponents(View rootView){
        //下拉刷新组件的初始化-----------------------------------------
        listView1 = (PullToRefreshListView) rootView.findViewById(R.id.listView1);
        listView1.setOnRefreshListener(listView1_OnRefreshListener);
        listView1.setAdapter(adapter);

    }

    //以下为菜单部分--------------------------------------------------------
    //添加菜单按钮
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu before inflating, so only the entries from R.menu.main
        // show.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
    }

    //获取菜单动作
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case R.id.action_Edit:
                StartEditMode();
                break;
            case R.id.action_view_all:
                item.setChecked(true);
                ChangeViewMode(MODE_VIEW_ALL);
                break;
            case R.id.action_view_marked:
                item.setChecked(true);
                ChangeViewMode(MODE_VIEW_MARKED);
                break;
            case R.id.action_view_hidden:
                item.setChecked(true);
                ChangeViewMode(MODE_VIEW_HIDDEN);

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //处理拉取消息的自定义函数---------------------------------------------------
    //拉取新消息
    public void QueryNewMessage(){
        QueryMessage(0, 0);
    }

    //拉取旧消息
    public void QueryOldMessage(){
        int beforeID = 0;
        if(list.size() > 0){
            // The list is kept in descending msgID order, so the last entry is the oldest loaded
            // message and becomes the before bound of the next page. With an empty list this stays
            // 0 and the call acts like a fresh query.
            beforeID = list.get(list.size()-1).item.msgID;
        }
        int afterID = 0;
        QueryMessage(beforeID, afterID);
    }

    //查询通知,实际执行的访问操作
    private void QueryMessage(int beforeID, int afterID){
        boolean marked = false;
        boolean hidden = false;
        switch (viewMode){
            case MODE_VIEW_ALL:
                marked = false;
                hidden = false;
                break;
            case MODE_VIEW_MARKED:
                marked = true;
                hidden = false;
                break;
            case MODE_VIEW_HIDDEN:
                marked = false;
                hidden = true;
                break;
        }
        // A request with no before bound counts as a refresh from the top, so its result updates
        // the header label. This includes the initial query, view-mode changes, and
        // QueryOldMessage on an empty list.
        MessageReceivedCallback callBack = new MessageReceivedCallback(beforeID == 0);
        OnMessageReceiving(beforeID, afterID, top, marked, hidden, callBack);
    }


    //启动多选模式
    private void StartEditMode(){
        adapter.EditMode = true;
        //清空所有的选择
        for(MessageItemEx itemEx : list){
            // The selection starts empty every time edit mode opens.
            itemEx.Checked = false;
        }
        ((ActionBarActivity) getActivity()).startSupportActionMode(mActionModeCallback);
        adapter.notifyDataSetChanged();
    }

    //切换查看模式
    private void ChangeViewMode(int viewMode){
        this.viewMode = viewMode;
        //1.清空
        list.clear();
        adapter.notifyDataSetChanged();
        //2.重新查询
        QueryMessage(0,0);

    }

    //取出所有选中消息的ID
    private ArrayList<Integer> GetAllSelectedMsgID(){
        ArrayList<Integer> chklst = new ArrayList<Integer>();
        for(MessageItemEx item : list){
            if(item.Checked){
                chklst.add(Integer.valueOf(item.item.msgID));
            }
        }
        return chklst;
    }

    //--------------------------------------------------------------------------------

    //事件处理
    //下拉刷新控件的回调事件
    PullToRefreshBase.OnRefreshListener2<ListView> listView1_OnRefreshListener =
            new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            QueryNewMessage();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            QueryOldMessage();
        }
    };

    //多选模式对应的ActionBar的回调类
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback(){

        @Override
        public boolean onCreateActionMode(final ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.menu_lv_context, menu);
            MenuItem m1 = menu.findItem(R.id.lvi_mark);
            MenuItem m2 = menu.findItem(R.id.lvi_hide);
            switch (viewMode){
                case MODE_VIEW_ALL:
                    m1.setTitle(R.string.btn_mark);
                    m2.setTitle(R.string.btn_hide);
                    break;
                case MODE_VIEW_MARKED:
                    m1.setTitle(R.string.btn_cancelmark);
                    m2.setTitle(R.string.btn_hide);
                    break;
                case MODE_VIEW_HIDDEN:
                    m1.setTitle(R.string.btn_mark);
                    m2.setTitle(R.string.btn_cancelhide);
                    break;
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Titles are set once in onCreateActionMode from viewMode; returning false reports
            // that prepare changed nothing.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
            switch(menuItem.getItemId()){
                case R.id.lvi_mark:
                    OnMark(actionMode);
                    return true;
                case R.id.lvi_hide:
                    OnHide(actionMode);
                    return true;
                case R.id.lvi_delete:
                    OnDelete(actionMode);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            adapter.EditMode = false;
            adapter.notifyDataSetChanged();//要求更新视图
        }


        //标记消息查看,针对选中的所有消息
        private void OnMark(final ActionMode actionMode)
        {
            //首先从Ex对象中将ID取出来
            ArrayList<Integer> chkItems = GetAllSelectedMsgID();
            if (chkItems.size() <= 0)
            {
                // finish() ends the action mode, and onDestroyActionMode turns off EditMode and
                // refreshes the adapter, so no separate notify is needed here.
                actionMode.finish();
                return;
            }
            //明确新状态
            final boolean mark = viewMode != MODE_VIEW_MARKED;
            //主动修改原有数据
            OnMessageSetState(chkItems,mark,null,null);
            // The local flags change at once, without waiting for the server reply. A failed
            // request only shows a toast.
            for (MessageItemEx item : list)
            {
                if (item.Checked)
                {
                    item.item.Marked=mark;
                }
            }
            //弹出actionMode
            actionMode.finish();
        }

        //隐藏消息处理
        private void OnHide(final ActionMode actionMode)
        {
            //首先从Ex对象中将ID取出来
            ArrayList<Integer> chkItems = GetAllSelectedMsgID();
            if (chkItems.size() <= 0)
            {
                actionMode.finish();
                return;
            }
            //明确新状态
            final boolean hide = viewMode != MODE_VIEW_HIDDEN;
            //发起请求
            OnMessageSetState(chkItems,null,hide,null);
            //移除数据项目
            for(int i = list.size() - 1; i >=0; i--){
                MessageItemEx item = list.get(i);
                if(item.Checked){
                    list.remove(i);
                }
            }

            actionMode.finish();
        }

        //删除消息
        private void OnDelete(final ActionMode actionMode)
        {
            //首先从Ex对象中将ID取出来
            final ArrayList<Integer> chkItems = GetAllSelectedMsgID();
            if (chkItems.size() <= 0)
            {
                actionMode.finish();
                return;
            }

            //构造并显示AlertDialog
            new AlertDialog.Builder(MessageFragment.this.getActivity()).
                    setTitle("提示").
                    setMessage("是否要删除所选"+ chkItems.size() +"条消息？(此操作不可恢复)").
                    setPositiveButton("确定",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //进一步操作：明确删除操作
                            OnMessageSetState(chkItems,null,null,true);
                            //移除数据项目
                            for(int i = list.size() - 1; i >=0; i--){
                                MessageItemEx item = list.get(i);
                                if(item.Checked){
                                    list.remove(i);
                                }
                            }

                            actionMode.finish();
                        }
                    }).
                    setNegativeButton("取消",null).
                    show();
        }
    };


    /**
     * Pairs a server message with its row's checkbox state, which is kept here so it survives view
     * recycling.
     */
    private static class MessageItemEx{
        public MessageItemEx(APINotifyGetMessage.Resp.MessageItem messageItem){
            item = messageItem;
        }
        public APINotifyGetMessage.Resp.MessageItem item;
        public boolean Checked;
    }
    private class MessageAdapter extends BaseAdapter{
        public MessageAdapter(ArrayList<MessageItemEx> initialList){
            // This field shadows the fragment's list but holds the same object.
            list = initialList;
        }

        public boolean EditMode;
        private ArrayList<MessageItemEx> list;

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row IDs are the message IDs.
            return list.get(position).item.msgID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LviMessageItem lvi;
            if(convertView == null){
                lvi = new LviMessageItem(parent.getContext());

            }else{
                lvi = (LviMessageItem) convertView;
            }

            //获得数据
            final MessageItemEx itemEx = list.get(position);
            final APINotifyGetMessage.Resp.MessageItem item = list.get(position).item;
            lvi.SetModel(item);

            //多选框需要流程控制
            lvi.chkSelected.setVisibility(EditMode ? View.VISIBLE : View.GONE);
            /*
             * 数据联动
             */
            lvi.chkSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    //复选框状态变更后反馈状态
                    //因为是新对象从头创建的，所以该动作极有可能被反复触发
                    //而且调用setChecked()会触发此回调，这将导致在某种情况下进入死循环
                    //所以绝对不可调用setChecked()
                    itemEx.Checked = b;
                }
            });
            //重要，必须的步骤
            lvi.chkSelected.setChecked(itemEx.Checked);

            final int idx = position;
            lvi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //这里表明已经读过了
                    Log.d(Tag,"click:"+Integer.toString(idx));
                    // Marks the message read on the device only; the count is then reported again
                    // to update the badge.
                    item.FirstRead = false;
                    ((LviMessageItem)view).SetReadState(false);
                    ReportUnreadMsgCount();
                }
            });
            lvi.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View view) {
                    Log.d(Tag,"long click:"+Integer.toString(idx));
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });
            return lvi;
        }
    }


    //----------------------
    //回调及事件
    //1.一个接受被定义为回调
    private class MessageReceivedCallback implements IMessageReceivedCallback{
        private boolean isTop;
        public MessageReceivedCallback(boolean top){
            isTop = top;
        }

        @Override
        public void OnMessageReceived(ArrayList<APINotifyGetMessage.Resp.MessageItem> messages) {
            // Header layout for pull-down results, footer layout for pull-up results.
            ILoadingLayout layout = listView1.getLoadingLayoutProxy(isTop, !isTop);
            //首先是一个错误处理,null指针
            String timeStr = new SimpleDateFormat("HH:mm").format(new Date());
            if(messages == null){
                layout.setLastUpdatedLabel("上次更新：" + timeStr + " 查询错误");
            }
            //接下来处理messages为空列表的情况
            else if(messages.size() <= 0){
                if (isTop)
                {
                    //下拉更新没有获得新的数据
                    layout.setLastUpdatedLabel("上次更新：" + timeStr);
                }
                else
                {
                    //上拉更新没有获得新的数据
                    layout.setLastUpdatedLabel("已经到底啦...");
                }
            }
            //最后是完全正常的返回
            else{
                //具体过程：新数据和旧数据之间是可能会有空洞的。
                //例如旧数据范围是 15~5 而新数据范围是 95~85 。这就必须完全清除旧数据。
                //获取最低的
                int minID = messages.get(messages.size() - 1).msgID;
                // minID is the oldest ID in the batch, since batches arrive newest first. The
                // batch is merged only when minID is not above the newest ID already shown, so the
                // two ranges touch or overlap. Otherwise there is a gap and the list is replaced.
                // Example: with a list of 15..5, a batch of 95..86 gives 86 > 15, so the list is
                // replaced. A batch of 20..11 gives 11 <= 15, so it is merged. An older page of
                // 4..1 also merges, at the tail.
                if(list.size() > 0 && minID <= list.get(0).item.msgID){
                    //逐一寻找insert位置（列表按msgID降序排列）
                    int selectPos;
                    for(APINotifyGetMessage.Resp.MessageItem item : messages){
                        // Each new item scans from the tail toward the head, past every entry
                        // whose ID is not above its own, then steps forward one. That gives the
                        // index just after the last larger ID. Example: with 15,12,9, item 10
                        // stops at 12 (index 1) and goes in at 2, giving 15,12,10,9. Item 12 lands
                        // on index 1, which already holds 12, so it is skipped.
                        selectPos = list.size() - 1;
                        while(selectPos >= 0 && item.msgID >= list.get(selectPos).item.msgID){
                            --selectPos;
                        }
                        ++selectPos;
                        //如果已经存在这个消息项了，就不要再插入了
                        if(selectPos < list.size() && list.get(selectPos).item.msgID == item.msgID)
                            continue;
                        list.add(selectPos,new MessageItemEx(item));
                    }
                    layout.setLastUpdatedLabel("上次更新：" + timeStr);
                }
                else
                {
                    //数据间存在空洞或原有数据为空，清空原有数据
                    list.clear();
                    //逐一插入新数据
                    for (APINotifyGetMessage.Resp.MessageItem item : messages)
                    {
                        list.add(new MessageItemEx(item));
                    }
                    // After a replace, the label is set on both header and footer.
                    listView1.getLoadingLayoutProxy().setLastUpdatedLabel("上次更新：" + timeStr);
                }
                //无论如何都要更新视图
                adapter.notifyDataSetChanged();
            }
            //处理完成后无论成功与否，都要停止刷新动画
            listView1.onRefreshComplete();
            //最后一步，向Activity报告未读信息数量
            ReportUnreadMsgCount();
        }


    }

    /**
     * Counts messages still flagged FirstRead and passes that number to the host.
     */
    private void ReportUnreadMsgCount()
    {
        int count=0;
        for(MessageItemEx item : list){
            if (item.item.FirstRead)
                count++;
        }

        OnReportUnreadCount(count);
    }

    //全部清除未读标记
    private void clearAllUnreadFlag(){
        for(MessageItemEx item : list){
            item.item.FirstRead = false;
        }
        adapter.notifyDataSetChanged();
        OnReportUnreadCount(0);
    }

    public interface IMessageReceivedCallback {
        //调用约束：
        //(1)空指针表示服务器内部错误
        void OnMessageReceived(ArrayList<APINotifyGetMessage.Resp.MessageItem> messages);
    }

    //2.一个输出过程
    public void OnMessageReceiving(int beforeID, int afterID,
                                   int top, boolean marked, boolean hidden,
                                   final IMessageReceivedCallback callback){
        //请求部分
        APINotifyGetMessage.Req req = new APINotifyGetMessage.Req();
        req.before = beforeID;
        req.after = afterID;
        req.top = top;
        // The flags are written only when true, leaving the request's defaults otherwise.
        if(marked)
            req.marked = marked;
        if(hidden)
            req.hidden = hidden;
        HttpPost post = HttpHelper.CreatePost(APINotifyGetMessage.Url, req.serialize());
        HttpRunner.AddTask(post, new HttpRunner.ResponseProcessing<APINotifyGetMessage.Resp> () {
            //延迟处理
            @Override
            public APINotifyGetMessage.Resp ConvertType(String responseData)
            {
                return new APINotifyGetMessage.Resp(responseData);
            }

            //状态反馈
            @Override
            public void PostProcess(APINotifyGetMessage.Resp response) {
                // On a server or network error a toast is shown and the callback still runs,
                // receiving null.
                ArrayList<APINotifyGetMessage.Resp.MessageItem> lst = new ArrayList<APINotifyGetMessage.Resp.MessageItem>();
                if(response != null){
                    if(response.StatusCode == 0){
                        //复制数据到lst是因为系统自带的对象Object[] 和 ArrayList类型不匹配，没继承关系
                        Collections.addAll(lst,response.MsgItems);
                    }else{
                        //弹出错误
                        Toast.makeText(MainApplication.getInstance(), response.ErrorMessage, Toast.LENGTH_LONG).show();
                        lst = null;
                    }
                }else{
                    //网络连接错误（HTTP错误）
                    Toast.makeText(MainApplication.getInstance(), "网络错误，请稍后再试。", Toast.LENGTH_LONG).show();
                    lst = null;
                }
                callback.OnMessageReceived(lst);
            }
        });
    }

    //消息状态设置
    //input: MsgID 列表
    //       Mark 标记
    //       Hide 隐藏
    //       Delete 删除
    //output:
    //       获取反馈：若失败则弹出吐司提示即可，若成功则不需要进一步处理
    public void OnMessageSetState(ArrayList<Integer> msgIDList, Boolean markValue,
                                  Boolean hideValue, Boolean deleteValue)
    {
        //请求部分
        APINotifyMsgSetState.Req req = new APINotifyMsgSetState.Req();
        req.msgID.addAll(msgIDList);
        req.mark = markValue;
        req.hide = hideValue;
        req.delete = deleteValue;

        HttpPost post = HttpHelper.CreatePost(APINotifyMsgSetState.Url, req.serialize());
        HttpRunner.AddTask(post , new HttpRunner.ResponseProcessing<APINotifyMsgSetState.Resp> () {

            @Override
            public APINotifyMsgSetState.Resp ConvertType(String responseData) {
                return new APINotifyMsgSetState.Resp(responseData);
            }

            @Override
            public void PostProcess(APINotifyMsgSetState.Resp response) {
                if (response != null)
                {
                    if (response.StatusCode != 0)
                    {
                        //弹出错误
                        Toast.makeText(MainApplication.getInstance(), response.ErrorMessage, Toast.LENGTH_LONG).show();
                    }
                }else{
                    //网络连接错误（HTTP错误）
                    Toast.makeText(MainApplication.getInstance(), "网络错误，请稍后再试。", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    //当有未读消息状态时，处理这些数据
    private IEventHandler<MyServiceManager.NotifyMessageEventArgs> serviceManager_NewMessageReceived = new IEventHandler<MyServiceManager.NotifyMessageEventArgs>() {

        @Override
        public void Run(Object sender, MyServiceManager.NotifyMessageEventArgs args) {
            //判定paused状态，来决定是直接刷新，还是更新一个状态
            if(paused){
                Log.d(Tag, "received_paused");
                if(getActivity() instanceof ITabBadge){
                    ITabBadge activity = (ITabBadge)getActivity();
                    activity.OnTabBadgeIncrease(1);
                    newMsgNotified = true;
                }
            }else{
                Log.d(Tag, "received_active");
                //重新查询最新的消息
                QueryMessage(0, 0);
            }


        }
    };

    public interface ITabBadge{
        void OnTabBadgeIncrease(int increaseNumber);
        void OnTabBadgeUpdate(String headMsg);
    }

    public void OnReportUnreadCount(int count)
    {
        if (getActivity() instanceof ITabBadge)
        {
            ITabBadge activity = (ITabBadge) getActivity();
            //如果count大于零，那么就更新为这个值，否则清除
            activity.OnTabBadgeUpdate(count > 0 ? Integer.toString(count) : null);
        }

    }

}
