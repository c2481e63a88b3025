/*
 * Receives a result code and the printer information as a JSON string.
 */
package com.epson.epos2.printer;

/**
 * プリンター情報を受け取るリスナです
 */
public interface PrinterInformationListener
{
	void onGetPrinterInformation(int code, String jsonString);
}
