/*
 * Receives the printer object, a result code and the printer settings as a JSON string.
 */
package com.epson.epos2.printer;

/**
 * プリンター設定（JSON）を受け取るリスナです
 */
public interface GetPrinterSettingExListener
{
	void onGetPrinterSettingEx(Printer printerObj, int code, String jsonString);
}
