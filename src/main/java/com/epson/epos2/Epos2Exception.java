/*
 * Checked exception carrying an integer error status; the message is "status " followed by that
 * number, e.g. "status 255".
 */
package com.epson.epos2;

/**
 * 処理に失敗した場合に発生する例外です
 */
public class Epos2Exception extends Exception
{
	private int mErrorStatus;

	public Epos2Exception(int errorStatus)
	{
		super("status " + errorStatus);
		mErrorStatus = errorStatus;
	}

	/**
	 * @return エラーステータス
	 */
	public int getErrorStatus()
	{
		return mErrorStatus;
	}
}
