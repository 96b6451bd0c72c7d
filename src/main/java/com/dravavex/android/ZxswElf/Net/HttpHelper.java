/*
 * Builds GET and POST requests by appending a method name to ServerUrl and encoding a parameter
 * map, then sends them through one static HttpClient. InitClient must run first: it creates the
 * client and a cookie store attached to a shared context, and it copies ServerUrl from Config.
 * Before that call, ServerUrl is null, both builders prepend the text "null", and Execute has no
 * client.
 */
package com.dravavex.android.ZxswElf.Net;

import android.util.Log;

import com.dravavex.android.Config;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpHelper {
	
	/**
	 * 服务器地址
	 */
	public static String ServerUrl;
	
	/**
	 * 请求客户端
	 */
	private static HttpClient client;
	
	/**
	 * cookie 容器类
	 */
	private static CookieStore cookieStore;
	
	/**
	 * 上下文参数，内含 cookie
	 */
	private static HttpContext context;
	
	/**
	 * 初始化客户端
	 */
	public static void InitClient(){
		// Only the first call does any work; later calls keep the existing client, cookies and
		// ServerUrl, even if Config.httpServerUrl has since changed.
		if(client == null){
			BasicHttpParams params = new BasicHttpParams();
			// Bounds connection setup at 20000 ms, i.e. 20 s.
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			client = new DefaultHttpClient(params);
			context = new BasicHttpContext();
			cookieStore = new BasicCookieStore();
			// "http.cookie-store" is the context attribute key HttpClient reads to find its cookie
			// store.
			context.setAttribute("http.cookie-store", cookieStore);
			
			ServerUrl = Config.httpServerUrl;
		}
	}
	
	/**
	 * 创建一个get请求
	 * @param method
	 * @param params
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	public static HttpGet CreateGet(String method, Map<String,String> params) throws UnsupportedEncodingException{
		StringBuilder paramStr = new StringBuilder();
		// The method name is appended with no separator, so ServerUrl or method must supply the
		// slash.
		paramStr.append(ServerUrl).append(method);
		// A null or empty map yields the bare URL with no "?".
		if(params != null && params.size() > 0){
			paramStr.append("?");
			for(Map.Entry<String, String> param : params.entrySet()){
				// Each key and value is URL-encoded and the pair is followed by "&": method "list"
				// with {q: "a b"} gives ServerUrl + "list?q=a+b&".
				paramStr.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=")
				.append(URLEncoder.encode(param.getValue(), "UTF-8")).append("&");
			}			
		}
		return new HttpGet(paramStr.toString());
	}
	
	/**
	 * 创建一个 Post 请求
	 * @param method
	 * @param params
	 * @return
	 */
	public static HttpPost CreatePost(String method, Map<String, String> params){
		HttpPost req = new HttpPost(ServerUrl + method);
		if(params != null && params.size() > 0){
			ArrayList<NameValuePair> lst = new ArrayList<NameValuePair>(params.size());
			for(Map.Entry<String, String> param: params.entrySet()){
				lst.add(new BasicNameValuePair(param.getKey(), param.getValue()));
			}
			try {
				// Sends the pairs as a UTF-8 form body; if the encoding were rejected, the stack
				// trace is printed and the request goes out with no body.
				HttpEntity entity = new UrlEncodedFormEntity(lst, "UTF-8");
				req.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
		return req;
	}
	
	/**
	 * 执行一个请求，返回相应。
	 * @param request
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static HttpResponse Execute(HttpUriRequest request) throws ClientProtocolException, IOException{
		Log.d("HttpHelper", "执行请求..." + request.getURI().toString());
		// Throws NullPointerException if InitClient has not run; the caller receives the response
		// and must read or release its entity.
		return client.execute(request);
	}
}
