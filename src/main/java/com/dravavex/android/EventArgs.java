/*
 * Base type for event payloads, with Empty shared by events that carry no data.
 */
package com.dravavex.android;

/** 
 * 定义事件参数基类
 *
 */
public class EventArgs {

	public static final EventArgs Empty = new EventArgs();
}
