/*
 * Checked exception for firmware update steps that carries a status, such as 43 for an unusable
 * image; the message is "status " plus the number.
 */
package com.epson.epos2.printer;

/**
 * ファームウェアの更新処理に失敗した場合に発生する例外です
 */
public class firmwareUpdateException extends Exception
{
	private int mErrorStatus;

	public firmwareUpdateException(int errorStatus)
	{
		super("status " + errorStatus);
		mErrorStatus = errorStatus;
	}

	public int getErrorStatus()
	{
		return mErrorStatus;
	}
}
