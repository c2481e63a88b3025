/*
 * Runs the firmware path end to end. Each test serves zipped images from a temporary folder
 * through a local HTTP server, whose address goes into firmware.server. It then drives a Printer
 * against simulated printers chosen by target string and reads the callback lines a Recorder
 * collects. The tests cover firmware info, listing versions per request model, updating and
 * verifying from a list entry or a URL, and refusing images that do not fit. They also call the
 * S-record, header and unit helpers directly. The property is set before each test and cleared
 * after it, so a test that clears it early affects only itself.
 */
package com.epson.epos2.printer;

import static com.epson.epos2.printer.PrinterTest.assertStatus;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import printerstub.FirmwareServer;
import printerstub.SimulatedPrinter;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest
{
	/**
	 * Four records, of which only the S1 and S2 lines carry data; checksMotorolaRecordsOneByOne
	 * expects that data to be the six bytes 1 to 6.
	 */
	private static final String MOT_BODY = "S00600004844521B\nS107100001020304DE\nS2060200000506EC\nS9030000FC\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;

	/** A firmware image: its header, then the body. */
	static byte[] image(String type, String model, String version, String body)
	{
		// The version splits at its space into E:6.240.2 and E:6.240.4, and units A:1 and A:2 both
		// get the first part, so getVersion rebuilds the full string. With the blank line the
		// header has seven lines, and a version without a space would throw here.
		String[] parts = version.split(" ");
		return ("E:2=" + type + "\nE:6.240.1=" + model + "\nE:6.240.2=" + parts[0] + "\nE:6.240.4=" + parts[1]
				+ "\nA:1=" + parts[0] + "\nA:2=" + parts[0] + "\n\n" + body).getBytes(StandardCharsets.US_ASCII);
	}

	/** Puts an image, zipped, where the server serves it as the firmware version of a model. */
	private void serve(String requestModel, String version, byte[] image) throws Exception
	{
		// Laid out as <requestModel>/<version>, the same shape as the paths
		// TMUtilityFirmwareDownloader requests.
		File dir = new File(folder.getRoot(), requestModel);
		dir.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, version)))) {
			// The image is the only entry, and FirmwareUpdate.extract reads the first one.
			zip.putNextEntry(new ZipEntry("firmware"));
			zip.write(image);
		}
	}

	@Before
	public void startServer() throws Exception
	{
		// Two versions of the main model differ in their E:2 value. The _MOT directory holds a
		// valid S-record image, the _BAD one the same image with its S1 checksum DE changed to DF,
		// and T88 an image for another model.
		serve("TM-M30", "1.10 ESCPOS", image("1000", "M30", "1.10 ESCPOS", "EFX-BODY"));
		serve("TM-M30", "1.20 ESCPOS", image("1010", "M30", "1.20 ESCPOS", "EFX-BODY"));
		serve("TM-M30_MOT", "1.30 ESCPOS", image("1100", "M30", "1.30 ESCPOS", MOT_BODY));
		serve("TM-M30_BAD", "1.40 ESCPOS", image("1100", "M30", "1.40 ESCPOS", MOT_BODY.replace("DE", "DF")));
		serve("TM-T88", "1.10 ESCPOS", image("1000", "T88", "1.10 ESCPOS", "EFX-BODY"));
		server = FirmwareServer.start(0, folder.getRoot(), null, null);
		// The started server's address becomes the base URL the downloader reads.
		System.setProperty("firmware.server", FirmwareServer.address(server));
	}

	@After
	public void stopServer()
	{
		// Clearing the property keeps one test's server address from leaking into the next.
		System.clearProperty("firmware.server");
		server.stop(0);
	}

	/** The entry of a version in the firmware list of a model. */
	private static FirmwareInfo listed(Printer printer, String requestModel, String version) throws Exception
	{
		// The second argument selects the list, e.g. "_MOT" gives the single entry of that
		// directory as listsTheFirmwareTheServerHolds shows; the test fails if the version is not
		// listed.
		Recorder recorder = new Recorder();
		printer.downloadFirmwareList("TM-M30", requestModel, recorder);
		recorder.next();
		for (FirmwareInfo info : recorder.firmwareList) {
			if (info.getVersion().equals(version)) {
				return info;
			}
		}
		throw new AssertionError(version + " is not listed");
	}

	private static String firmwareOf(Printer printer) throws Exception
	{
		Recorder recorder = new Recorder();
		// Uses the -2 argument that givesThePrinterFirmwareInformation shows being accepted; the
		// recorder's next line is the result.
		printer.getPrinterFirmwareInfo(-2, recorder);
		return recorder.next();
	}

	/** Gives the printer at a target other firmware units, as if they had changed since its update. */
	private static void units(String target, String units) throws Exception
	{
		// Replaces the Units array in the simulated printer's firmware JSON, so verification sees
		// unit versions that differ from the image.
		SimulatedPrinter.get(target).data.getJSONObject("firmware").put("Units", new JSONArray(units));
	}

	private static String update(Printer printer, String requestModel, String version) throws Exception
	{
		Recorder recorder = new Recorder();
		printer.updateFirmware(listed(printer, requestModel, version), recorder, RuntimeEnvironment.getApplication());
		return recorder.nextResult();
	}

	@Test
	public void givesThePrinterFirmwareInformation() throws Exception
	{
		// Each test uses its own target, so the simulated printers it changes stay apart.
		Printer printer = Recorder.printer("TCP:firmware");
		assertEquals("firmware M30 1.00 ESCPOS", firmwareOf(printer));
		Recorder recorder = new Recorder();
		// The values 14999 and 60001 and a null listener each fail at call time with status 1.
		assertStatus(1, () -> printer.getPrinterFirmwareInfo(14999, recorder));
		assertStatus(1, () -> printer.getPrinterFirmwareInfo(60001, recorder));
		assertStatus(1, () -> printer.getPrinterFirmwareInfo(-2, null));
	}

	@Test
	public void listsTheFirmwareTheServerHolds() throws Exception
	{
		Printer printer = Recorder.printer("TCP:list");
		Recorder recorder = new Recorder();
		printer.downloadFirmwareList("TM-M30", recorder);
		// Code 0 and two entries, the two versions served for the main model.
		assertEquals("list 0 2", recorder.next());
		assertEquals("TM-M30", recorder.firmwareList[0].getRequestModel());
		printer.downloadFirmwareList("TM-M30", "_MOT", recorder);
		assertEquals("list 0 1", recorder.next());
		assertEquals("1.30 ESCPOS", recorder.firmwareList[0].getVersion());

		printer.downloadFirmwareList("TM-X", recorder);
		// An unknown model and a missing server property both end with code 35 and no list.
		assertEquals("list 35 null", recorder.next());
		System.clearProperty("firmware.server");
		printer.downloadFirmwareList("TM-M30", recorder);
		assertEquals("list 35 null", recorder.next());
		// An empty model fails at call time with status 1 and never reaches the server.
		assertStatus(1, () -> printer.downloadFirmwareList("", recorder));
	}

	@Test
	public void updatesAndVerifiesFromTheList() throws Exception
	{
		Printer printer = Recorder.printer("TCP:update");
		Recorder recorder = new Recorder();
		// Verifying before any update fails at once with status 1.
		assertStatus(1, () -> printer.verifyUpdate(listed(printer, "", "1.10 ESCPOS"), recorder));

		printer.updateFirmware(listed(printer, "", "1.10 ESCPOS"), recorder, RuntimeEnvironment.getApplication());
		List<String> calls = new ArrayList<String>();
		// Collects progress lines until the update result arrives; the last progress line must be
		// the sending step.
		for (String call = recorder.next(); !call.startsWith("update"); call = recorder.next()) {
			calls.add(call);
		}
		assertTrue(calls.contains("progress Preparation."));
		assertTrue(calls.contains("progress Download firmware."));
		assertEquals("progress Sending firmware image.", calls.get(calls.size() - 1));
		// No further callback may arrive within 1.5 seconds of the update result.
		assertNull(recorder.calls.poll(1500, TimeUnit.MILLISECONDS));
		assertEquals("firmware M30 1.10 ESCPOS", firmwareOf(printer));

		// After the update the same version verifies as 0, a different version as 42, a changed
		// unit version as 42, and units the image lacks entirely as 43.
		printer.verifyUpdate(listed(printer, "", "1.10 ESCPOS"), recorder);
		assertEquals("verified 0", recorder.next());
		printer.verifyUpdate(listed(printer, "", "1.20 ESCPOS"), recorder);
		assertEquals("verified 42", recorder.next());
		// Unit 2 now reports 1.00 while the image carries 1.10.
		units("TCP:update", "[{\"Id\":1,\"Version\":\"1.10\"},{\"Id\":2,\"Version\":\"1.00\"}]");
		printer.verifyUpdate(listed(printer, "", "1.10 ESCPOS"), recorder);
		assertEquals("verified 42", recorder.next());
		// Only unit 3 remains, and the image header has no A:3.
		units("TCP:update", "[{\"Id\":3,\"Version\":\"1.00\"}]");
		printer.verifyUpdate(listed(printer, "", "1.10 ESCPOS"), recorder);
		assertEquals("verified 43", recorder.next());
	}

	@Test
	public void updatesWithMotorolaImages() throws Exception
	{
		Printer printer = Recorder.printer("TCP:mot");
		// A valid S-record image updates with code 0, and the new version appears in the printer's
		// firmware info.
		assertEquals("update 0 0", update(printer, "_MOT", "1.30 ESCPOS"));
		assertEquals("firmware M30 1.30 ESCPOS", firmwareOf(printer));
		Recorder recorder = new Recorder();
		printer.verifyUpdate(listed(printer, "_MOT", "1.30 ESCPOS"), recorder);
		assertEquals("verified 0", recorder.next());
		// Reverting the reported version makes the same image verify as 42.
		SimulatedPrinter.get("TCP:mot").data.getJSONObject("firmware").put("Version", "1.00 ESCPOS");
		printer.verifyUpdate(listed(printer, "_MOT", "1.30 ESCPOS"), recorder);
		assertEquals("verified 42", recorder.next());

		Printer rewriting = Recorder.printer("TCP:rewrite");
		// The update also succeeds in memory rewrite mode; the mode is set again before each later
		// attempt.
		SimulatedPrinter.get("TCP:rewrite").data.put("printerMode", Printer.FIRMWARE_MODE_MEMORY_REWRITE);
		assertEquals("update 0 0", update(rewriting, "_MOT", "1.30 ESCPOS"));
		assertEquals("firmware M30 1.30 ESCPOS", firmwareOf(rewriting));
		// With boot id T88 the M30 image is refused with 43.
		SimulatedPrinter.get("TCP:rewrite").data.put("bootId", "T88");
		SimulatedPrinter.get("TCP:rewrite").data.put("printerMode", Printer.FIRMWARE_MODE_MEMORY_REWRITE);
		assertEquals("update 43 0", update(Recorder.printer("TCP:rewrite"), "_MOT", "1.30 ESCPOS"));

		// With no boot id the rewrite-mode update ends with 35, and no further callback follows.
		SimulatedPrinter.get("TCP:rewrite").data.remove("bootId");
		SimulatedPrinter.get("TCP:rewrite").data.put("printerMode", Printer.FIRMWARE_MODE_MEMORY_REWRITE);
		rewriting.updateFirmware(listed(rewriting, "_MOT", "1.30 ESCPOS"), recorder, RuntimeEnvironment.getApplication());
		assertEquals("update 35 0", recorder.next());
		assertNull(recorder.calls.poll(1500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void refusesImagesThatDoNotFit() throws Exception
	{
		Printer printer = Recorder.printer("TCP:refuse");
		Recorder recorder = new Recorder();
		// An entry built directly for another model, not taken from a list, is refused with 43.
		printer.updateFirmware(new FirmwareInfo("TM-T88", "1.10 ESCPOS", "TM-T88"), recorder, RuntimeEnvironment.getApplication());
		assertEquals("update 43 0", recorder.nextResult());
		// The image with a broken checksum also ends with 43, and the printer keeps version 1.00.
		assertEquals("update 43 0", update(printer, "_BAD", "1.40 ESCPOS"));
		assertEquals("firmware M30 1.00 ESCPOS", firmwareOf(printer));
	}

	@Test
	public void updatesAndVerifiesFromAUrl() throws Exception
	{
		// A second server that requires credentials: a wrong password gives 35 and the right one
		// 0.
		HttpServer locked = FirmwareServer.start(0, folder.getRoot(), "service", "s3cret");
		try {
			// %20 encodes the space in the version file name.
			URL url = new URL(FirmwareServer.address(locked) + "/TM-M30/1.20%20ESCPOS");
			Printer printer = Recorder.printer("TCP:url");
			Recorder recorder = new Recorder();
			printer.updateFirmware(url, "service", "wrong", recorder, RuntimeEnvironment.getApplication());
			assertEquals("update 35 0", recorder.nextResult());
			printer.updateFirmware(url, "service", "s3cret", recorder, RuntimeEnvironment.getApplication());
			assertEquals("update 0 0", recorder.nextResult());
			assertNull(recorder.calls.poll(1500, TimeUnit.MILLISECONDS));
			assertEquals("firmware M30 1.20 ESCPOS", firmwareOf(printer));

			printer.verifyUpdate(url, "service", "s3cret", recorder);
			assertEquals("verified 0", recorder.nextResult());
			// Verifying by URL gives the same codes as verifying by list entry: a different
			// version gives 42, and so does a changed unit version below.
			printer.verifyUpdate(new URL(FirmwareServer.address(locked) + "/TM-M30/1.10%20ESCPOS"), "service", "s3cret", recorder);
			assertEquals("verified 42", recorder.nextResult());
			units("TCP:url", "[{\"Id\":1,\"Version\":\"1.20\"},{\"Id\":2,\"Version\":\"1.00\"}]");
			printer.verifyUpdate(url, "service", "s3cret", recorder);
			assertEquals("verified 42", recorder.nextResult());
		} finally {
			locked.stop(0);
		}
	}

	@Test
	public void checksMotorolaRecordsOneByOne() throws Exception
	{
		// Preset to other values so the assertions prove that the method writes them.
		int[] errorLine = {0};
		int[] errorCode = {255};
		byte[] image = image("1100", "M30", "1.30 ESCPOS", MOT_BODY);
		byte[] written = FirmwareUpdater.createWriteImage_MOT(image, errorLine, errorCode).toByteArray();
		assertEquals(0, errorCode[0]);
		byte[] header = image("1100", "M30", "1.30 ESCPOS", "");
		byte[] expected = new byte[header.length + 6];
		System.arraycopy(header, 0, expected, 0, header.length);
		// Expected output is the header bytes unchanged, followed by the six data bytes of the S1
		// and S2 records.
		System.arraycopy(new byte[] {1, 2, 3, 4, 5, 6}, 0, expected, header.length, 6);
		assertArrayEquals(expected, written);

		// Each replacement of the S2 line breaks one rule: checksum, count against length, record
		// type 4, a non-hex digit, or odd length.
		String[] bad = {"S2060200000506ED", "S2070200000506EC", "S4060200000506EC", "S20602000005G6EC", "S2060200000506E"};
		for (String record : bad) {
			image = image("1100", "M30", "1.30 ESCPOS", MOT_BODY.replace("S2060200000506EC", record));
			assertNull(record, FirmwareUpdater.createWriteImage_MOT(image, errorLine, errorCode));
			assertEquals(43, errorCode[0]);
			// The S2 line is body index 2 after the seven header lines, so errorLine is 7 + 2 + 1
			// = 10.
			assertEquals(10, errorLine[0]);
		}
	}

	@Test
	public void readsImageHeadersAndUnits() throws Exception
	{
		// Rejected: a header with no blank line, and one with a blank line but no E:2 entry.
		assertNull(FirmwareUpdate.getRcxHeaderAnalyzer("E:2=1000\nE:6.240.1=M30\n".getBytes(StandardCharsets.US_ASCII)));
		assertNull(FirmwareUpdate.getRcxHeaderAnalyzer("E:6.240.1=M30\n\nBODY".getBytes(StandardCharsets.US_ASCII)));
		RcxHeaderAnalyzer header = FirmwareUpdate.getRcxHeaderAnalyzer(image("1000", "M30", "1.10 ESCPOS", "A:3=9\n"));
		assertEquals("M30", header.get("E", "6.240.1"));
		// A:3 comes after the blank line, in the body, so it is not part of the header.
		assertNull(header.get("A", "3"));

		JSONObject printer = new JSONObject("{\"Model\":\"M30\",\"Version\":\"1.00 ESCPOS\",\"Units\":[{\"Id\":1,\"Version\":\"1.10\"},{\"Id\":2,\"Version\":\"1.00\"},{\"Id\":3,\"Version\":\"1.00\"}]}");
		// Unit 1 matches the image's 1.10, unit 2 differs, and unit 3 is left out because the
		// header has no A:3.
		assertEquals("[Pair{1 UPDATE_NOT_REQUIRED}, Pair{2 UPDATE_REQUIRED}]", TMUtilityFirmwareUpdater.enumUpdateAreas(header, printer).toString());
		boolean[] noSupport = {true};
		// noSupport is false for JSON with Units and true for the T88 JSON without them; that
		// second call also fails on the model.
		assertEquals(0, TMUtilityFirmwareUpdater.checkFirmwareInfo(header, printer, "1.10 ESCPOS", noSupport));
		assertFalse(noSupport[0]);
		assertEquals(43, TMUtilityFirmwareUpdater.checkFirmwareInfo(header, printer, "1.20 ESCPOS", noSupport));
		assertEquals(43, TMUtilityFirmwareUpdater.checkFirmwareInfo(header, new JSONObject("{\"Model\":\"T88\"}"), "", noSupport));
		assertTrue(noSupport[0]);

		int[] errorCode = {255};
		// A printer with only unit 3 shares no unit with the header, so no image is built and the
		// code is 43.
		assertNull(FirmwareUpdater.createWriteImage(new byte[0], header, FirmwareInfo.makePrinterUnits(new JSONObject("{\"Units\":[{\"Id\":3}]}")), new int[1], errorCode));
		assertEquals(43, errorCode[0]);
		// JSON without Version fails construction with 255.
		assertStatus(255, () -> new FirmwareInfo("{\"Model\":\"M30\"}"));

		// An empty file has no ZIP entry, so extract throws with 43.
		File notZip = folder.newFile("plain");
		try {
			FirmwareUpdate.extract(notZip.getParent() + "/", "plain");
			throw new AssertionError("no firmwareUpdateException");
		} catch (firmwareUpdateException e) {
			assertEquals(43, e.getErrorStatus());
		}
	}
}
