/*
 * Loads the native library named by LIBRARY_NAME through System.loadLibrary; the private
 * constructor leaves the static method as the only entry point.
 */
package com.epson.epos2;

import android.content.Context;

/**
 * ネイティブライブラリを読み込みます（Printerのコンストラクタからリフレクションで呼ばれます）
 */
class NativeInitializer
{
	static final String LIBRARY_NAME = "epos2";

	private NativeInitializer()
	{
	}

	static void initializeNativeEnv(Context context)
	{
		System.loadLibrary(LIBRARY_NAME);
	}
}
