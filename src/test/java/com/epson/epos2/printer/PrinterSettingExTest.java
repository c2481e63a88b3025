/*
 * Checks the extended settings of Printer against the simulated printer: password checks, reading
 * settings as nested JSON, writing nested or slash-path JSON, and encryption of the Wi-Fi key and
 * admin password. It also checks the helpers EposSdkJson and TMiUtil. The simulated printer stores
 * settings flat, keyed by slash-separated paths under its "settings" data. The settings helper
 * reads that store directly, so a test can see what was written even when no listener reports it.
 */
package com.epson.epos2.printer;

import static com.epson.epos2.printer.PrinterTest.assertStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.epson.epos2.printer.tmutility.printerSettings.intelligent.TMiUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import printerstub.SimulatedPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterSettingExTest
{
	private static JSONObject settings(String target) throws Exception
	{
		return SimulatedPrinter.get(target).data.getJSONObject("settings");
	}

	@Test
	public void verifiesTheAdminPassword() throws Exception
	{
		Printer printer = Recorder.printer("TCP:password");
		Recorder recorder = new Recorder();
		printer.setVerifyPasswordListener(recorder);
		printer.setSetPrinterSettingExListener(recorder);
		printer.verifyPassword(10000, "printer-admin");
		// The right password gives 0 and a wrong one gives 49. Both are recorded as "verify" and
		// the code.
		assertEquals("verify 0", recorder.next());
		printer.verifyPassword(10000, "guess");
		assertEquals("verify 49", recorder.next());

		// Turning PasswordAuth off through an extended write changes the answer for the same right
		// password from 0 to 48.
		printer.setPrinterSettingEx(10000, "{\"Setting\":{\"NwDevInfo\":{\"PasswordAuth\":\"Disable\"}}}");
		assertEquals("setEx 0", recorder.next());
		printer.verifyPassword(10000, "printer-admin");
		assertEquals("verify 48", recorder.next());
	}

	@Test
	public void givesTheSettingsNestedByPath() throws Exception
	{
		Printer printer = Recorder.printer("TCP:settingEx");
		Recorder recorder = new Recorder();
		printer.setGetPrinterSettingExListener(recorder);
		printer.getPrinterSettingEx(10000);
		// The line is "settingEx", code and JSON. The limit of 3 keeps the JSON whole, and the
		// settings come back nested, e.g. Setting → NwDevInfo → PasswordAuth.
		String[] call = recorder.next().split(" ", 3);
		assertEquals("settingEx 0", call[0] + " " + call[1]);
		JSONObject setting = new JSONObject(call[2]).getJSONObject("Setting");
		assertEquals("Enable", setting.getJSONObject("NwDevInfo").getString("PasswordAuth"));
		assertEquals("store-net", setting.getJSONObject("WifiCfg").getString("Ssid"));
	}

	@Test
	public void writesNestedSettings() throws Exception
	{
		Printer printer = Recorder.printer("TCP:setEx");
		Recorder recorder = new Recorder();
		printer.setGetPrinterSettingExListener(recorder);
		printer.setSetPrinterSettingExListener(recorder);
		// A nested write changes only the paths it names, so PasswordAuth, which is absent here,
		// still reads Enable afterwards.
		printer.setPrinterSettingEx(10000, "{\"Setting\":{\"NwDevInfo\":{\"Location\":\"Back office\"},\"WifiCfg\":{\"Ssid\":\"backroom\"}}}");
		assertEquals("setEx 0", recorder.next());
		printer.getPrinterSettingEx(10000);
		JSONObject setting = new JSONObject(recorder.next().split(" ", 3)[2]).getJSONObject("Setting");
		assertEquals("Back office", setting.getJSONObject("NwDevInfo").getString("Location"));
		assertEquals("backroom", setting.getJSONObject("WifiCfg").getString("Ssid"));
		assertEquals("Enable", setting.getJSONObject("NwDevInfo").getString("PasswordAuth"));

		// A null JSON string is refused with status 1.
		assertStatus(1, () -> printer.setPrinterSettingEx(10000, null));

		// Any throwable escaping a library thread is collected here, and the test waits one second
		// expecting none. This shows that a write with no listener set still completes and only
		// skips the callback. The finally block restores the previous handler so later tests are
		// not affected.
		LinkedBlockingQueue<Throwable> uncaught = new LinkedBlockingQueue<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			printer.setSetPrinterSettingExListener(null);
			printer.setPrinterSettingEx(10000, "{\"Setting\":{\"WifiCfg\":{\"Ssid\":\"unheard\"}}}");
			assertNull(uncaught.poll(1, TimeUnit.SECONDS));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals("unheard", settings("TCP:setEx").getString("Setting/WifiCfg/Ssid"));
	}

	@Test
	public void encryptsTheWifiKeyAndThePassword() throws Exception
	{
		Printer printer = Recorder.printer("TCP:encrypt");
		Recorder recorder = new Recorder();
		printer.setSetPrinterSettingExListener(recorder);
		// The three-argument form takes flat slash-path keys plus the admin password. The stored
		// Wi-Fi key gains PREFIX_ENCRYPT, and a Setting/NwCSAuth/Password entry that the JSON did
		// not contain is also stored with that prefix. The SSID is stored as given.
		printer.setPrinterSettingEx(10000, "{\"Setting/WifiCfg/WpaPsk/Key\":\"secret-key\",\"Setting/WifiCfg/Ssid\":\"shop\"}", "printer-admin");
		assertEquals("setEx 0", recorder.next());
		String key = settings("TCP:encrypt").getString("Setting/WifiCfg/WpaPsk/Key");
		String password = settings("TCP:encrypt").getString("Setting/NwCSAuth/Password");
		assertTrue(key.startsWith(Printer.PREFIX_ENCRYPT));
		assertTrue(password.startsWith(Printer.PREFIX_ENCRYPT));
		assertEquals("shop", settings("TCP:encrypt").getString("Setting/WifiCfg/Ssid"));

		// Sending back a key that already starts with PREFIX_ENCRYPT, with a null password, stores
		// it unchanged rather than encrypting it again.
		printer.setPrinterSettingEx(10000, "{\"Setting/WifiCfg/WpaPsk/Key\":\"" + key + "\"}", null);
		assertEquals("setEx 0", recorder.next());
		assertEquals(key, settings("TCP:encrypt").getString("Setting/WifiCfg/WpaPsk/Key"));
	}

	@Test
	public void convertsBetweenFlatAndNestedSettings() throws Exception
	{
		String flat = "{\"A/B/C\":\"1\",\"A/B/D\":\"2\",\"E\":\"3\"}";
		// Slash paths are nested, with shared prefixes grouped: A/B/C and A/B/D end up under one A
		// → B object. The deprecated call flattens them back; comparing through JSONObject ignores
		// key order. Input that is not a JSON object, such as an array or plain text, gives an
		// empty string instead of an exception.
		String nested = EposSdkJson.jsonToSdkJson(flat);
		assertEquals("{\"A\":{\"B\":{\"C\":\"1\",\"D\":\"2\"}},\"E\":\"3\"}", nested);
		assertEquals(new JSONObject(flat).toString(), new JSONObject(EposSdkJson.jsonToSdkJsonDeprecated(nested)).toString());
		assertEquals("", EposSdkJson.jsonToSdkJson("[1]"));
		assertEquals("", EposSdkJson.jsonToSdkJsonDeprecated("not json"));
	}

	@Test
	public void hashesAndEncryptsPasswords() throws Exception
	{
		// The expected value is the standard SHA-256 digest of "abc", in lowercase hex.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", TMiUtil.convertEncryptedHashValue("abc"));
		byte[] first = Base64.decode(TMiUtil.encodeData("abc"), Base64.DEFAULT);
		byte[] second = Base64.decode(TMiUtil.encodeData("abc"), Base64.DEFAULT);
		// The decoded result is an 8-byte "Salted__" header, an 8-byte salt and 16 further bytes,
		// 32 in all. Two encodings of the same text differ in the salt, so the same input never
		// has to give the same output.
		assertEquals("Salted__", new String(first, 0, 8, "US-ASCII"));
		assertEquals(32, first.length);
		assertNotEquals(new String(first, 8, 8, "ISO-8859-1"), new String(second, 8, 8, "ISO-8859-1"));
	}
}
