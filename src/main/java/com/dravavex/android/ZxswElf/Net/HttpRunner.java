/*
 * Queues HTTP requests as AsyncTasks and starts them one after another from a single worker
 * thread. AddTask wraps a request and its OnResponseProcessing callbacks into a task and queues
 * it. The worker starts that task, waits on the shared mutex until the task's onPostExecute
 * releases it, and then polls the next one. Init must be called before AddTask because it creates
 * the queue, the pool and the mutex.
 */
package com.dravavex.android.ZxswElf.Net;

import android.os.AsyncTask;

import com.dravavex.android.Mutex;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Http执行者
 *
 */
public class HttpRunner {
	
	private static Queue<AsyncTask<Void, Void, String>> taskQueue;
	
	private static ExecutorService threadPool;
	
	private static volatile Boolean executing = false;
	
	private static String Tag = HttpRunner.class.getName();

	private static Mutex mutex; 
	
	/**
	 * 应答数据处理接口
	 *
	 * @param <T>
	 */
	public static interface OnResponseProcessing<T>{
		/**
		 * 是否可以执行应答数据处理
		 * @return
		 */
		boolean PreProcess();
		
		/**
		 * 数据类型转换
		 * @param data
		 * @return
		 */
		T ConvertType(String data);
		
		/**
		 * 执行数据处理的方法
		 * @param resp
		 */
		void PostProcess(T resp);
	}
	
	public static abstract class ResponseProcessing<T> implements OnResponseProcessing<T>{
		/**
		 * These defaults let subclasses implement only ConvertType: PreProcess allows processing
		 * and PostProcess does nothing.
		 */
		public boolean PreProcess(){ return true; }
		public void PostProcess(T resp){}
		public abstract T ConvertType(String data);
	}
	
	/**
	 * 初始化工作，必须手工调用。初始化各种集合参数
	 */
	public static void Init(){
		taskQueue = new LinkedList<AsyncTask<Void,Void,String>>();
		threadPool = Executors.newSingleThreadExecutor();
		mutex = new Mutex(false);
	}
	
	/**
	 * 添加一个任务进入队列。
	 * @param req
	 * @param processing
	 */
	public static <T> void AddTask(final HttpUriRequest req, final OnResponseProcessing<T> processing){
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... args) {
				String respData = null;
				try {
					HttpResponse resp = HttpHelper.Execute(req);
					
					// The body is read only for status 200 with a non-null callback; any other
					// status or a thrown exception leaves the result null.
					if(resp!=null && processing != null && resp.getStatusLine().getStatusCode() == 200){
						respData = EntityUtils.toString(resp.getEntity());
					}
				
				} catch (IOException e) {
					e.printStackTrace();
				}catch (Exception ex){
					ex.printStackTrace();
				}
				return respData;
			}
			
			@Override
			protected void onPostExecute(String result) {
				T data = null;
				try {
					// ConvertType receives the possibly null body; if it throws, PostProcess is
					// still called, with null.
					data = processing.ConvertType(result);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				try {
					processing.PostProcess(data);
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
				finally
				{
					// Released in finally so the waiting worker resumes even when ConvertType or
					// PostProcess throws.
					mutex.Release();
				}
			}
		};
		synchronized (taskQueue) {
			// ThreadCall takes this same lock again, which works because Java monitors are
			// reentrant.
			taskQueue.add(task);
			ExecuteNextTask();
		}
	}
	
	/**
	 * 执行下一个任务
	 */
	private static void ExecuteNextTask(){
		if(!executing)
			ThreadCall();
	}
	
	/**
	 * 实际在线程中将要执行的任务
	 */
	private static void ThreadCall(){
		synchronized (taskQueue) {
			if(!taskQueue.isEmpty()){
				final AsyncTask<Void, Void, String> task = taskQueue.poll();
				threadPool.execute(new Runnable(){
	
					@Override
					public void run() {
						task.execute();
						// Calling WaitOne on the mutex that onPostExecute releases keeps this
						// runnable from polling the next task before the current one has delivered
						// its result.
						mutex.WaitOne();
						ThreadCall();
					}
					
				});
				
			}else
				executing = false;
		}
	}
	
	public static void ClearAll(){
		
	}
}
