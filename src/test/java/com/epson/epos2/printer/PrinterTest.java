/*
 * Checks Printer's own lifecycle against the simulated printer: construction by model and
 * language, connecting and disconnecting, status, composing commands and sending them, refusal of
 * bad arguments and wrong order, and status change events. The other test classes take
 * assertStatus through a static import.
 */
package com.epson.epos2.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.epson.epos2.Epos2Exception;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import printerstub.SimulatedPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest
{
	/**
	 * Unlike Runnable, it allows a checked exception, so calls declared to throw Epos2Exception
	 * fit into a lambda.
	 */
	interface Call
	{
		void run() throws Exception;
	}

	/**
	 * Passes only when the call throws an Epos2Exception with this status. If the call returns,
	 * fail raises an AssertionError, which this catch does not take. Any other exception
	 * propagates and fails the test.
	 */
	static void assertStatus(int status, Call call) throws Exception
	{
		try {
			call.run();
			fail("no Epos2Exception");
		} catch (Epos2Exception e) {
			assertEquals(status, e.getErrorStatus());
		}
	}

	@Test
	public void createsAPrinterForAKnownModelOnly() throws Exception
	{
		new Printer(Printer.TM_T88VII, 0, RuntimeEnvironment.getApplication());
		// Model 21 and language -1 are each refused with status 1.
		assertStatus(1, () -> new Printer(21, 0, RuntimeEnvironment.getApplication()));
		assertStatus(1, () -> new Printer(Printer.TM_M30, -1, RuntimeEnvironment.getApplication()));
	}

	@Test
	public void connectsOnceAndDisconnects() throws Exception
	{
		Printer printer = Recorder.printer(null);
		Recorder recorder = new Recorder();
		printer.setConnectionEventListener(recorder);
		// A null target and a "LAN:" target are refused with status 1, while a BT target connects.
		// A second connect while connected is refused with status 5.
		assertStatus(1, () -> printer.connect(null, 10000));
		assertStatus(1, () -> printer.connect("LAN:printer", 10000));
		printer.connect("BT:00:01:90:00:00:01", 10000);
		assertStatus(5, () -> printer.connect("BT:00:01:90:00:00:01", 10000));

		// An event raised for the connected target reaches the listener as "connection 2".
		SimulatedPrinter.raiseConnectionEvent("BT:00:01:90:00:00:01", 2);
		assertEquals("connection 2", recorder.next());

		printer.disconnect();
		// A second disconnect is refused with status 5, yet the same Printer can connect again
		// afterwards, here over USB.
		assertStatus(5, printer::disconnect);
		printer.connect("USB:", 10000);
	}

	@Test
	public void statusTellsConnectedFromNotConnected() throws Exception
	{
		Printer printer = Recorder.printer(null);
		// Before connecting, connection is 0 and online is 2. After connecting, both are 1 and the
		// battery level reads 6.
		assertEquals(0, printer.getStatus().getConnection());
		assertEquals(2, printer.getStatus().getOnline());
		printer.connect("TCP:status", 10000);
		assertEquals(1, printer.getStatus().getConnection());
		assertEquals(1, printer.getStatus().getOnline());
		assertEquals(6, printer.getStatus().getBatteryLevel());
	}

	@Test
	public void printsWhatWasComposed() throws Exception
	{
		Printer printer = Recorder.printer("TCP:print");
		Recorder recorder = new Recorder();
		printer.setReceiveEventListener(recorder);
		// A one-element array serves as the out-parameter that addVLineBegin fills with the new
		// line's id, which addVLineEnd must then be given.
		int[] vLineId = new int[1];
		printer.addLayout(Printer.LAYOUT_LABEL, 0, 0, 580, 400, 10, 20);
		printer.addHLine(0, 8, 580);
		printer.addVLineBegin(4, 0, vLineId);
		printer.addVLineEnd(vLineId[0]);
		printer.addRotateBegin();
		printer.addRotateEnd();
		printer.addSound(Printer.PATTERN_10, 5, 2);
		printer.addFeedPosition(Printer.FEED_CUTTING);
		printer.sendData(10000);

		assertEquals("receive 0 job1 1", recorder.next());
		// Each add call is recorded as its name and arguments, in call order. LAYOUT_LABEL shows
		// as 1, PATTERN_10 as 17 and FEED_CUTTING as 1.
		assertEquals(Arrays.asList("addLayout 1 0 0 580 400 10 20", "addHLine 0 8 580", "addVLineBegin 4 0 " + vLineId[0],
				"addVLineEnd " + vLineId[0], "addRotateBegin", "addRotateEnd", "addSound 17 5 2", "addFeedPosition 1"),
				SimulatedPrinter.get("TCP:print").printed);

		printer.addSound(Printer.PATTERN_A, 5, 1);
		printer.sendData(10000);
		// The second send is named job2. Its command is the ninth entry, at index 8, because the
		// printed list keeps the first job's eight entries.
		assertEquals("receive 0 job2 1", recorder.next());
		assertEquals("addSound 1 5 1", SimulatedPrinter.get("TCP:print").printed.get(8));
	}

	@Test
	public void refusesBadCommands() throws Exception
	{
		Printer printer = Recorder.printer(null);
		assertStatus(1, () -> printer.addSound(Printer.PATTERN_10 + 1, 5, 1));
		assertStatus(1, () -> printer.addVLineEnd(7));
		assertStatus(1, () -> printer.addFeedPosition(Printer.FEED_NEXT_TOF + 1));
		assertStatus(1, () -> printer.addLayout(Printer.LAYOUT_RECEIPT_BM + 1, 0, 0, 1, 1, 0, 0));
		// Order matters: ending a rotation that was not begun, and beginning a second one, each
		// fail with status 5. sendData on this unconnected printer also fails with status 5.
		assertStatus(5, printer::addRotateEnd);
		printer.addRotateBegin();
		assertStatus(5, printer::addRotateBegin);
		assertStatus(5, () -> printer.sendData(10000));
	}

	@Test
	public void clearsTheCommandBufferAfterSending() throws Exception
	{
		Printer printer = Recorder.printer("TCP:clear");
		printer.addSound(Printer.PATTERN_A, 5, 1);
		printer.sendData(10000);
		// The buffer is emptied by the first send, so the second sends nothing and the printed
		// list keeps a single entry.
		printer.sendData(10000);
		assertEquals(Arrays.asList("addSound 1 5 1"), SimulatedPrinter.get("TCP:clear").printed);
	}

	@Test
	public void passesStatusChangesToItsListener() throws Exception
	{
		Printer printer = Recorder.printer("TCP:events");
		Recorder recorder = new Recorder();
		printer.setStatusChangeEventListener(recorder);
		SimulatedPrinter.raiseStatusChange("TCP:events", Printer.EVENT_AUTO_RECOVER_ERROR);
		// The event is passed on as its number, here 20.
		assertEquals("status 20", recorder.next());

		printer.disconnect();
		SimulatedPrinter.raiseStatusChange("TCP:events", Printer.EVENT_AUTO_RECOVER_OK);
		// After disconnect, events raised for the old target no longer reach the listener; one
		// second with nothing queued is taken as proof.
		assertNull(recorder.calls.poll(1, java.util.concurrent.TimeUnit.SECONDS));
	}
}
