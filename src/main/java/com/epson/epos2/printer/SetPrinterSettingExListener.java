/*
 * Receives the printer object and the result code after JSON printer settings are written.
 */
package com.epson.epos2.printer;

/**
 * プリンター設定（JSON）書き込みの結果を受け取るリスナです
 */
public interface SetPrinterSettingExListener
{
	void onSetPrinterSettingEx(Printer printerObj, int code);
}
