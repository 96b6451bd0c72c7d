package com.dravavex.android;

/**
 * 事件处理接口
 * 
 */
public interface IEventHandler<T extends EventArgs> {

	/**
	 * 事件处理
	 * 
	 * @param sender
	 *            触发事件的对象
	 * @param e
	 *            事件相关的参数
	 */
	public void Run(Object sender, T e);
}
