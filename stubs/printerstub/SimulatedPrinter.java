package printerstub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the printer itself (there is no printer here): one simulated printer per connect target,
 * created on first connect from printer.json beside this file, and kept for as long as the JVM lives.
 * It prints what it is sent (keeping the commands), counts feeds and cuts, keeps its settings and takes
 * firmware images. Events raised on a target reach every Printer connected there.
 */
public class SimulatedPrinter
{
	private static final Map<String, SimulatedPrinter> PRINTERS = new HashMap<String, SimulatedPrinter>();

	/** The printer's state: the data file's content, changed by what it is sent. */
	public final JSONObject data;
	/** The commands it printed, in order. */
	public final List<String> printed = new ArrayList<String>();
	/** The bytes it was sent by forceCommand, in order. */
	public final List<byte[]> forced = new ArrayList<byte[]>();

	private final Set<String> mJobIds = new HashSet<String>();
	private final List<Object> mConnected = new ArrayList<Object>();
	private volatile int mBytesTaken = 0;

	private SimulatedPrinter(JSONObject data)
	{
		this.data = data;
	}

	/** The printer at a target, created from the data file the first time. */
	public static synchronized SimulatedPrinter get(String target)
	{
		SimulatedPrinter printer = PRINTERS.get(target);
		if (printer == null) {
			printer = new SimulatedPrinter(loadData());
			PRINTERS.put(target, printer);
		}
		return printer;
	}

	/** Raises a status-change event on a target: every Printer connected there gets onPtrStatusChange. */
	public static void raiseStatusChange(String target, int eventType)
	{
		get(target).callConnected("onPtrStatusChange", eventType);
	}

	/** Raises a connection event on a target: every Printer connected there gets onConnection. */
	public static void raiseConnectionEvent(String target, int eventType)
	{
		get(target).callConnected("onConnection", eventType);
	}

	static JSONObject loadData()
	{
		try (InputStream in = SimulatedPrinter.class.getResourceAsStream("printer.json")) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("printer.json cannot be read", e);
		}
	}

	/** Sets the private fields of a status object from a JSON object, as native code does. */
	static <T> T fill(T target, JSONObject values)
	{
		try {
			Iterator<String> keys = values.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Field field = target.getClass().getDeclaredField(key);
				field.setAccessible(true);
				field.set(target, values.get(key));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return target;
	}

	/** Calls a private callback of a Printer on a thread of its own, as the native library does. */
	static void callback(Object printer, String method, ClassParameter<?>... args)
	{
		new Thread(() -> ReflectionHelpers.callInstanceMethod(printer, method, args)).start();
	}

	synchronized void attach(Object printer)
	{
		mConnected.add(printer);
	}

	synchronized void detach(Object printer)
	{
		mConnected.remove(printer);
	}

	private synchronized void callConnected(String method, int eventType)
	{
		for (Object printer : mConnected) {
			callback(printer, method, ClassParameter.from(int.class, eventType));
		}
	}

	/** Prints a job: keeps its commands, counts feeds (and cuts) and gives it an id. */
	synchronized String print(List<String> commands) throws Exception
	{
		JSONObject counters = data.getJSONObject("maintenanceCounters");
		for (String command : commands) {
			if (command.startsWith("addFeedPosition ")) {
				counters.put("0", counters.getInt("0") + 1);
				if (command.equals("addFeedPosition 1")) {
					counters.put("1", counters.getInt("1") + 1);
				}
			}
		}
		printed.addAll(commands);
		String jobId = "job" + (mJobIds.size() + 1);
		mJobIds.add(jobId);
		return jobId;
	}

	synchronized boolean knowsJob(String jobId)
	{
		return mJobIds.contains(jobId);
	}

	/**
	 * Writes a firmware image: its header (lines "SECTION:KEY=VALUE" ended by an empty line) gives the
	 * printer its version and its units' versions; the printer returns to normal mode.
	 * @return 0, or 1 for an image without a header
	 */
	synchronized int writeFirmware(byte[] image) throws Exception
	{
		mBytesTaken = 0;
		String[] lines = new String(image, StandardCharsets.US_ASCII).split("\r?\n", -1);
		Map<String, String> header = new HashMap<String, String>();
		for (String line : lines) {
			if (line.isEmpty()) {
				break;
			}
			int equal = line.indexOf('=');
			if (equal > 0) {
				header.put(line.substring(0, equal), line.substring(equal + 1));
			}
		}
		if (!header.containsKey("E:6.240.2") || !header.containsKey("E:6.240.4")) {
			return 1;
		}
		JSONObject firmware = data.getJSONObject("firmware");
		firmware.put("Version", header.get("E:6.240.2") + " " + header.get("E:6.240.4"));
		JSONArray units = firmware.getJSONArray("Units");
		for (int i = 0; i < units.length(); i++) {
			String version = header.get("A:" + units.getJSONObject(i).get("Id"));
			if (version != null) {
				units.getJSONObject(i).put("Version", version);
			}
		}
		data.put("printerMode", 1);
		mBytesTaken = image.length;
		return 0;
	}

	int bytesTaken()
	{
		return mBytesTaken;
	}
}
