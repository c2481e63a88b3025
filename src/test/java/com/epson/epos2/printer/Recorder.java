/*
 * Recorder.printer builds a TM_M30 Printer and connects it when given a target. Each listener
 * callback passes its arguments to add, which joins them into one space-separated line in a
 * thread-safe queue. Tests take lines with next, or with nextResult to skip progress reports, in
 * the order the callbacks ran. Because callbacks may run on library threads, the queue and the
 * volatile firmwareList carry their results to the test thread.
 */
package com.epson.epos2.printer;

import com.epson.epos2.ConnectionListener;
import com.epson.epos2.Epos2Exception;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Every listener of the library in one: each call is queued as a line of text, for a test to take.
 */
class Recorder implements ReceiveListener, StatusChangeListener, ConnectionListener, MaintenanceCounterListener,
		PrinterSettingListener, PrinterInformationListener, VerifyPasswordListener, GetPrinterSettingExListener,
		SetPrinterSettingExListener, FirmwareUpdateListener
{
	/**
	 * Unbounded, so add never blocks a callback, and first-in first-out, so lines come out in
	 * callback order.
	 */
	final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<String>();
	/**
	 * Set by onDownloadFirmwareList; volatile because it is written on a callback thread and read
	 * on the test thread.
	 */
	volatile FirmwareInfo[] firmwareList;

	/** A new TM_M30 Printer, connected to target unless it is null. */
	static Printer printer(String target) throws Epos2Exception
	{
		Printer printer = new Printer(Printer.TM_M30, 0, RuntimeEnvironment.getApplication());
		if (target != null) {
			printer.connect(target, 10000);
		}
		return printer;
	}

	/** The next call, waiting up to ten seconds; null when none came. */
	String next() throws InterruptedException
	{
		// Returns null after ten seconds rather than blocking forever, so a missing callback fails
		// the comparing assertion instead of hanging the test.
		return calls.poll(10, TimeUnit.SECONDS);
	}

	/** The next call that is not a progress report. */
	String nextResult() throws InterruptedException
	{
		String call = next();
		// Stops on null as well, so when nothing arrives it returns null after one ten-second
		// wait.
		while (call != null && call.startsWith("progress")) {
			call = next();
		}
		return call;
	}

	private void add(Object... parts)
	{
		StringBuilder line = new StringBuilder();
		for (Object part : parts) {
			// Only the first part goes in without a leading space; a null part appears as "null".
			// For example add("receive", 0, "job1", 1) queues "receive 0 job1 1".
			line.append(line.length() == 0 ? "" : " ").append(part);
		}
		calls.add(line.toString());
	}

	/**
	 * Only the connection field of the status is recorded.
	 */
	public void onPtrReceive(Printer printerObj, int code, PrinterStatusInfo status, String printJobId) { add("receive", code, printJobId, status.getConnection()); }
	public void onPtrStatusChange(Printer printerObj, int eventType) { add("status", eventType); }
	public void onConnection(Object deviceObj, int eventType) { add("connection", eventType); }
	public void onGetMaintenanceCounter(int code, int type, int value) { add("counter", code, type, value); }
	public void onResetMaintenanceCounter(int code, int type) { add("reset", code, type); }
	public void onGetPrinterSetting(int code, int type, int value) { add("setting", code, type, value); }
	public void onSetPrinterSetting(int code) { add("set", code); }
	public void onGetPrinterInformation(int code, String jsonString) { add("information", code, jsonString); }
	public void onVerifyPassword(Printer printerObj, int code) { add("verify", code); }
	public void onGetPrinterSettingEx(Printer printerObj, int code, String jsonString) { add("settingEx", code, jsonString); }
	public void onSetPrinterSettingEx(Printer printerObj, int code) { add("setEx", code); }
	public void onReceiveFirmwareInformation(FirmwareInfo firmwareInfo) { add("firmware", firmwareInfo.getModel(), firmwareInfo.getVersion()); }
	/**
	 * Records the length of the list, or null when no list came, and keeps the list itself in
	 * firmwareList.
	 */
	public void onDownloadFirmwareList(int code, FirmwareInfo[] firmwareList) { this.firmwareList = firmwareList; add("list", code, firmwareList == null ? null : firmwareList.length); }
	/**
	 * Only the task name is kept and the progress number is dropped, so progress lines of one task
	 * are equal.
	 */
	public void onFirmwareUpdateProgress(String task, float progress) { add("progress", task); }
	public void onUpdateFirmware(int code, int maxWaitTime) { add("update", code, maxWaitTime); }
	public void onUpdateVerify(int code) { add("verified", code); }
}
