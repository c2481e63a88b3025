/*
 * Replaces Printer's native methods under Robolectric so that a handle works against a
 * SimulatedPrinter rather than a device. nativeEpos2Connect looks up the simulated printer for the
 * target and keeps it in the inherited printer field; disconnect and destroy clear that field
 * again. Until a connect succeeds, calls that need the device return 5, or null for the string and
 * object getters. The add methods work without a connection: each appends its command as one
 * space-joined text line to the inherited buffer. nativeEpos2SendData hands a copy of that buffer
 * to the simulated printer, clears the buffer, and reports the job id through onPtrReceive on a
 * separate thread.
 */
package printerstub;

import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterNetworkStatusInfo;
import com.epson.epos2.printer.PrinterStatusInfo;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for Printer's half of the native library (a Robolectric shadow): each native checks its
 * arguments against Printer's constants and works on the simulated printer of the connected target.
 * Codes: 0 done, 1 bad parameter, 5 wrong state, 255 failure. Timeouts are ignored.
 */
@Implements(Printer.class)
public class ShadowPrinter extends ShadowCommonPrinter
{
	/** Model constants that Printer declares. */
	private static final List<Integer> SERIES = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
			22, 23, 24, 25, 26, 27, 28, 30, 31, 32);
	/** The stand-in takes language codes 0 to 7. */
	private static final int LANGUAGE_COUNT = 8;
	private static final List<List<Integer>> SETTING_VALUES = Arrays.asList(
			Arrays.asList(2, 3, 4, 5, 6),
			Arrays.asList(65530, 65531, 65532, 65533, 65534, 65535, 0, 100, 1, 2, 3, 4, 5, 6),
			Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
	private static final int NOT_SETTING_TARGET = 100000;
	private static final AtomicLong NEXT_HANDLE = new AtomicLong(0x1000);

	@RealObject
	private Printer realPrinter;

	@Implementation
	protected int nativeEpos2CreateHandle(int series, int lang, long[] printerHandle)
	{
		if (!SERIES.contains(series) || lang < 0 || LANGUAGE_COUNT <= lang) {
			return 1;
		}
		printerHandle[0] = NEXT_HANDLE.incrementAndGet();
		return 0;
	}

	@Implementation
	protected int nativeEpos2DestroyHandle(long printerHandle)
	{
		nativeEpos2Disconnect(printerHandle);
		return 0;
	}

	@Implementation
	protected synchronized int nativeEpos2Connect(long printerHandle, String target, long timeout, Object context)
	{
		if (target == null || !target.matches("(TCP|TCPS|BT):.+|USB:.*")) {
			return 1;
		}
		if (printer != null) {
			return 5;
		}
		printer = SimulatedPrinter.get(target);
		printer.attach(realPrinter);
		return 0;
	}

	@Implementation
	protected synchronized int nativeEpos2Disconnect(long printerHandle)
	{
		if (printer == null) {
			return 5;
		}
		printer.detach(realPrinter);
		printer = null;
		return 0;
	}

	@Implementation
	protected synchronized PrinterStatusInfo nativeEpos2GetStatus(long printerHandle)
	{
		return status();
	}

	private PrinterStatusInfo status()
	{
		JSONObject values = (printer == null) ? SimulatedPrinter.loadData().optJSONObject("statusNotConnected") : printer.data.optJSONObject("status");
		return SimulatedPrinter.fill(new PrinterStatusInfo(), values);
	}

	private synchronized int add(boolean valid, Object... command)
	{
		if (!valid) {
			return 1;
		}
		StringBuilder text = new StringBuilder();
		for (Object part : command) {
			text.append(text.length() == 0 ? "" : " ").append(part);
		}
		buffer.add(text.toString());
		return 0;
	}

	@Implementation
	protected int nativeEpos2AddHLine(long printerHandle, long x1, long x2, int y)
	{
		return add(true, "addHLine", x1, x2, y);
	}

	@Implementation
	protected synchronized int nativeEpos2AddVLineBegin(long printerHandle, long x, int y, int[] vLineId)
	{
		vLineId[0] = nextVLineId++;
		openVLines.add(vLineId[0]);
		return add(true, "addVLineBegin", x, y, vLineId[0]);
	}

	@Implementation
	protected synchronized int nativeEpos2AddVLineEnd(long printerHandle, int vLineId)
	{
		return add(openVLines.remove(vLineId), "addVLineEnd", vLineId);
	}

	@Implementation
	protected int nativeEpos2AddSound(long printerHandle, int pattern, long volume, long repeat)
	{
		return add(0 <= pattern && pattern <= Printer.PATTERN_10, "addSound", pattern, volume, repeat);
	}

	@Implementation
	protected int nativeEpos2AddFeedPosition(long printerHandle, int position)
	{
		return add(Printer.FEED_PEELING <= position && position <= Printer.FEED_NEXT_TOF, "addFeedPosition", position);
	}

	@Implementation
	protected int nativeEpos2AddLayout(long printerHandle, int layoutType, long originX, long originY, long drawableWidth, long drawableHeight, long marginX, long marginY)
	{
		return add(Printer.LAYOUT_RECEIPT <= layoutType && layoutType <= Printer.LAYOUT_RECEIPT_BM,
				"addLayout", layoutType, originX, originY, drawableWidth, drawableHeight, marginX, marginY);
	}

	@Implementation
	protected synchronized int nativeEpos2AddRotateBegin(long printerHandle)
	{
		if (rotating) {
			return 5;
		}
		rotating = true;
		return add(true, "addRotateBegin");
	}

	@Implementation
	protected synchronized int nativeEpos2AddRotateEnd(long printerHandle)
	{
		if (!rotating) {
			return 5;
		}
		rotating = false;
		return add(true, "addRotateEnd");
	}

	@Implementation
	protected synchronized int nativeEpos2SendData(long printerHandle, long timeout, String errStatus, int batteryLevel) throws Exception
	{
		if (printer == null) {
			return 5;
		}
		String jobId = printer.print(new ArrayList<String>(buffer));
		nativeEpos2ClearCommandBuffer(printerHandle);
		receive(0, jobId);
		return 0;
	}

	private void receive(int code, String jobId)
	{
		SimulatedPrinter.callback(realPrinter, "onPtrReceive", ClassParameter.from(int.class, code),
				ClassParameter.from(PrinterStatusInfo.class, status()), ClassParameter.from(String.class, jobId));
	}

	@Implementation
	protected synchronized int nativeEpos2RequestPrintJobStatus(long printerHandle, String printJobId)
	{
		if (printer == null) {
			return 5;
		}
		receive(printer.knowsJob(printJobId) ? 0 : 255, printJobId);
		return 0;
	}

	@Implementation
	protected synchronized int nativeEpos2ForceStopSound(long printerHandle, int pattern)
	{
		if (printer == null) {
			return 5;
		}
		if (pattern < 0 || Printer.PATTERN_10 < pattern) {
			return 1;
		}
		printer.printed.add("forceStopSound " + pattern);
		return 0;
	}

	@Implementation
	protected synchronized int nativeEpos2ForceCommand(long printerHandle, byte[] cmd, int timeout)
	{
		if (printer == null) {
			return 5;
		}
		if (cmd == null) {
			return 1;
		}
		printer.forced.add(cmd.clone());
		return 0;
	}

	@Implementation
	protected synchronized String nativeEpos2GetAdmin(long printerHandle)
	{
		return (printer == null) ? null : printer.data.optString("admin");
	}

	@Implementation
	protected synchronized String nativeEpos2GetLocation(long printerHandle)
	{
		return (printer == null) ? null : printer.data.optString("location");
	}

	/** @return 0, 5 when not connected, 1 for a type other than the two counters */
	private int counterCheck(int type)
	{
		if (printer == null) {
			return 5;
		}
		return (type == Printer.MAINTENANCE_COUNTER_PAPERFEED || type == Printer.MAINTENANCE_COUNTER_AUTOCUTTER) ? 0 : 1;
	}

	@Implementation
	protected synchronized int nativeEpos2GetMaintenanceCounter(long printerHandle, int timeout, int type, int[] outValue) throws Exception
	{
		int ret = counterCheck(type);
		if (ret == 0) {
			outValue[0] = printer.data.getJSONObject("maintenanceCounters").getInt(String.valueOf(type));
		}
		return ret;
	}

	@Implementation
	protected synchronized int nativeEpos2ResetMaintenanceCounter(long printerHandle, int timeout, int type) throws Exception
	{
		int ret = counterCheck(type);
		if (ret == 0) {
			printer.data.getJSONObject("maintenanceCounters").put(String.valueOf(type), 0);
		}
		return ret;
	}

	@Implementation
	protected synchronized int nativeEpos2GetPrinterSetting(long printerHandle, int timeout, int type, int[] outValue) throws Exception
	{
		if (printer == null) {
			return 5;
		}
		if (type < 0 || SETTING_VALUES.size() <= type) {
			return 1;
		}
		outValue[0] = printer.data.getJSONObject("printerSettings").getInt(String.valueOf(type));
		return 0;
	}

	@Implementation
	protected synchronized int nativeEpos2SetPrinterSetting(long printerHandle, int timeout, int[] type, int[] value) throws Exception
	{
		if (printer == null) {
			return 5;
		}
		for (int i = 0; i < type.length; i++) {
			if (type[i] < 0 || SETTING_VALUES.size() <= type[i] || (value[i] != NOT_SETTING_TARGET && !SETTING_VALUES.get(type[i]).contains(value[i]))) {
				return 1;
			}
		}
		for (int i = 0; i < type.length; i++) {
			if (value[i] != NOT_SETTING_TARGET) {
				printer.data.getJSONObject("printerSettings").put(String.valueOf(type[i]), value[i]);
			}
		}
		return 0;
	}

	@Implementation
	protected synchronized int nativeEpos2GetPrinterInformation(long printerHandle, int timeout)
	{
		if (printer == null) {
			return 5;
		}
		SimulatedPrinter.callback(realPrinter, "onPtrGetPrinterInformation", ClassParameter.from(int.class, 0),
				ClassParameter.from(String.class, printer.data.optJSONObject("information").toString()));
		return 0;
	}

	@Implementation
	protected synchronized PrinterNetworkStatusInfo nativeEpos2GetNetworkStatus(long printerHandle, int timeout)
	{
		if (printer == null) {
			return null;
		}
		return SimulatedPrinter.fill(new PrinterNetworkStatusInfo(), printer.data.optJSONObject("networkStatus"));
	}

	@Implementation
	protected synchronized int nativeEpos2VerifyPassword(long printerHandle, int timeout, String encryptedPassword)
	{
		if (printer == null) {
			return 5;
		}
		SimulatedPrinter.callback(realPrinter, "onVerifyPassword", ClassParameter.from(int.class, 0),
				ClassParameter.from(String.class, printer.data.optJSONObject("settings").toString()),
				ClassParameter.from(String.class, encryptedPassword));
		return 0;
	}

	@Implementation
	protected synchronized int nativeEpos2GetPrinterSettingEx(long printerHandle, int timeout)
	{
		if (printer == null) {
			return 5;
		}
		SimulatedPrinter.callback(realPrinter, "onGetPrinterSettingEx", ClassParameter.from(int.class, 0),
				ClassParameter.from(String.class, printer.data.optJSONObject("settings").toString()));
		return 0;
	}

	@Implementation
	protected synchronized int nativeEpos2SetPrinterSettingEx(long printerHandle, int timeout, String json)
	{
		if (printer == null) {
			return 5;
		}
		try {
			JSONObject sent = new JSONObject(json);
			JSONObject settings = printer.data.getJSONObject("settings");
			Iterator<String> keys = sent.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				settings.put(key, sent.get(key));
			}
		} catch (Exception e) {
			return 1;
		}
		SimulatedPrinter.callback(realPrinter, "onSetPrinterSettingEx", ClassParameter.from(int.class, 0));
		return 0;
	}

	@Implementation
	protected synchronized int nativeEpos2GetFirmwareInformation(long printerHandle, int timeout, String[] firmInfo)
	{
		if (printer == null) {
			return 5;
		}
		firmInfo[0] = printer.data.optJSONObject("firmware").toString();
		return 0;
	}

	@Implementation
	protected synchronized int nativeEpos2GetPrinterMode(long printerHandle)
	{
		return (printer == null) ? 5 : printer.data.optInt("printerMode");
	}

	@Implementation
	protected synchronized String nativeEpos2GetPrinterBootId(long printerHandle)
	{
		return (printer == null) ? null : printer.data.optString("bootId", null);
	}

	@Implementation
	protected int nativeEpos2WriteFirmwareImage(long printerHandle, byte[] imgArray, boolean queryFlag) throws Exception
	{
		SimulatedPrinter target = printer;
		if (queryFlag) {
			return (target == null) ? 0 : target.bytesTaken();
		}
		if (target == null) {
			return 5;
		}
		return target.writeFirmware(imgArray);
	}

	@Implementation
	protected int nativeEpos2WriteFirmwareImageMOT(long printerHandle, byte[] imgArray, boolean queryFlag) throws Exception
	{
		return nativeEpos2WriteFirmwareImage(printerHandle, imgArray, queryFlag);
	}
}
