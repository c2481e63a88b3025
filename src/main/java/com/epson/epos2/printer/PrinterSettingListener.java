/*
 * Receives the result code, setting type and value of a settings read, and the result code of a
 * write.
 */
package com.epson.epos2.printer;

/**
 * プリンター設定の取得・書き込みの結果を受け取るリスナです
 */
public interface PrinterSettingListener
{
	void onGetPrinterSetting(int code, int type, int value);

	void onSetPrinterSetting(int code);
}
