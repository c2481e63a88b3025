/*
 * Receives the printer object and an event type code when the printer status changes.
 */
package com.epson.epos2.printer;

/**
 * プリンターのステータス変化を受け取るリスナです
 */
public interface StatusChangeListener
{
	void onPtrStatusChange(Printer printerObj, int eventType);
}
