/*
 * Base class holding the state that printer controllers share: a native handle where 0 means none,
 * the Context, a status monitoring interval that starts at 3000 ms, and the connected target.
 * checkHandle guards operations by throwing status 255 while no handle exists. Every logging
 * helper writes under one tag, which initializeOutputLogFunctions extends with the app's package
 * name, so logs carry that suffix only after it has run. Both native methods take the handle as
 * their first argument.
 */
package com.epson.epos2.printer;

import android.content.Context;
import android.util.Log;

import com.epson.epos2.Epos2Exception;

import java.util.Arrays;

/**
 * プリンター制御クラスの基底クラスです
 */
public abstract class CommonPrinter
{
	private static final String LOG_TAG = "Epos2Printer";

	/**
	 * ステータス監視間隔の初期値（ミリ秒）
	 */
	private static final int DEFAULT_INTERVAL = 3000;

	protected long mPrinterHandle = 0;
	protected Context mContext = null;
	protected int mInterval = DEFAULT_INTERVAL;
	protected String mConnectedTarget = null;

	private String mLogTag = LOG_TAG;

	/**
	 * ハンドルがない場合にExceptionを発生させます
	 * @throws Epos2Exception ハンドルがない場合
	 */
	protected void checkHandle() throws Epos2Exception
	{
		if (mPrinterHandle == 0) {
			throw new Epos2Exception(255);
		}
	}

	protected void initializeOutputLogFunctions(Context context)
	{
		mLogTag = LOG_TAG + ":" + context.getPackageName();
	}

	protected void outputLogCallFunction(String methodName, Object... args)
	{
		// Arrays.deepToString also renders nested arrays, e.g. methodName "connect" with args
		// "TCP:x" and 10000 logs "call connect[TCP:x, 10000]".
		Log.d(mLogTag, "call " + methodName + Arrays.deepToString(args));
	}

	protected void outputLogReturnFunction(String methodName, int code, Object... args)
	{
		Log.d(mLogTag, "return " + methodName + " code->" + code + Arrays.deepToString(args));
	}

	protected void outputLogEvent(String methodName, Object... args)
	{
		Log.d(mLogTag, "event " + methodName + Arrays.deepToString(args));
	}

	protected void outputException(String methodName, Exception e)
	{
		Log.e(mLogTag, "exception " + methodName, e);
	}

	/**
	 * 呼び出し元の位置を出力します
	 */
	protected void outputLogInfo()
	{
		// Index 0 of the stack trace is this method, so index 1 is the frame that called it.
		Log.i(mLogTag, "at " + new Throwable().getStackTrace()[1]);
	}

	protected void outputLogInfo(String message)
	{
		Log.i(mLogTag, message);
	}

	protected void outputLogInfo(Exception e)
	{
		Log.i(mLogTag, e.toString(), e);
	}

	protected native int nativeEpos2ClearCommandBuffer(long printerHandle);

	protected native int nativeEpos2SetInterval(long printerHandle, int interval);
}
