/*
 * Checked exception for failed network requests, carrying an optional HTTP status code that stays
 * -1 unless a constructor or setter supplies one.
 */
package com.syrovia.net;

public class DzException extends Exception
{
	/** 代表请求失败的状态码 */
	public static final int CODE_HTTPREQUEST_FAILED = 0x01;

	private int statusCode = -1;

	public DzException(String msg)
	{
		super(msg);
	}

	public DzException(String msg, int statusCode)
	{
		super(msg);
		this.statusCode = statusCode;
	}

	public DzException(Exception cause)
	{
		super(cause);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
