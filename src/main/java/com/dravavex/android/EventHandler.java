/*
 * A multicast event that keeps a list of handlers. Invoke calls each handler in the order it was
 * added, passing the same sender and argument.
 */
package com.dravavex.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 事件处理类
 * 
 */
public class EventHandler<T extends EventArgs> {

	/** Event Delegate 列表 **/
	private List<IEventHandler<T>> delegates;

	public EventHandler() {
		// The copy-on-write list lets handlers be added or removed during Invoke without failing.
		// A running loop keeps iterating the snapshot it started with.
		delegates = new CopyOnWriteArrayList<IEventHandler<T>>();
	}

	public void Add(IEventHandler<T> eventDelegate) {
		// Duplicates are allowed, so a handler added twice runs twice, and Remove drops only one
		// occurrence.
		delegates.add(eventDelegate);
	}

	public void Remove(IEventHandler<T> eventDelegate) {
		delegates.remove(eventDelegate);
	}

	public void Clear() {
		delegates.clear();
	}

	/**
	 * 执行事件代理
	 * 
	 * @param e
	 *            事件相关的参数
	 */
	public void Invoke(Object sender, T e) {
		for (IEventHandler<T> delegate : delegates) {
			delegate.Run(sender, e);
		}
	}

}
