/*
 * Runs a connected TM_M30 Printer against the simulated printer named by each test's "TCP:"
 * target, and checks these services: print job status, immediate commands, admin and location,
 * maintenance counters, printer settings, printer information and network status. Each test
 * connects through Recorder.printer under its own target name. Answers that arrive through a
 * listener are read back from a Recorder as space-separated lines. Refused calls are checked with
 * PrinterTest.assertStatus, which expects an Epos2Exception carrying the given error status.
 */
package com.epson.epos2.printer;

import static com.epson.epos2.printer.PrinterTest.assertStatus;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import printerstub.SimulatedPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterServicesTest
{
	@Test
	public void reportsTheStatusOfAPrintJob() throws Exception
	{
		Printer printer = Recorder.printer("TCP:jobs");
		Recorder recorder = new Recorder();
		printer.setReceiveEventListener(recorder);
		printer.sendData(10000);
		// The line is "receive", result code, job id and the status's connection value. sendData
		// answers even with nothing composed, and names the first job on this target job1.
		assertEquals("receive 0 job1 1", recorder.next());

		printer.requestPrintJobStatus("job1");
		assertEquals("receive 0 job1 1", recorder.next());
		// An id made of letters, digits, hyphen, dot and underscore is accepted even when no job
		// has it. The answer echoes the id with code 255 instead of 0.
		printer.requestPrintJobStatus("job-9._A");
		assertEquals("receive 255 job-9._A 1", recorder.next());

		// An empty id, an id of 31 characters and an id with a space are each refused with status
		// 1. A valid id on a printer that was never connected is refused with status 5.
		assertStatus(1, () -> printer.requestPrintJobStatus(""));
		assertStatus(1, () -> printer.requestPrintJobStatus("1234567890123456789012345678901"));
		assertStatus(1, () -> printer.requestPrintJobStatus("job 1"));
		assertStatus(5, () -> Recorder.printer(null).requestPrintJobStatus("job1"));
	}

	@Test
	public void sendsImmediateCommandsOnlyWhenConnected() throws Exception
	{
		// Neither call waits for sendData. The sound stop lands at once in the simulated printer's
		// printed list as "forceStopSound 1", and the raw bytes land in its forced list.
		Printer printer = Recorder.printer("TCP:immediate");
		printer.forceStopSound(Printer.PATTERN_A);
		printer.forceCommand(new byte[] {0x1b, 0x40}, 10000);
		assertEquals("forceStopSound 1", SimulatedPrinter.get("TCP:immediate").printed.get(0));
		assertArrayEquals(new byte[] {0x1b, 0x40}, SimulatedPrinter.get("TCP:immediate").forced.get(0));

		// Once disconnected, both immediate calls fail with status 5 instead of being sent.
		printer.disconnect();
		assertStatus(5, () -> printer.forceStopSound(Printer.PATTERN_A));
		assertStatus(5, () -> printer.forceCommand(new byte[] {0x1b, 0x40}, 10000));
	}

	@Test
	public void givesAdminAndLocation() throws Exception
	{
		Printer printer = Recorder.printer("TCP:admin");
		// Both values come from the simulated printer behind TCP:admin. A printer that was never
		// connected gives null for the location rather than throwing.
		assertEquals("Store manager", printer.getAdmin());
		assertEquals("Front counter", printer.getLocation());
		assertNull(Recorder.printer(null).getLocation());
	}

	@Test
	public void countsFeedsAndCutsUntilReset() throws Exception
	{
		Printer printer = Recorder.printer("TCP:counter");
		Recorder recorder = new Recorder();
		printer.addFeedPosition(Printer.FEED_CUTTING);
		printer.addFeedPosition(Printer.FEED_PEELING);
		printer.sendData(10000);

		// Each line is "counter", code, type and value. Timeout -2 is accepted. The cutting and
		// peeling feed positions sent above read as two paper feeds (type 0) and as one autocutter
		// count (type 1).
		printer.getMaintenanceCounter(-2, Printer.MAINTENANCE_COUNTER_PAPERFEED, recorder);
		assertEquals("counter 0 0 2", recorder.next());
		printer.getMaintenanceCounter(5000, Printer.MAINTENANCE_COUNTER_AUTOCUTTER, recorder);
		assertEquals("counter 0 1 1", recorder.next());
		// A reset is acknowledged as "reset", code and type, and the next read of the paper feed
		// counter gives 0.
		printer.resetMaintenanceCounter(60000, Printer.MAINTENANCE_COUNTER_PAPERFEED, recorder);
		assertEquals("reset 0 0", recorder.next());
		printer.getMaintenanceCounter(-2, Printer.MAINTENANCE_COUNTER_PAPERFEED, recorder);
		assertEquals("counter 0 0 0", recorder.next());

		// Besides -2, timeouts are accepted from 5000 through 60000, so 4999 and 60001 fail with
		// status 1. A null listener fails the same way, and so does a reset of
		// MAINTENANCE_COUNTER_OTHER.
		assertStatus(1, () -> printer.getMaintenanceCounter(4999, Printer.MAINTENANCE_COUNTER_PAPERFEED, recorder));
		assertStatus(1, () -> printer.resetMaintenanceCounter(60001, Printer.MAINTENANCE_COUNTER_PAPERFEED, recorder));
		assertStatus(1, () -> printer.getMaintenanceCounter(-2, Printer.MAINTENANCE_COUNTER_PAPERFEED, null));
		assertStatus(1, () -> printer.resetMaintenanceCounter(-2, Printer.MAINTENANCE_COUNTER_OTHER, recorder));
	}

	@Test
	public void readsAndWritesPrinterSettings() throws Exception
	{
		Printer printer = Recorder.printer("TCP:settings");
		Recorder recorder = new Recorder();
		printer.getPrinterSetting(-2, Printer.SETTING_PAPERWIDTH, recorder);
		// Each line is "setting", code, type and value; paper width (type 0) starts at 6.
		assertEquals("setting 0 0 6", recorder.next());

		Map<Integer, Integer> settings = new HashMap<Integer, Integer>();
		settings.put(Printer.SETTING_PAPERWIDTH, Printer.SETTING_PAPERWIDTH_58_0);
		settings.put(Printer.SETTING_PRINTDENSITY, Printer.SETTING_PRINTDENSITY_70);
		settings.put(Printer.SETTING_PRINTSPEED, Printer.SETTING_PRINTSPEED_NOT_SETTING_TARGET);
		// The whole map goes in one call and is acknowledged once as "set 0". Density then reads
		// 65530. Speed, given NOT_SETTING_TARGET, reads 10.
		printer.setPrinterSetting(-2, settings, recorder);
		assertEquals("set 0", recorder.next());
		printer.getPrinterSetting(-2, Printer.SETTING_PRINTDENSITY, recorder);
		assertEquals("setting 0 1 65530", recorder.next());
		printer.getPrinterSetting(-2, Printer.SETTING_PRINTSPEED, recorder);
		assertEquals("setting 0 2 10", recorder.next());

		settings.put(Printer.SETTING_PAPERWIDTH, Printer.SETTING_PAPERWIDTH_80_0);
		settings.put(Printer.SETTING_PRINTSPEED, 18);
		// Reusing the map with speed 18 is answered with code 1 instead of 0, and paper width then
		// reads 2.
		printer.setPrinterSetting(-2, settings, recorder);
		assertEquals("set 1", recorder.next());
		printer.getPrinterSetting(-2, Printer.SETTING_PAPERWIDTH, recorder);
		assertEquals("setting 0 0 2", recorder.next());

		// A null map, an empty map and a map holding SETTING_OTHER are refused with status 1
		// before anything is sent. So is a read of SETTING_OTHER.
		assertStatus(1, () -> printer.setPrinterSetting(-2, null, recorder));
		assertStatus(1, () -> printer.setPrinterSetting(-2, new HashMap<Integer, Integer>(), recorder));
		settings.put(Printer.SETTING_OTHER, 0);
		assertStatus(1, () -> printer.setPrinterSetting(-2, settings, recorder));
		assertStatus(1, () -> printer.getPrinterSetting(-2, Printer.SETTING_OTHER, recorder));
	}

	@Test
	public void keepsTheListedFieldsOfThePrinterInformation() throws Exception
	{
		Printer printer = Recorder.printer("TCP:information");
		Recorder recorder = new Recorder();
		printer.getPrinterInformation(10000, recorder);
		// The split limit of 3 keeps the JSON, which may hold spaces, whole in the third part.
		String[] call = recorder.next().split(" ", 3);
		assertEquals("information 0", call[0] + " " + call[1]);
		JSONObject information = new JSONObject(call[2]);
		// Only listed fields are kept: PrinterSpec is reduced to Product/SerialNo, and Maintenance
		// to ThermalHead with four fields. The values are compared as strings.
		assertEquals("{\"Product\":{\"SerialNo\":\"X123\"}}", information.getJSONObject("PrinterSpec").toString());
		JSONObject thermalHead = information.getJSONObject("Maintenance").getJSONObject("ThermalHead");
		assertEquals(1, information.getJSONObject("Maintenance").length());
		assertEquals(4, thermalHead.length());
		assertEquals("1", thermalHead.getString("NumberOfBrokenDot"));
		assertEquals("312", thermalHead.getString("PositionOfBrokenDot"));

		assertStatus(1, () -> printer.getPrinterInformation(10000, null));
	}

	@Test
	public void givesTheNetworkStatus() throws Exception
	{
		// This call returns its result directly, with no listener. On a printer that was never
		// connected it returns null instead of throwing.
		PrinterNetworkStatusInfo info = Recorder.printer("TCP:network").getNetworkStatus(10000);
		assertEquals(1, info.getConnection());
		assertEquals(Printer.WIFI_SIGNAL_GOOD, info.getWifiSignalStatus());
		assertEquals("00:11:22:33:44:55", info.getConnectApMacAddress());
		assertEquals("store-net", info.getSsid());
		assertNull(Recorder.printer(null).getNetworkStatus(10000));
	}
}
