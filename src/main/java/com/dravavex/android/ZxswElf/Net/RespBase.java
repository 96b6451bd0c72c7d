package com.dravavex.android.ZxswElf.Net;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Response基础类，提供公共的解析方法
 *
 */
public class RespBase {
	
	/**
	 * 服务器返回状态码
	 */
	public int StatusCode = -1;
	
	/**
	 * 错误信息
	 */
	public String ErrorMessage;
	
	/**
	 * Parse runs inside the constructor, so a subclass override runs before that subclass's field
	 * initializers.
	 */
	public RespBase(String data){
		Parse(data);
	}
	
	/**
	 * On a JSONException, fields keep their current values: StatusCode -1 (a failure) and
	 * ErrorMessage null unless already read. StatusCode is read first.
	 */
	protected void Parse(String data) {
		JSONTokener jt = new JSONTokener(data);
		try{
			JSONObject jo = (JSONObject) jt.nextValue();
			StatusCode = jo.getInt("StatusCode");
			ErrorMessage = jo.getString("ErrorMessage");
		}catch(JSONException ex){
			// 解析失败时保留默认值
		}
	}
}
