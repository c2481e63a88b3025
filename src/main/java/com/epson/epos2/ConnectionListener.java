/*
 * Callback through which a connection state change is reported, with the device object and an
 * event type code.
 */
package com.epson.epos2;

/**
 * 接続状態の変化を受け取るリスナです
 */
public interface ConnectionListener
{
	void onConnection(Object deviceObj, int eventType);
}
