/*
 * Receives result codes for reading a maintenance counter, with its type and value, and for
 * resetting one.
 */
package com.epson.epos2.printer;

/**
 * メンテナンスカウンターの取得・リセットの結果を受け取るリスナです
 */
public interface MaintenanceCounterListener
{
	void onGetMaintenanceCounter(int code, int type, int value);

	void onResetMaintenanceCounter(int code, int type);
}
