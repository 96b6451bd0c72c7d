/*
 * Response type that only reuses RespBase's JSON parsing of StatusCode and ErrorMessage.
 */
package com.dravavex.android.ZxswElf.Net;

public class RespBind extends RespBase{
	
	public RespBind(String data) {
		super(data);
	}
}
