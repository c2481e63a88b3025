/*
 * Receives the printer object, result code, status snapshot and print job id after a print job.
 */
package com.epson.epos2.printer;

/**
 * 印刷結果を受け取るリスナです
 */
public interface ReceiveListener
{
	void onPtrReceive(Printer printerObj, int code, PrinterStatusInfo status, String printJobId);
}
