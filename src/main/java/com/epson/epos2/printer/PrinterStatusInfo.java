/*
 * Read-only snapshot of printer status as integer codes: connection, online state, cover, paper
 * and paper feed, panel switch, online wait, drawer, error and auto-recovery states, buzzer,
 * adapter, battery level, removal waiting and unrecoverable error. Only getters are declared, so
 * every field reads 0 in an instance that native code has not filled. The receive callback
 * delivers one alongside each result code and job id.
 */
package com.epson.epos2.printer;

/**
 * プリンターのステータス情報です（値はネイティブ側が設定します）
 */
public class PrinterStatusInfo
{
	private int connection;
	private int online;
	private int coverOpen;
	private int paper;
	private int paperFeed;
	private int panelSwitch;
	private int waitOnline;
	private int drawer;
	private int errorStatus;
	private int autoRecoverError;
	private int buzzer;
	private int adapter;
	private int batteryLevel;
	private int removalWaiting;
	private int unrecoverError;

	public int getConnection()
	{
		return connection;
	}

	public int getOnline()
	{
		return online;
	}

	public int getCoverOpen()
	{
		return coverOpen;
	}

	public int getPaper()
	{
		return paper;
	}

	public int getPaperFeed()
	{
		return paperFeed;
	}

	public int getPanelSwitch()
	{
		return panelSwitch;
	}

	public int getWaitOnline()
	{
		return waitOnline;
	}

	public int getDrawer()
	{
		return drawer;
	}

	public int getErrorStatus()
	{
		return errorStatus;
	}

	public int getAutoRecoverError()
	{
		return autoRecoverError;
	}

	public int getBuzzer()
	{
		return buzzer;
	}

	public int getAdapter()
	{
		return adapter;
	}

	public int getBatteryLevel()
	{
		return batteryLevel;
	}

	public int getRemovalWaiting()
	{
		return removalWaiting;
	}

	public int getUnrecoverError()
	{
		return unrecoverError;
	}
}
