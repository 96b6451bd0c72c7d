/*
 * List row for one message. SetModel fills in the title, the HTML content with clickable links,
 * the sender, a date shortened to "今天 HH:mm" for same-day messages, and the marked and read
 * indicators. Link spans are rebuilt as URLSpan2, which shows the sheet ID of a zxsw: link in a
 * toast instead of opening it; other links keep URLSpan's default handling.
 */
package com.dravavex.android.ZxswElf.Views;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavex.android.ZxswElf.Net.APINotifyGetMessage;
import com.dravavex.android.ZxswElf.R;
import com.dravavex.android.ZxswElf.Utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

public class LviMessageItem extends RelativeLayout {

	public TextView lblTitle, lblContent, lblAuthor, lblDate; 
	
	public CheckBox chkSelected;
	
	public ImageView imgMarked;
	
	public RelativeLayout Container;
	
	public LviMessageItem(Context context) {
		this(context, null);
	}

	public LviMessageItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.lvi_messageitem, this);
		InitialComponents();
	}

	private void InitialComponents() {
		lblTitle = (TextView) findViewById(R.id.textView1);
		lblContent = (TextView) findViewById(R.id.textView2);
		lblAuthor = (TextView) findViewById(R.id.textView3);
		lblDate = (TextView) findViewById(R.id.textView4);
		chkSelected = (CheckBox) findViewById(R.id.checkBox1);
		imgMarked = (ImageView) findViewById(R.id.imageView1);
		Container = (RelativeLayout) findViewById(R.id.msgContainer);
	}

	/**
	 * FirstRead true selects the unread background, and false selects the normal one.
	 */
	public void SetReadState(boolean FirstRead){
		if(FirstRead)
			Container.setBackgroundResource(R.drawable.bg_msg_unread);
		else
			Container.setBackgroundResource(R.drawable.bg_msg);
	}
	
	public void SetMarked(boolean marked){
		if(marked){
			imgMarked.setVisibility(View.VISIBLE);
		}else{
			// GONE also frees the icon's space in the layout, unlike INVISIBLE.
			imgMarked.setVisibility(View.GONE);
		}
	}
	
	public void SetModel(APINotifyGetMessage.Resp.MessageItem msgItem){
		lblTitle.setText(msgItem.Title);
		lblContent.setText(CreateSpannedText(msgItem.Content));
		// LinkMovementMethod is what routes taps on the text to the spans' onClick.
		lblContent.setMovementMethod(LinkMovementMethod.getInstance());
		// A null or empty FromMgrName falls back to the fixed sender name.
		lblAuthor.setText("来自 " + (TextUtils.isEmpty(msgItem.FromMgrName) ? "示例公司" : msgItem.FromMgrName));
		Date date = Utils.parseTime(msgItem.CreateTime, "yyyy-MM-dd HH:mm");
		String strDate = msgItem.CreateTime;
		if(date != null){
			Date today = Utils.getToday();
			// The date is shown as 今天 plus the time when it lies at or after getToday's value and
			// less than 86400000 ms (one day) later. If that value is midnight, 14:05 today gives
			// a diff of 50,700,000 and shows 今天 14:05. Otherwise, or when parsing gives null, the
			// raw CreateTime string stays.
			long diff = date.getTime() - today.getTime();
			// 当天的消息只显示时间
			if(diff >= 0 && diff < 86400000L){
				strDate = "今天 " + Utils.formatDate(date, "HH:mm"); 
			}
		}
		lblDate.setText(strDate);
		
		SetMarked(msgItem.Marked);
		SetReadState(msgItem.FirstRead);
	}

	
	private Spanned CreateSpannedText(String content){
		Spanned html = Html.fromHtml(content, null, null);
		URLSpan[] spans = html.getSpans(0, html.length(), URLSpan.class);
		SpannableStringBuilder style = new SpannableStringBuilder(html);
		// Html.fromHtml also produces styling spans; clearing them all and re-adding only the
		// links drops bold, colour and similar formatting while keeping the text.
		style.clearSpans();
		
		for(URLSpan span : spans){
			// Offsets are read from html but applied to style, which works because the builder
			// holds the same characters.
			style.setSpan(new URLSpan2(span.getURL()), html.getSpanStart(span), html.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		
		return style;
	}
	
	private class ZxswSpanItem{
		public String auth;
		public String mgrID;
		public String sheetID;
	}
	
	private class URLSpan2 extends URLSpan{

		public URLSpan2(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			ZxswSpanItem span = checkZxswSchema();
			if(span != null){
				Toast.makeText(widget.getContext(), span.sheetID, Toast.LENGTH_SHORT).show();
			}else{
				super.onClick(widget);
			}
		}
		
		private ZxswSpanItem checkZxswSchema(){
			try {
				URI u = new URI(getURL());
				// The scheme match ignores case, so ZXSW: also qualifies.
				if("zxsw".equalsIgnoreCase(u.getScheme())){
					ZxswSpanItem item = new ZxswSpanItem();
					String auth = u.getAuthority();
					String path = u.getPath();
					if(auth != null && path != null){
						item.auth = auth;
						String[] ids = path.split("/");
						if(ids.length > 2){
							item.mgrID = ids[1];
							item.sheetID = ids[2];
							return item;
						}
					}
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		
			// Null covers non-zxsw schemes, a missing authority or path, too few path segments,
			// and malformed URIs.
			return null;
		}
	}
}
