/*
 * Keeps one process-wide storage path, null until setStoragePath stores the files directory of the
 * given Context; each later call overwrites it.
 */
package com.epson.epos2.storage;

import android.content.Context;

/**
 * 接続情報を保存するパスを保持します
 */
public class ConnectionInfo
{
	private static String sStoragePath = null;

	private ConnectionInfo()
	{
	}

	/**
	 * アプリのファイルフォルダを保存先にします
	 * @param context コンテキスト
	 */
	public static void setStoragePath(Context context)
	{
		sStoragePath = context.getFilesDir().getPath();
	}
}
