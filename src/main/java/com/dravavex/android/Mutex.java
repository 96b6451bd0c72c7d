package com.dravavex.android;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 互斥锁; 用于同步多个线程互相等待的操作
 * 
 */
public class Mutex {
	private Semaphore waitHandle;

	/**
	 * 
	 * @param initialState
	 *            true if the calling thread should not acquire the mutex;
	 *            otherwise, false
	 */
	public Mutex(boolean initialState) {
		// One fair permit, so waiters acquire in arrival order. Release does not check the owner:
		// any thread may release, and extra releases raise the count above one.
		waitHandle = new Semaphore(1, true);
		// 为 false 时立即占用信号源，使其处于关闭状态
		if (!initialState) {
			WaitOne();
		}
	}

	/**
	 * 阻止当前线程，直到当前 WaitHandle 收到信号
	 */
	public void WaitOne() {
		waitHandle.acquireUninterruptibly();
	}

	/**
	 * 阻止当前线程，直到当前实例收到信号或等待超时
	 * 
	 * @param millisecondsTimeout
	 *            等待的毫秒数
	 * @return 如果当前实例收到信号，则为 true；否则为 false
	 */
	public boolean WaitOne(int millisecondsTimeout) {
		// An interrupt is reported as a timeout and returns false.
		try {
			return waitHandle.tryAcquire(millisecondsTimeout,
					TimeUnit.MILLISECONDS);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/** 打开信号源，允许新的线程获得锁 */
	public void Release() {
		waitHandle.release();
	}
}
