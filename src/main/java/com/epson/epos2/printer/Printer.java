/*
 * Wraps one native printer handle and turns its C-style calls into Java methods. The constructor
 * sets up the native environment and creates the handle. The add... methods queue drawing, sound,
 * feed and layout commands into that handle, and connect, sendData and disconnect drive the
 * device. Most public calls follow one pattern: log the call, check the handle, call the native
 * function, turn a non-zero return into an Epos2Exception, then log the return. Results that
 * arrive later come in through private callbacks, which pass them to the listener fields. Firmware
 * update and verify run on inner threads that share the cached image fields.
 */
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Pair;

import com.epson.epos2.ConnectionListener;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.tmutility.data.JSONData;
import com.epson.epos2.printer.tmutility.printerSettings.intelligent.TMiUtil;
import com.epson.epos2.storage.ConnectionInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

/**
 * プリンターを制御するクラスです
 */
public class Printer extends CommonPrinter
{
	/**
	 * layout定数 layoutType(ReceiptPrinter)
	 * @see #addLayout(int x, int y, int width, int height, int marginRight, int marginBottom, int Align) addLayout
	 */
	public static final int LAYOUT_RECEIPT						= 0;
	/**
	 * layout定数 layoutType(LabelPrinter)
	 * @see #addLayout(int x, int y, int width, int height, int marginRight, int marginBottom, int Align) addLayout
	 */
	public static final int LAYOUT_LABEL						= 1;
	/**
	 * Further layout types for addLayout, numbered after LAYOUT_LABEL. addLayout forwards
	 * layoutType unchanged to the native side, so nothing in Java limits it to these four values.
	 */
	public static final int LAYOUT_LABEL_BM						= 2;
	public static final int LAYOUT_RECEIPT_BM					= 3;

	/**
	 * feed定数 feedType(ReceiptPrinter,LabelPrinter)
	 * @see #addFeedPosition(int feed) addFeedPosition
	 */
	public static final int FEED_PEELING						= 0;
	/**
	 * feed定数 feedType(ReceiptPrinter,LabelPrinter)
	 * @see #addFeedPosition(int feed) addFeedPosition
	 */
	public static final int FEED_CUTTING						= 1;
	/**
	 * feed定数 feedType(ReceiptPrinter,LabelPrinter)
	 * @see #addFeedPosition(int feed) addFeedPosition
	 */
	public static final int FEED_CURRENT_TOF					= 2;
	/**
	 * feed定数 feedType(LabelPrinter)
	 * @see #addFeedPosition(int feed) addFeedPosition
	 */
	public static final int FEED_NEXT_TOF						= 3;

	/**
	 * EVENT定数  Event(ReceiptPrinter)
	 * @see StatusChangeListener
	 */
	public static final int  EVENT_AUTO_RECOVER_ERROR			= 20;
	/**
	 * EVENT定数  Event(ReceiptPrinter)
	 * @see StatusChangeListener
	 */
	public static final int  EVENT_AUTO_RECOVER_OK				= 21;
	/**
	 * EVENT定数  Event(ReceiptPrinter)
	 * @see StatusChangeListener
	 */
	public static final int  EVENT_UNRECOVERABLE_ERROR			= 22;

	/**
	 * low_voltage_errorフラグ
	 */
	public static final int LOW_VOLTAGE_ERR = 1;

	/**
	 * high_voltage_errorフラグ
	 */
	public static final int HIGH_VOLTAGE_ERR = 0;

	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_NONE						= 0;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_A							= 1;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_B							= 2;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_C							= 3;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_D							= 4;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_E							= 5;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_ERROR						= 6;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_PAPER_EMPTY				= 7;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_1							= 8;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_2							= 9;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_3							= 10;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_4							= 11;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_5							= 12;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_6							= 13;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_7							= 14;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_8							= 15;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_9							= 16;
	/**
	 * サウンドパターン定数(ReceiptPrinter)
	 * @see #addSound(int pattern, int volume, int count) addSound
	 */
	public static final int  PATTERN_10							= 17;

	/**
	 * Model series codes for the constructor's series argument, which goes unchanged to
	 * nativeEpos2CreateHandle. The numbering has gaps: 21 and 29 are not used in this list. A
	 * constant's place in the list therefore says nothing about its code.
	 */
	public static final int EU_M30						= 27;

	public static final int TM_M10						= 0;

	public static final int TM_M30						= 1;

	public static final int TM_P20						= 2;

	public static final int TM_P60						= 3;

	public static final int TM_P60II					= 4;

	public static final int TM_P80						= 5;

	public static final int TM_T20						= 6;

	public static final int TM_T60						= 7;

	public static final int TM_T70						= 8;

	public static final int TM_T81						= 9;

	public static final int TM_T82						= 10;

	public static final int TM_T83						= 11;

	public static final int TM_T88						= 12;

	public static final int TM_T90						= 13;

	public static final int TM_T90KP					= 14;

	public static final int TM_U220						= 15;

	public static final int TM_U330						= 16;

	public static final int TM_L90						= 17;
	
	public static final int TM_H6000					= 18;

	public static final int TM_T83III					= 19;

	public static final int TM_T100						= 20;

	public static final int TM_M30II					= 22;

	public static final int TS_100						= 23;

	public static final int TM_M50						= 24;

	public static final int TM_T88VII					= 25;

	public static final int TM_L90LFC					= 26;

	public static final int TM_L100						= 28;

	public static final int TM_P20II					= 30;

	public static final int TM_P80II					= 31;

	public static final int TM_M30III					= 32;

	/**
	 * 印字速度の設定値
	 */
	public static final int SETTING_PRINTSPEED_NOT_SETTING_TARGET = 100000;
	/**
	 * Print speed values. setPrinterSetting forwards whatever integer the map holds for
	 * SETTING_PRINTSPEED, and getPrinterSetting returns the raw native value, so these constants
	 * are not checked here.
	 */
	public static final int SETTING_PRINTSPEED_1 = 1;
	public static final int SETTING_PRINTSPEED_2 = 2;
	public static final int SETTING_PRINTSPEED_3 = 3;
	public static final int SETTING_PRINTSPEED_4 = 4;
	public static final int SETTING_PRINTSPEED_5 = 5;
	public static final int SETTING_PRINTSPEED_6 = 6;
	public static final int SETTING_PRINTSPEED_7 = 7;
	public static final int SETTING_PRINTSPEED_8 = 8;
	public static final int SETTING_PRINTSPEED_9 = 9;
	public static final int SETTING_PRINTSPEED_10 = 10;
	public static final int SETTING_PRINTSPEED_11 = 11;
	public static final int SETTING_PRINTSPEED_12 = 12;
	public static final int SETTING_PRINTSPEED_13 = 13;
	public static final int SETTING_PRINTSPEED_14 = 14;
	public static final int SETTING_PRINTSPEED_15 = 15;
	public static final int SETTING_PRINTSPEED_16 = 16;
	public static final int SETTING_PRINTSPEED_17 = 17;

	/**
	 * 印字濃度の設定値
	 */
	public static final int SETTING_PRINTDENSITY_NOT_SETTING_TARGET = 100000;
	/**
	 * These run 65530 to 65535 for the names 70 to 95, then 0 for 100 and 1 to 6 for 105 to 130.
	 * Read as signed 16-bit numbers they form one run, -6 to 6, one unit per 5-percent name. DIP
	 * sits apart at 100.
	 */
	public static final int SETTING_PRINTDENSITY_70 = 65530;
	public static final int SETTING_PRINTDENSITY_75 = 65531;
	public static final int SETTING_PRINTDENSITY_80 = 65532;
	public static final int SETTING_PRINTDENSITY_85 = 65533;
	public static final int SETTING_PRINTDENSITY_90 = 65534;
	public static final int SETTING_PRINTDENSITY_95 = 65535;
	public static final int SETTING_PRINTDENSITY_100 = 0;
	public static final int SETTING_PRINTDENSITY_DIP = 100;
	public static final int SETTING_PRINTDENSITY_105 = 1;
	public static final int SETTING_PRINTDENSITY_110 = 2;
	public static final int SETTING_PRINTDENSITY_115 = 3;
	public static final int SETTING_PRINTDENSITY_120 = 4;
	public static final int SETTING_PRINTDENSITY_125 = 5;
	public static final int SETTING_PRINTDENSITY_130 = 6;

	/**
	 * Paper width values, which like the other setting values pass through setPrinterSetting
	 * without any Java check. The shared NOT_SETTING_TARGET value 100000 lies outside every listed
	 * range.
	 */
	public static final int SETTING_PAPERWIDTH_NOT_SETTING_TARGET = 100000;
	public static final int SETTING_PAPERWIDTH_58_0 = 2;
	public static final int SETTING_PAPERWIDTH_60_0 = 3;
	public static final int SETTING_PAPERWIDTH_70_0 = 4;
	public static final int SETTING_PAPERWIDTH_76_0 = 5;
	public static final int SETTING_PAPERWIDTH_80_0 = 6;

	/**
	 * Setting type selectors. getPrinterSetting accepts only PAPERWIDTH, PRINTDENSITY and
	 * PRINTSPEED and throws status 1 for SETTING_OTHER or any other number. setPrinterSetting uses
	 * them as map keys and does not check them.
	 */
	public static final int SETTING_PRINTSPEED = 2;

	public static final int SETTING_PAPERWIDTH = 0;

	public static final int SETTING_PRINTDENSITY = 1;

	public static final int SETTING_OTHER = 3;

	/**
	 * Counter selectors. getMaintenanceCounter and resetMaintenanceCounter accept only PAPERFEED
	 * and AUTOCUTTER, so passing MAINTENANCE_COUNTER_OTHER throws status 1 before any thread
	 * starts.
	 */
	public static final int MAINTENANCE_COUNTER_PAPERFEED = 0;
	public static final int MAINTENANCE_COUNTER_AUTOCUTTER = 1;
	public static final int MAINTENANCE_COUNTER_OTHER = 2;

	/**
	 * Member names that onPtrGetPrinterInformation reads from the native JSON: PrinterSpec, then
	 * Product, then SerialNo; and Maintenance, then ThermalHead, then the four dot fields. It uses
	 * the same names to build the smaller object handed to the listener.
	 */
	public static final String JSON_KEY_PRINTERSPEC_NAME = "PrinterSpec";
	public static final String JSON_KEY_PRODUCT_NAME = "Product";
	public static final String JSON_KEY_SERIALNO_NAME = "SerialNo";
	public static final String JSON_KEY_MAINTENANCE_NAME = "Maintenance";
	public static final String JSON_KEY_THERMALHEAD_NAME = "ThermalHead";
	public static final String JSON_KEY_N_WARNINGDOT_NAME = "NumberOfWarningDot";
	public static final String JSON_KEY_P_WARNINGDOT_NAME = "PositionOfWarningDot";
	public static final String JSON_KEY_N_BROKENDOT_NAME = "NumberOfBrokenDot";
	public static final String JSON_KEY_P_BROKENDOT_NAME = "PositionOfBrokenDot";
	/**
	 * Keys used through JSONData in the password paths. onVerifyPassword reads PasswordAuth and
	 * AdminId. replaceToEncryptedValue re-encodes the WpaPsk key. appendPasswordToJson writes the
	 * NwCSAuth password.
	 */
	public static final String JSON_KEY_SETTING_NWCSAUTH_PASSWORD_KEY = "Setting/NwCSAuth/Password";
	public static final String JSON_KEY_SETTING_NWDEVINFO_ADMINID_KEY = "Setting/NwDevInfo/AdminId";
	public static final String JSON_KEY_SETTING_NWDEVINFO_PASSWORDAUTH_KEY = "Setting/NwDevInfo/PasswordAuth";
	public static final String JSON_KEY_SETTING_WIFICFG_WPAPSK_KEY = "Setting/WifiCfg/WpaPsk/Key";

	/**
	 * 暗号化済みの値の先頭文字列
	 */
	public static final String PREFIX_ENCRYPT = "U2FsdGVkX1";

	/**
	 * Inclusive length bounds for checkPrintJobIdFormat. A 1-character ID passes, while an empty
	 * string or a 31-character ID throws status 1.
	 */
	private static final int MIN_PRINTJOBID_LENGTH = 1;	// 入力できるジョブIDの最小数です
	private static final int MAX_PRINTJOBID_LENGTH = 30;			// 入力できるジョブIDの最大数です


	/**
	 * Checks in order: null, then length, then characters, each failure throwing status 1. The
	 * pattern looks for a character other than hyphen, dot, underscore, a digit or an ASCII
	 * letter. For example "job-01.a" passes, and "job 01" is rejected because of the space.
	 */
	private void checkPrintJobIdFormat(String printJobId) throws Epos2Exception
	{
		//NULLチェック
		if(printJobId == null){
			throw new Epos2Exception(1);
		}
		//文字数チェック
		if(printJobId.length() < MIN_PRINTJOBID_LENGTH || MAX_PRINTJOBID_LENGTH < printJobId.length()){
			throw new Epos2Exception(1);
		}

		//文字列チェック
		if(printJobId.matches(".*[^-._0-9A-Za-z].*")){
			throw new Epos2Exception(1);
		}
		
	}

	/**
	 * Set by setGetPrinterSettingExListener and read by onGetPrinterSettingEx. While it is null,
	 * converted settings replies are dropped.
	 */
	private GetPrinterSettingExListener mGetPrinterSettingExListener = null;

	/**
	 * Battery level values. getStatus and onPtrReceive only write the raw level from
	 * PrinterStatusInfo into the log and do not map it to these names.
	 */
	public final static int BATTERY_LEVEL_0 = 0;
	public final static int BATTERY_LEVEL_1 = 1;
	public final static int BATTERY_LEVEL_2 = 2;
	public final static int BATTERY_LEVEL_3 = 3;
	public final static int BATTERY_LEVEL_4 = 4;
	public final static int BATTERY_LEVEL_5 = 5;
	public final static int BATTERY_LEVEL_6 = 6;

	/**
	 * More event numbers. onPtrStatusChange passes any eventType from the native side to the
	 * listener unchanged, without comparing it with these constants.
	 */
	public final static int EVENT_BATTERY_ENOUGH = 10;
	public final static int EVENT_BATTERY_EMPTY = 11;
	public final static int EVENT_REMOVAL_WAIT_PAPER = 16;
	public final static int EVENT_REMOVAL_WAIT_NONE = 17;

	/**
	 * Signal values. getNetworkStatus logs getWifiSignalStatus as a raw integer next to the
	 * connection, access point and SSID fields.
	 */
	public final static int WIFI_SIGNAL_NO = 0;
	public final static int WIFI_SIGNAL_FAIL = 1;
	public final static int WIFI_SIGNAL_GOOD = 2;
	public final static int WIFI_SIGNAL_EXCELLENT = 3;

	/**
	 * Reached only through this() in the public constructor, so every instance is built by the
	 * path that creates a native handle.
	 */
	private Printer()
	{
	}

	/**
	 * Printerクラス の新しいインスタンスを初期化します
	 * @param series プリンターのモデル
	 * @param lang LANGパラメータ
	 * @param context コンテキスト
	 * @see #finalize finalize
	 * @throws Epos2Exception
	 */
	public Printer(int series, int lang, Context context) throws Epos2Exception
	{
		this();

	    // These two steps run before any other work in the constructor: log output is set up from
	    // the context, and ConnectionInfo gets its storage path.
	    initializeOutputLogFunctions(context);
		// パスの設定
		ConnectionInfo.setStoragePath(context);
		outputLogCallFunction("Printer", series, lang, context);

		// The native environment is set up by looking up a class by name and calling its method by
		// reflection. Any failure is logged and printed but not rethrown, so handle creation below
		// runs anyway. invoke is given the Class object as receiver, which only works for a static
		// method; any other case ends in the same catch.
		try {
			// リフレクションでネイティブ環境を初期化
			Class<?> clazz = Class.forName("com.epson.epos2.NativeInitializer");
			Method initializeNativeEnv = clazz.getDeclaredMethod("initializeNativeEnv", Context.class);
			initializeNativeEnv.setAccessible(true);
			initializeNativeEnv.invoke(clazz, context);
		} catch (Exception e) {
			outputException("Printer", e);
			e.printStackTrace();
		}

		// Stored before the handle is created. connect later passes it to nativeEpos2Connect.
		mContext = context;

		// A native failure here throws out of the constructor, so no Printer instance is handed
		// back without a handle.
		initializePrinterInstance(series, lang);
		outputLogReturnFunction("Printer", 0, series, lang, context);
	}

	/**
	 * The native function writes the new handle into a one-element array used as an out parameter.
	 * A non-zero return becomes the exception status and leaves the fields untouched. On success
	 * the handle moves into mPrinterHandle, the local slot is zeroed, and mConnectedTarget starts
	 * as null because nothing is connected yet.
	 */
	private void initializePrinterInstance(int series, int lang) throws Epos2Exception
	{
		long[] handle = new long[1];

		int ret = nativeEpos2CreateHandle(series, lang, handle);

		if (ret != 0) {
			throw new Epos2Exception(ret);
		}

		mPrinterHandle = handle[0];
		handle[0] = 0;

		mConnectedTarget = null;
	}

	/**
	 * @see #Printer constructor
	 */
	@Override
	protected void finalize() throws Throwable
	{
		// Listener references are cleared first, so any callback that still arrives finds null and
		// is not forwarded. Only when a handle exists does the native side disconnect, clear
		// queued commands and destroy the handle, in that order. The field is then zeroed so a
		// repeat does nothing. super.finalize runs even if a native call throws.
		outputLogCallFunction("finalize");
		mStatusChangeListener = null;
		mReceiveListener = null;
		mConnectionListener = null;
		mPrinterInformationListener = null;
		mConnectedTarget = null;

		try {
			if (mPrinterHandle != 0) {
				nativeEpos2Disconnect(mPrinterHandle);
				nativeEpos2ClearCommandBuffer(mPrinterHandle);
				nativeEpos2DestroyHandle(mPrinterHandle);
				mPrinterHandle = 0;
			}
		} finally{
			super.finalize();
		}
		outputLogReturnFunction("finalize", 0);
	}

	/**
	 * プリンターに接続します
	 * @param target 接続先のプリンタの情報（"TCP:192.168.0.1"、"BT:XX:XX:XX:XX"、"USB:" など）
	 * @param timeout 最大接続時間（ミリ秒）
	 * @throws Epos2Exception 接続に失敗した場合にException発生
	 */
	public void connect(String target, int timeout) throws Epos2Exception
	{
		// A null target throws status 1 before the handle is checked. On success the target string
		// is kept in mConnectedTarget, which DownloadFirmwareListMain.start later hands to the
		// downloader. The stored mInterval is pushed to the handle right after connecting.
		outputLogCallFunction("connect",target,timeout);
		try{
			if (target == null) {
				throw new Epos2Exception(1);
			}
			checkHandle();
			int ret = nativeEpos2Connect(mPrinterHandle, target, timeout, mContext);
			if (ret != 0) {
				throw new Epos2Exception(ret);
			}

			mConnectedTarget = target;
			nativeEpos2SetInterval(mPrinterHandle, mInterval);
		}catch(Epos2Exception e){
			outputException("connect", e);
			outputLogReturnFunction("connect", e.getErrorStatus(),target,timeout);
			throw e;
		}
		outputLogReturnFunction("connect",0,target,timeout);
	}

	/**
	 * プリンターとの接続を切断します。
	 * @throws Epos2Exception 切断に失敗した場合にException発生
	 */
	public void disconnect() throws Epos2Exception
	{
		outputLogCallFunction("disconnect");
		try{
			checkHandle();

			// mConnectedTarget is cleared only when the native disconnect returns 0. After a
			// failure it still holds the old target.
			int ret = nativeEpos2Disconnect(mPrinterHandle);
			if (ret != 0) {
				throw new Epos2Exception(ret);
			}

			mConnectedTarget = null;
		}catch(Epos2Exception e){
			outputException("disconnect", e);
			outputLogReturnFunction("disconnect", e.getErrorStatus());
			throw e;
		}
		outputLogReturnFunction("disconnect",0);
	}

	/**
	 * プリンターのステータスを取得します。
	 * @return PrinterStatusInfo、ステータスの情報。取得できない場合はnull
	 * @see com.epson.epos2.printer.PrinterStatusInfo
	 */
	public PrinterStatusInfo getStatus()
	{
		// Unlike most calls here, this does not check the handle and never throws. A null from the
		// native side is logged with 257 and returned as null. For a non-null status, its fields
		// are read only to build the return log line.
		outputLogCallFunction("getStatus");
		PrinterStatusInfo status;

		status = nativeEpos2GetStatus(mPrinterHandle);

		if (status != null) {
			int connection = status.getConnection();
			int online = status.getOnline();
			int cover = status.getCoverOpen();
			int paper = status.getPaper();
			int paperFeed = status.getPaperFeed();
			int panelSwitch = status.getPanelSwitch();
			int waitOnline = status.getWaitOnline();
			int drawer     = status.getDrawer();
			int errorStatus = status.getErrorStatus();
			int autoRecover = status.getAutoRecoverError();
			int buzzer = status.getBuzzer();
			int adapter = status.getAdapter();
			int batteryLevel = status.getBatteryLevel();

			int removalWaiting = status.getRemovalWaiting();
			int unrecoverError = status.getUnrecoverError();
			outputLogReturnFunction("getStatus",0,"connection->"+connection,"online->"+online,"coverOpen->"+cover,"paper->"+paper,"paperFeed->"+paperFeed,"panelSwitch->"+panelSwitch,"waitOnline->"+waitOnline,"drawer->"+drawer,"errorStatus->"+errorStatus,"autoRecoverError->"+autoRecover ,"buzzer->"+buzzer, "adapter->"+adapter, "batteryLevel->"+batteryLevel, "removalWaiting->"+removalWaiting, "unrecoverError->"+unrecoverError);
		}else {
			outputLogReturnFunction("getStatus", 257);
		}

		return status;
	}

	/**
	 * Printerのバッファにはいったコマンドをプリンターに送信します。
	 * @param timeout 最大送信時間（ミリ秒）
	 * @throws Epos2Exception データ送信に失敗した場合にException発生
	 */
	public void sendData(int timeout) throws Epos2Exception
	{
		outputLogCallFunction("sendData",timeout);

		try {
			checkHandle();
			// Only the timeout comes from the caller. The native call also receives an empty
			// status string and 0 as its last two arguments, and any non-zero return becomes the
			// exception status.
			int ret = nativeEpos2SendData(mPrinterHandle, timeout, "", 0);

			if (ret != 0) {
				throw new Epos2Exception(ret);
			}
		}catch(Epos2Exception e){
			outputException("sendData", e);
			outputLogReturnFunction("sendData", e.getErrorStatus(),timeout);
			throw e;
		}
		outputLogReturnFunction("sendData",0,timeout);

	}

	/**
	 * ジョブIDに紐づく状態確認を行います。値はonReceiveにより返されます
	 * @param printJobId 印刷ジョブID
	 * @throws Epos2Exception プリントジョブステータスの取得をリクエストできなかった場合にException発生
	 */
	public void requestPrintJobStatus(String printJobId) throws Epos2Exception {

		// Logged under the name getPrintJobStatus. The handle is checked before the ID format, so
		// with no handle the handle error is reported even for a bad ID. The answer arrives later
		// through onPtrReceive, which carries the job ID.
		outputLogCallFunction("getPrintJobStatus", printJobId);
		try {
			checkHandle();

			checkPrintJobIdFormat(printJobId);

			int ret = nativeEpos2RequestPrintJobStatus(mPrinterHandle, printJobId);
			if (ret != 0) {
				throw(new Epos2Exception(ret));
			}
		}catch(Epos2Exception e){
			outputException("getPrintJobStatus", e);
			outputLogReturnFunction("getPrintJobStatus", e.getErrorStatus(),printJobId);
			throw e;
		}
		outputLogReturnFunction("getPrintJobStatus",0,printJobId);
	}



	/**
	 * 横線を描画します。
	 * @param x 基準点のX座標の値
	 * @param y 基準点のY座標の値
	 * @param length 線の長さの値
	 * @throws Epos2Exception 横線の描画に失敗した場合にException発生
	 */
	public void addHLine(int x, int y, int length) throws Epos2Exception
	{
		// The add... methods only queue into the handle's command buffer, which sendData
		// transmits. Here x, y and length are widened to the native parameter types without any
		// range check, and the native return alone decides success.
		final String methodName = "addHLine";
		outputLogCallFunction(methodName, x, y, length);

		try {
			checkHandle();

			int ret = nativeEpos2AddHLine(mPrinterHandle, x, y, length);
			if (ret != 0) {
				throw new Epos2Exception(ret);
			}
		}catch(Epos2Exception e){
			outputException(methodName, e);
			outputLogReturnFunction(methodName, e.getErrorStatus(), x, y, length);
			throw e;
		}
		outputLogReturnFunction(methodName,0, x, y, length);
	}

	/**
	 * 縦線の描画を開始します。
	 * @param x 基準点のX座標の値
	 * @param y 基準点のY座標の値
	 * @param vLineId 縦線のID
	 * @throws Epos2Exception 縦線の描画準備に失敗した場合にException発生
	 */
	public void addVLineBegin(int x, int y, int[] vLineId) throws Epos2Exception
	{
		// vLineId is passed as an array, which lets the native call write into it. addVLineEnd
		// takes the same kind of ID as a plain int. A null array is not rejected on the Java side.
		final String methodName = "addVLineBegin";
		outputLogCallFunction(methodName, x, y, vLineId);

		try {
			checkHandle();

			int ret = nativeEpos2AddVLineBegin(mPrinterHandle, x, y, vLineId);

			if (ret != 0) {
				throw(new Epos2Exception(ret));
			}
		}catch(Epos2Exception e){
			outputException(methodName, e);
			outputLogReturnFunction(methodName, e.getErrorStatus(), x, y, vLineId);
			throw e;
		}
		outputLogReturnFunction(methodName, 0, x, y, vLineId);
	}

	/**
	 * 縦線の描画を終了します。
	 * @param vLineId 縦線のID
	 * @throws Epos2Exception 縦線の描画に失敗した場合にException発生
	 */
	public void addVLineEnd(int vLineId) throws Epos2Exception
	{
		// The ID goes to the native side as given. A value that no addVLineBegin call produced is
		// judged only by the native return code.
		final String methodName = "addVLineEnd";
		outputLogCallFunction(methodName, vLineId);

		try {
			checkHandle();

			int ret = nativeEpos2AddVLineEnd(mPrinterHandle, vLineId);

			if (ret != 0) {

				throw(new Epos2Exception(ret));
			}
		}catch(Epos2Exception e){
			outputException(methodName, e);
			outputLogReturnFunction(methodName, e.getErrorStatus(), vLineId);
			throw e;
		}
		outputLogReturnFunction(methodName, 0, vLineId);
	}

	/**
	 * サウンドパターンを指定します。
	 * @param pattern サウンドパターンID
	 * @param volume プリンターの音量調整
	 * @param count サウンドパターンの繰り返し回数
	 * @throws Epos2Exception サウンドパターンの指定に失敗した場合にException発生
	 */
	public void addSound(int pattern, int volume, int count) throws Epos2Exception
	{
		// pattern, volume and count are forwarded unchecked. The PATTERN_ constants run from 0 to
		// 17, and the volume and repeat count are widened to long for the native call.
		final String methodName = "addSound";
		outputLogCallFunction(methodName, pattern, volume, count);

		try {
			checkHandle();

			int ret = nativeEpos2AddSound(mPrinterHandle, pattern, volume, count);

			if (ret != 0) {

				throw(new Epos2Exception(ret));
			}
		}catch(Epos2Exception e){
			outputException(methodName, e);
			outputLogReturnFunction(methodName, e.getErrorStatus(), pattern, volume, count);
			throw e;
		}
		outputLogReturnFunction(methodName, 0, pattern, volume, count);
	}

	/**
	 * 紙送りを行います。紙送りの長さには紙送りの種類を指定します。
	 * @param feed 紙送り種類
	 * @throws Epos2Exception 紙送りに失敗した場合にException発生
	 */
	public void addFeedPosition(int feed) throws Epos2Exception
	{
		// feed is meant to be one of the FEED_ constants, 0 to 3. No Java check enforces this, so
		// an out-of-range value is caught only by a non-zero native return.
		final String methodName = "addFeedPosition";
		outputLogCallFunction(methodName, feed);

		try {
			checkHandle();

			int ret = nativeEpos2AddFeedPosition(mPrinterHandle, feed);

			if (ret != 0) {

				throw(new Epos2Exception(ret));
			}
		}catch(Epos2Exception e){
			outputException(methodName, e);
			outputLogReturnFunction(methodName, e.getErrorStatus(), feed);
			throw e;
		}
		outputLogReturnFunction(methodName, 0, feed);
	}

	/**
	 * レイアウト領域を指定します。
	 * @param layoutType 印刷領域の種類（LAYOUT_RECEIPT、LAYOUT_LABEL など）
	 * @param originX 始点のX座標
	 * @param originY 始点のY座標
	 * @param drawableWidth 描画領域の幅
	 * @param drawableHeight 描画領域の高さ
	 * @param marginX X軸方向のマージン
	 * @param marginY Y軸方向のマージン
	 * @throws Epos2Exception レイアウトの設定に失敗した場合にException発生
	 */
	public void addLayout(int layoutType, int originX, int originY, int drawableWidth,int drawableHeight, int marginX, int marginY) throws Epos2Exception
	{
		// layoutType is expected to be one of the four LAYOUT_ constants, 0 to 3. The origin, size
		// and margin values are widened to long and forwarded unchanged.
		final String methodName = "addLayout";
		outputLogCallFunction(methodName,layoutType, originX, originY, drawableWidth, drawableHeight, marginX, marginY);

		try {
			checkHandle();

			int ret = nativeEpos2AddLayout(mPrinterHandle,layoutType, originX, originY, drawableWidth, drawableHeight, marginX, marginY);

			if (ret != 0) {

				throw(new Epos2Exception(ret));
			}
		}catch(Epos2Exception e){
			outputException(methodName, e);
			outputLogReturnFunction(methodName, e.getErrorStatus(), layoutType, originX, originY, drawableWidth, drawableHeight, marginX, marginY);
			throw e;
		}
		outputLogReturnFunction(methodName, 0, layoutType, originX, originY, drawableWidth, drawableHeight, marginX, marginY);
	}

	/**
	 * 回転を開始します
	 * @throws Epos2Exception 回転の開始に失敗した場合にException発生
	 */
	public void addRotateBegin() throws Epos2Exception
	{
		// Opens a rotated region that addRotateEnd closes. Each is a separate buffered native
		// command with its own return check, so either call can fail on its own.
		final String methodName = "addRotateBegin";
		outputLogCallFunction(methodName);

		try {
			checkHandle();

			int ret = nativeEpos2AddRotateBegin(mPrinterHandle);

			if (ret != 0) {

				throw(new Epos2Exception(ret));
			}
		}catch(Epos2Exception e){
			outputException(methodName, e);
			outputLogReturnFunction(methodName, e.getErrorStatus());
			throw e;
		}
		outputLogReturnFunction(methodName, 0);
	}

	/**
	 * 回転を終了します。
	 * @throws Epos2Exception 回転の終了に失敗した場合にException発生
	 */
	public void addRotateEnd() throws Epos2Exception
	{
		// Same pattern as addRotateBegin. It takes no arguments besides the handle, so a failure
		// can come only from the native state.
		final String methodName = "addRotateEnd";
		outputLogCallFunction(methodName);

		try {
			checkHandle();

			int ret = nativeEpos2AddRotateEnd(mPrinterHandle);

			if (ret != 0) {

				throw(new Epos2Exception(ret));
			}
		}catch(Epos2Exception e){
			outputException(methodName, e);
			outputLogReturnFunction(methodName, e.getErrorStatus());
			throw e;
		}
		outputLogReturnFunction(methodName, 0);
	}

	/**
	 * サウンドパターンの再生を停止します。
	 * @param pattern サウンドパターンID
	 * @throws Epos2Exception サウンドパターンの停止に失敗した場合にException発生
	 */
	public void forceStopSound(int pattern) throws Epos2Exception
	{
		// Uses the same pattern numbering as addSound. The native call gets just the handle and
		// the pattern, with no timeout.
		final String methodName = "forceStopSound";
		outputLogCallFunction(methodName, pattern);

		try {
			checkHandle();

			int ret = nativeEpos2ForceStopSound(mPrinterHandle,pattern);

			if (ret != 0) {

				throw(new Epos2Exception(ret));
			}
		}catch(Epos2Exception e){
			outputException(methodName, e);
			outputLogReturnFunction(methodName, e.getErrorStatus(), pattern);
			throw e;
		}
		outputLogReturnFunction(methodName, 0, pattern);
	}

	/**
	 * Printerに直接コマンドを送信します。
	 * @param command コマンド
	 * @param timeout タイムアウト時間
	 * @throws Epos2Exception コマンドの送信に失敗した場合にException発生
	 */
	public void forceCommand(byte[] command, int timeout) throws Epos2Exception {
		// The raw bytes and the caller's timeout go straight to the native side, skipping the
		// command buffer used by the add... methods. A null array is not rejected here, and the
		// array object appears in both log calls.
		final String methodName = "forceCommand";
		outputLogCallFunction(methodName,command,timeout);

		try {
			checkHandle();

			int ret = nativeEpos2ForceCommand(mPrinterHandle,command,timeout);

			if (ret != 0) {

				throw(new Epos2Exception(ret));
			}
		}catch(Epos2Exception e){
			outputException(methodName, e);
			outputLogReturnFunction(methodName, e.getErrorStatus(),command,timeout);
			throw e;
		}
		outputLogReturnFunction(methodName, 0,command,timeout);
	}

	/**
	 * StatusChange時にコールバックされるイベントリスナを登録します。
	 * @param listener StatusChangeイベントリスナ
	 */
	public void setStatusChangeEventListener(StatusChangeListener listener)
	{
		// Without a handle the call returns silently and the previous listener stays in place.
		// Otherwise both branches store the argument, so passing null clears the listener that
		// onPtrStatusChange reads.
		outputLogCallFunction("setStatusChangeEventListener", listener);
		if (mPrinterHandle == 0) {
			return;
		}

		if (listener != null) {
			mStatusChangeListener = listener;
		}
		else {
			mStatusChangeListener = null;
		}
	}

	/**
	 * Receive時にコールバックされるイベントリスナを登録します。
	 * @param listener Receiveイベントリスナ
	 */
	public void setReceiveEventListener(ReceiveListener listener)
	{
		// Same rule as the status listener: ignored while mPrinterHandle is 0. The stored listener
		// is what onPtrReceive calls.
		outputLogCallFunction("setReceiveEventListener", listener);
		if (mPrinterHandle == 0) {
			return;
		}

		if (listener != null) {
			mReceiveListener = listener;
		}
		else {
			mReceiveListener = null;
		}
	}

	/**
	 * Connection時にコールバックされるイベントリスナを登録します。
	 * @param listener Connectionイベントリスナ
	 */
	public void setConnectionEventListener(ConnectionListener listener)
	{
		// Ignored without a handle. Otherwise it replaces the listener that onConnection uses, and
		// null turns those notifications off.
		outputLogCallFunction("setConnectionEventListener", listener);
		if (mPrinterHandle == 0) {
			return;
		}

		if (listener != null) {
			mConnectionListener = listener;
		}
		else {
			mConnectionListener = null;
		}
	}

	/**
	 * getPrinterInformation時にコールバックされるイベントリスナを登録します。
	 * @param listener PrinterInformationListener
	 */
	private void setPrinterInformationListener(PrinterInformationListener listener)
	{
		// Private because getPrinterInformation installs the listener itself, after its own handle
		// check and just before starting the native request. The callback therefore sees the
		// listener from the latest call.
		outputLogCallFunction("setPrinterInformationListener", listener);
		if (mPrinterHandle == 0) {
			return;
		}

		if (listener != null) {
			mPrinterInformationListener = listener;
		}
		else {
			mPrinterInformationListener = null;
		}
	}

	/**
	 * verifyPassword時にコールバックされるイベントリスナを登録します。
	 * @param listener VerifyPasswordListener
	 */
	public void setVerifyPasswordListener(VerifyPasswordListener listener)
	{
		// Ignored without a handle. The stored listener receives the verdict that onVerifyPassword
		// works out, not the raw native code.
		outputLogCallFunction("setVerifyPasswordListener", listener);
		if (mPrinterHandle == 0) {
			return;
		}

		if (listener != null) {
			mVerifyPasswordListener = listener;
		}
		else {
			mVerifyPasswordListener = null;
		}
	}


	/**
	 * getPrinterSettingEx時にコールバックされるイベントリスナを登録します。
	 * @param listener GetPrinterSettingExListenerイベントリスナ
	 */
	public void setGetPrinterSettingExListener(GetPrinterSettingExListener listener)
	{
		// Ignored without a handle. onGetPrinterSettingEx calls this listener with the converted
		// JSON.
		outputLogCallFunction("setGetPrinterSettingExListener", listener);
		if (mPrinterHandle == 0) {
			return;
		}

		if (listener != null) {
			mGetPrinterSettingExListener = listener;
		}
		else {
			mGetPrinterSettingExListener = null;
		}
	}

	/**
	 * setPrinterSettingEx時にコールバックされるイベントリスナを登録します。
	 * @param listener SetPrinterSettingExListenerイベントリスナ
	 */
	public void setSetPrinterSettingExListener(SetPrinterSettingExListener listener)
	{
		// Ignored without a handle. onSetPrinterSettingEx forwards the native code to this
		// listener unchanged.
		outputLogCallFunction("setSetPrinterSettingExListener", listener);
		if (mPrinterHandle == 0) {
			return;
		}

		if (listener != null) {
			mSetPrinterSettingExListener = listener;
		}
		else {
			mSetPrinterSettingExListener = null;
		}
	}

	/**
	 * 管理者の情報を取得します。
	 * @return String 設定されている管理者情報を返します。ハンドルがない場合は空のstringが返ります。
	 */
	public String getAdmin()
	{
		// With no handle it logs 256 and returns an empty string. With a handle it returns the
		// native result as is, which may be null; that case is also logged with 256, so callers
		// can get either "" or null.
		outputLogCallFunction("getAdmin");
		if (mPrinterHandle == 0) {
			outputLogReturnFunction("getAdmin", 256);
			return "";
		}

		String admin = nativeEpos2GetAdmin(mPrinterHandle);

		if(admin != null) {
			outputLogReturnFunction("getAdmin", 0,admin);
		} else {
			outputLogReturnFunction("getAdmin", 256);
		}

		return admin;
	}

	/**
	 * プリンタの設置場所を取得します。
	 * @return String 設定されている設置場所情報を返します。ハンドルがない場合は空のstringが返ります。
	 */
	public String getLocation()
	{
		// Same rules as getAdmin: empty string without a handle, and the native value, possibly
		// null, otherwise.
		outputLogCallFunction("getLocation");
		if (mPrinterHandle == 0) {
			outputLogReturnFunction("getLocation", 256);
			return "";
		}

		String location = nativeEpos2GetLocation(mPrinterHandle);

		if(location != null){
			outputLogReturnFunction("getLocation", 0,location);
		}else{
			outputLogReturnFunction("getLocation", 256);
		}

		return location;
	}

	/**
	 * メンテナンスカウンターを別スレッドで取得し、結果をリスナに通知します。
	 */
	public void getMaintenanceCounter(int timeout, int counterType, MaintenanceCounterListener l) throws Epos2Exception
	{
		// All validation runs on the caller's thread and throws status 1. This covers a bad
		// timeout, a null listener or an unsupported counter type. Only after that does a worker
		// thread make the blocking native call. A timeout of -2 becomes 10000 before the range
		// check, so -2 is accepted, 4999 throws, 5000 passes, 60000 passes and 60001 throws.
		final String methodName = "getMaintenanceCounter";
		outputLogCallFunction(methodName, timeout, counterType);

		try {
			checkHandle();

			if (timeout == -2) {
				timeout = 10000;
			}

			if (timeout < 5000 || 60000 < timeout) {
				throw new Epos2Exception(1);
			}

			if(l == null){
				throw new Epos2Exception(1);
			}

			if(counterType != MAINTENANCE_COUNTER_PAPERFEED && counterType != MAINTENANCE_COUNTER_AUTOCUTTER) {
				throw new Epos2Exception(1);
			}
			// Final copies are captured by the worker, so the handle used is the one in place when
			// this method was called.
			final int type = counterType;
			final MaintenanceCounterListener listener = l;
			final int tout = timeout;
			final long handle = mPrinterHandle;

			// The lock covers only creating and starting the thread. The native call runs later on
			// the worker, outside this block.
			synchronized (this) {
				InnerThread th = new InnerThread(Printer.this, listener, handle, tout, type, null, null) {
					@Override
					public void run() {
						int ret;
						int[] outValue = new int[1];

						// The worker reads everything from its InnerThread fields. If the printer
						// or listener reference is null it returns without any callback.
						if ((mPrn == null) || (mListener == null)) {
							return;
						}

						// The counter comes back through a one-element out array. The listener
						// gets the native return code, the requested type and outValue[0], which
						// stays 0 if the native side never wrote it.
						ret = mPrn.nativeEpos2GetMaintenanceCounter(mHandle, mTimeout, mType, outValue);


						outputLogEvent("onGetMaintenanceCounter", "code->", ret, "type->", mType, "value->", outValue[0]);
						((MaintenanceCounterListener)mListener).onGetMaintenanceCounter(ret, mType, outValue[0]);
					}
				};
				th.start();
			}
		}catch(Epos2Exception e){
			outputException(methodName, e);
			outputLogReturnFunction(methodName, e.getErrorStatus(),timeout,counterType);
			throw e;
		}
		outputLogReturnFunction(methodName,0,timeout,counterType);
	}

	/**
	 * メンテナンスカウンターを別スレッドでリセットし、結果をリスナに通知します。
	 */
	public void resetMaintenanceCounter(int timeout, int counterType, MaintenanceCounterListener l) throws Epos2Exception
	{
		// Same checks, timeout rule and threading as getMaintenanceCounter. The native reset has
		// no out value, so the listener gets only the return code and the type.
		final String methodName = "resetMaintenanceCounter";
		outputLogCallFunction(methodName, timeout, counterType);

		try {
			checkHandle();

			if (timeout == -2) {
				timeout = 10000;
			}

			if (timeout < 5000 || 60000 < timeout) {
				throw new Epos2Exception(1);
			}

			if(l == null){
				throw new Epos2Exception(1);
			}

			if(counterType != MAINTENANCE_COUNTER_PAPERFEED && counterType != MAINTENANCE_COUNTER_AUTOCUTTER) {
				throw new Epos2Exception(1);
			}

			final int type = counterType;
			final MaintenanceCounterListener listener = l;
			final int tout = timeout;
			final long handle = mPrinterHandle;

			synchronized (this) {
				InnerThread th = new InnerThread(Printer.this, listener, handle, tout, type, null, null) {
					@Override
					public void run() {
						int ret;

						if ((mPrn == null) || (mListener == null)) {
							return;
						}

						ret = mPrn.nativeEpos2ResetMaintenanceCounter(mHandle, mTimeout, mType);

						outputLogEvent("onResetMaintenanceCounter", "code->", ret, "type->", mType);
						((MaintenanceCounterListener)mListener).onResetMaintenanceCounter(ret, mType);
					}
				};
				th.start();
			}
		}catch(Epos2Exception e){
			outputException(methodName, e);
			outputLogReturnFunction(methodName, e.getErrorStatus(),timeout,counterType);
			throw e;
		}
		outputLogReturnFunction(methodName,0,timeout,counterType);
	}


	/**
	 * プリンター設定を別スレッドで取得し、結果をリスナに通知します。
	 */
	public void getPrinterSetting(int timeout, int type, PrinterSettingListener l) throws Epos2Exception
	{
		// Same timeout rule (-2 becomes 10000, then 5000 to 60000 inclusive) and the same worker
		// pattern as the counter calls. type must be one of the three SETTING_ selectors.
		final String methodName = "getPrinterSetting";
		outputLogCallFunction(methodName, timeout, type);

		try {
			checkHandle();

			if (timeout == -2) {
				timeout = 10000;
			}

			if (timeout < 5000 || 60000 < timeout) {
				throw new Epos2Exception(1);
			}

			if(l == null){
				throw new Epos2Exception(1);
			}

			if(type != SETTING_PAPERWIDTH && type != SETTING_PRINTDENSITY && type != SETTING_PRINTSPEED) {
				throw new Epos2Exception(1);
			}

			final int t = type;
			final PrinterSettingListener listener = l;
			final int tout = timeout;
			final long handle = mPrinterHandle;

			synchronized (this) {
				InnerThread th = new InnerThread(Printer.this, listener, handle, tout, t, null, null) {
					@Override
					public void run() {
						int ret;
						int[] outValue = new int[1];

						if ((mPrn == null) || (mListener == null)) {
							return;
						}

						// The value comes back in outValue[0]. The listener receives it raw, for
						// example one of the SETTING_PRINTDENSITY_ codes rather than a percentage.
						ret = mPrn.nativeEpos2GetPrinterSetting(mHandle, mTimeout, mType, outValue);

						outputLogEvent("onGetPrinterSetting", "code->", ret, "type->", mType, "value->", outValue[0]);
						((PrinterSettingListener)mListener).onGetPrinterSetting(ret, mType, outValue[0]);
					}
				};
				th.start();
			}
		}catch(Epos2Exception e){
			outputException(methodName, e);
			outputLogReturnFunction(methodName, e.getErrorStatus(),timeout,type);
			throw e;
		}
		outputLogReturnFunction(methodName,0,timeout,type);
	}

	/**
	 * プリンター設定（最大3件）を別スレッドで書き込み、結果をリスナに通知します。
	 */
	public void setPrinterSetting(int timeout, Map<Integer, Integer> settings, PrinterSettingListener l) throws Epos2Exception
	{
		// Checks run in this order: handle, null map, size 1 to 3, copying into arrays, timeout,
		// then listener. So a four-entry map throws before a bad timeout is seen. The arrays
		// follow the map's iteration order: {SETTING_PRINTSPEED=5} gives types [2] and values [5].
		// A two-entry map gives two parallel slots.
		final String methodName = "setPrinterSetting";
		outputLogCallFunction(methodName, timeout, settings);

		try {
			checkHandle();

			if(settings == null) {
				throw new Epos2Exception(1);
			}

			int size = settings.size();
			if(size <= 0) {
				throw new Epos2Exception(1);
			}

			if(size > 3) {
				throw new Epos2Exception(1);
			}

			int[] types = new int[size];
			int[] values = new int[size];
			int i = 0;

			Iterator<Map.Entry<Integer, Integer>> iterator = settings.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<Integer, Integer> entry = iterator.next();
				// Unboxing a null key or value here throws NullPointerException. That is not an
				// Epos2Exception, so it passes through the catch block below.
				types[i] = entry.getKey();
				values[i] = entry.getValue();
				i++;
			}

			if (timeout == -2) {
				timeout = 10000;
			}

			if (timeout < 5000 || 60000 < timeout) {
				throw new Epos2Exception(1);
			}

			if(l == null){
				throw new Epos2Exception(1);
			}

			final int[] t = types;
			final int[] v = values;
			final PrinterSettingListener listener = l;
			final int tout = timeout;
			final long handle = mPrinterHandle;

			synchronized (this) {
				// InnerThread copies both arrays in its constructor. mType is set to 0 because
				// this worker uses only the arrays.
				InnerThread th = new InnerThread(Printer.this, listener, handle, tout, 0, t, v) {
					@Override
					public void run() {
						int ret;

						if ((mPrn == null) || (mListener == null)) {
							return;
						}

						// mTypes or mValues are null only if the copy in the InnerThread
						// constructor failed. The worker then ends without telling the listener.
						if (mTypes == null) {
							return;
						}

						if (mValues == null) {
							return;
						}

						ret = mPrn.nativeEpos2SetPrinterSetting(mHandle, mTimeout, mTypes, mValues);

						outputLogEvent("onSetPrinterSetting", "code->", ret);
						((PrinterSettingListener)mListener).onSetPrinterSetting(ret);
					}
				};
				th.start();
			}
		}catch(Epos2Exception e){
			outputException(methodName, e);
			outputLogReturnFunction(methodName, e.getErrorStatus(),timeout,settings);
			throw e;
		}
		outputLogReturnFunction(methodName,0,timeout,settings);
	}

	/**
	 * Installs the listener before starting the native request, so onPtrGetPrinterInformation
	 * finds it. The timeout is passed on without the range check used by the threaded calls.
	 * Failures are logged with their status, but outputException is not called.
	 */
	public void getPrinterInformation(int timeout, PrinterInformationListener l) throws Epos2Exception
	{
		outputLogCallFunction("getPrinterInformation", timeout, l);
		try {
			checkHandle();

			if(l == null){
				throw new Epos2Exception(1);
			}

			setPrinterInformationListener(l);

			int ret = nativeEpos2GetPrinterInformation(mPrinterHandle, timeout);

			if (ret != 0) {

				throw(new Epos2Exception(ret));
			}
		}catch(Epos2Exception e){
			outputLogReturnFunction("getPrinterInformation", e.getErrorStatus());
			throw e;
		}
		outputLogReturnFunction("getPrinterInformation",0);
	}

	/** Native void callback */
	private void onPtrGetPrinterInformation(int code, String strJson)
	{
		// Native callback carrying the raw JSON. Five strings are read, each in its own try block,
		// so a missing member leaves only that string empty. A new object holding just the serial
		// number and the four thermal head dot fields is then built, and its text goes to the
		// listener with the native code. Nothing is built or sent if no listener is set.
		outputLogCallFunction("onGetPrinterInformation", code, this);
		if (mPrinterInformationListener != null) {
			JSONObject obj;
			String serialNo = "";
			String nWarningDot = "";
			String pWarningDot = "";
			String nBrokenDot = "";
			String pBrokenDot = "";
			JSONObject printerSpec;
			JSONObject product;
			JSONObject thermalHead;
			JSONObject maintenance;
			JSONObject sendJson;
			String jsonString = "";
			final String tmpMethodName = "onGetPrinterInformation";

			// If parsing throws for any reason, an empty object is used instead. Every extraction
			// below then falls back to its empty default, and the listener still receives the same
			// structure.
			try {
				obj = new JSONObject(strJson);
			} catch (Exception e) {
				obj = new JSONObject();
				outputLogReturnFunction(tmpMethodName, code, e.getMessage());
			}

			try {
				printerSpec = obj.getJSONObject(JSON_KEY_PRINTERSPEC_NAME);
				product = printerSpec.getJSONObject(JSON_KEY_PRODUCT_NAME);
				serialNo = product.getString(JSON_KEY_SERIALNO_NAME);
			} catch (Exception e) {
				// None
			}

			// Each dot field repeats the full Maintenance and ThermalHead lookup in its own try
			// block, so one absent member does not block the others. getString also turns
			// non-string values into their text form.
			try {
				maintenance = obj.getJSONObject(JSON_KEY_MAINTENANCE_NAME);
				thermalHead = maintenance.getJSONObject(JSON_KEY_THERMALHEAD_NAME);
				nWarningDot = thermalHead.getString(JSON_KEY_N_WARNINGDOT_NAME);
			} catch (Exception e) {
				// None
			}

			try {
				maintenance = obj.getJSONObject(JSON_KEY_MAINTENANCE_NAME);
				thermalHead = maintenance.getJSONObject(JSON_KEY_THERMALHEAD_NAME);
				pWarningDot = thermalHead.getString(JSON_KEY_P_WARNINGDOT_NAME);
			} catch (Exception e) {
				// None
			}

			try {
				maintenance = obj.getJSONObject(JSON_KEY_MAINTENANCE_NAME);
				thermalHead = maintenance.getJSONObject(JSON_KEY_THERMALHEAD_NAME);
				nBrokenDot = thermalHead.getString(JSON_KEY_N_BROKENDOT_NAME);
			} catch (Exception e) {
				// None
			}

			try {
				maintenance = obj.getJSONObject(JSON_KEY_MAINTENANCE_NAME);
				thermalHead = maintenance.getJSONObject(JSON_KEY_THERMALHEAD_NAME);
				pBrokenDot = thermalHead.getString(JSON_KEY_P_BROKENDOT_NAME);
			} catch (Exception e) {
				// None
			}

			try {
				sendJson = new JSONObject();
			} catch (Exception e) {
				outputLogReturnFunction("onGetPrinterInformation", code, e.getMessage());
				return;
			}
			
			try {
				printerSpec = new JSONObject();
				product = new JSONObject();
				product.put(JSON_KEY_SERIALNO_NAME, serialNo);
				printerSpec.put(JSON_KEY_PRODUCT_NAME, product);
			} catch (Exception e) {
				outputLogReturnFunction(tmpMethodName, code, e.getMessage());
				return;
			}
			
			try {
				maintenance = new JSONObject();
				thermalHead = new JSONObject();
				thermalHead.put(JSON_KEY_N_WARNINGDOT_NAME, nWarningDot)
						.put(JSON_KEY_P_WARNINGDOT_NAME, pWarningDot)
						.put(JSON_KEY_N_BROKENDOT_NAME, nBrokenDot)
						.put(JSON_KEY_P_BROKENDOT_NAME, pBrokenDot);
				maintenance.put(JSON_KEY_THERMALHEAD_NAME, thermalHead);
			} catch (Exception e) {
				outputLogReturnFunction(tmpMethodName, code, e.getMessage());
				return;
			}

			try {
				sendJson.put(JSON_KEY_PRINTERSPEC_NAME, printerSpec).put(JSON_KEY_MAINTENANCE_NAME, maintenance);
			} catch (Exception e) {
				outputLogReturnFunction(tmpMethodName, code, e.getMessage());
				return;
			}
			// With nothing found, the text is
			// {"PrinterSpec":{"Product":{"SerialNo":""}},"Maintenance":{"ThermalHead":{...}}} with
			// all four dot fields as empty strings.
			jsonString = sendJson.toString();
			mPrinterInformationListener.onGetPrinterInformation(code, jsonString);

			/* log output */
			outputLogEvent(tmpMethodName, "code->", code, "jsonString->", jsonString);
		}

		outputLogReturnFunction("onGetPrinterInformation", 0, code, this);
	}

	/**
	 * The password goes to the native call as given and is kept out of the call log. The result
	 * comes back later through onVerifyPassword, which also receives the password.
	 */
	public void verifyPassword(int timeout, String password) throws Epos2Exception
	{
		outputLogCallFunction("verifyPassword");

		try {
			checkHandle();
			int ret = nativeEpos2VerifyPassword(mPrinterHandle, timeout, password);

			if (ret != 0) {
				throw(new Epos2Exception(ret));
			}

		}catch(Epos2Exception e){
			outputException("verifyPassword", e);
			outputLogReturnFunction("verifyPassword", e.getErrorStatus());
			throw e;
		}
		outputLogReturnFunction("verifyPassword",0);
	}

	/** Native void callback */
	private void onVerifyPassword(int code, String strJson, String password)
	{
		// Turns the native reply into a verdict for the listener. A null password returns before
		// the listener is told. With code 0, a PasswordAuth value that is missing, empty or
		// "Disable" gives 48. "Enable" compares the hashed password with AdminId: 49 on a
		// mismatch, 255 if either value is missing, and 0 kept on a match. Any other PasswordAuth
		// value keeps 0. A non-zero native code is passed through unchanged.
		outputLogCallFunction("onVerifyPassword", code, this);

		int c = code;
		String retStr = "";

		// A null reply becomes an empty string. With code 0 the parse below then fails into its
		// catch and returns without a listener call.
		if (strJson == null) {
			strJson = retStr;
		}

		if (password == null) {
			return;
		}

		if (mVerifyPasswordListener != null) {
			if (code == 0) {
				JSONObject res;
				JSONData obj = new JSONData();

				try {
					res = new JSONObject(strJson);
				} catch (Exception e) {
					outputLogReturnFunction("onVerifyPassword", code, e.getMessage());
					return;
				}

				obj.setJSONObj(res);

				String value = obj.getJSONValue2(JSON_KEY_SETTING_NWDEVINFO_PASSWORDAUTH_KEY);
				if (value == null) value = "";
				if (value.equals("") || value.equals("Disable")) {
					c = 48;
				}
				else if (value.equals("Enable")) {
					String encrypted = obj.getJSONValue2(JSON_KEY_SETTING_NWDEVINFO_ADMINID_KEY);
					if (encrypted == null) {
						/*戻り値確認*/
						outputLogInfo();
						c = 255;
					}
					else {
						// The plain password is converted by TMiUtil.convertEncryptedHashValue and
						// must equal the AdminId text exactly, including case.
						String hashPwd = TMiUtil.convertEncryptedHashValue(password);
						if(hashPwd == null){
							/*戻り値確認*/
							outputLogInfo();
							c = 255;
						}
						else {
							if (!hashPwd.equals(encrypted)) {
								c = 49;
							}
						}
					}
				}
			}

			mVerifyPasswordListener.onVerifyPassword(this, c);
		}

		outputLogReturnFunction("onVerifyPassword", 0, c, this);
	}

	/**
	 * Only starts the request. The settings arrive through onGetPrinterSettingEx, which converts
	 * them before calling the listener.
	 */
	public void getPrinterSettingEx(int timeout) throws Epos2Exception
	{
		outputLogCallFunction("getPrinterSettingEx");
		try {
			checkHandle();

			int ret = nativeEpos2GetPrinterSettingEx(mPrinterHandle, timeout);

			if (ret != 0) {

				throw(new Epos2Exception(ret));
			}
		}catch(Epos2Exception e){
			outputException("getPrinterSettingEx", e);
			outputLogReturnFunction("getPrinterSettingEx", e.getErrorStatus());
			throw e;
		}

		outputLogReturnFunction("getPrinterSettingEx",0);
	}

	/** Native void callback */
	private void onGetPrinterSettingEx(int code, String json)
	{
		// A null reply becomes an empty string before conversion. The listener receives the output
		// of EposSdkJson.jsonToSdkJson, not the native text, along with the unchanged native code.
		outputLogCallFunction("onGetPrinterSettingEx", code, this);

		if (json == null) {
			json = "";
		}

		if (mGetPrinterSettingExListener != null) {
			String sdkJson = EposSdkJson.jsonToSdkJson(json);
			outputLogInfo("JSON(Convert) : " + sdkJson);

			mGetPrinterSettingExListener.onGetPrinterSettingEx(this, code, sdkJson);
		}

		outputLogReturnFunction("onGetPrinterSettingEx", 0, code, this);
	}

	public void setPrinterSettingEx(int timeout, String json) throws Epos2Exception
	{
		// The caller's JSON is converted with jsonToSdkJsonDeprecated. If that gives an empty
		// string, the original text is sent instead. The result arrives later through
		// onSetPrinterSettingEx. Failures are logged without outputException.
		outputLogCallFunction("setPrinterSettingEx", timeout, json);
		try {
			checkHandle();

			if (json == null) {
				/*戻り値確認*/
				throw(new Epos2Exception(1));
			}

			String jsonNative = EposSdkJson.jsonToSdkJsonDeprecated(json);
			if (jsonNative.equals("")) {
				// Convert失敗時は変換前のjsonを送る
				jsonNative = json;
			}

			int ret = nativeEpos2SetPrinterSettingEx(mPrinterHandle, timeout, jsonNative);

			if (ret != 0) {

				throw(new Epos2Exception(ret));
			}
		}catch(Epos2Exception e){
			outputLogReturnFunction("setPrinterSettingEx", e.getErrorStatus());
			throw e;
		}
		outputLogReturnFunction("setPrinterSettingEx",0);
	}

	/**
	 * Prepares the JSON in two passes before sending. First the WpaPsk key value is re-encoded,
	 * keeping the input text if that step returns null. Then, if a password is given, its encoded
	 * form is stored under the NwCSAuth password key, keeping the earlier text if that fails. This
	 * overload applies no jsonToSdkJsonDeprecated conversion and keeps json out of the call log.
	 */
	public void setPrinterSettingEx(int timeout, String json, String password) throws Epos2Exception
	{
		outputLogCallFunction("setPrinterSettingEx", timeout);
		try {
			checkHandle();

			if (json == null) {
				/*戻り値確認*/
				throw(new Epos2Exception(1));
			}

			//JSON文字列のPassword項目を暗号化
			String encPwd = replaceToEncryptedValue(json, JSON_KEY_SETTING_WIFICFG_WPAPSK_KEY);
			if (encPwd == null) {
				/*戻り値確認*/
				outputLogInfo();
				encPwd = json;
			}

			if (password != null) {
				// A failed encoding becomes an empty string, so the password key is still added,
				// with an empty value.
				String encrypted = TMiUtil.encodeData(password);
				if (encrypted == null) {
					encrypted = "";
				}
				String retStr = appendPasswordToJson(encPwd, encrypted);
				if (retStr == null) {
					/*戻り値確認*/
					outputLogInfo();
				}
				else {
					encPwd = retStr;
				}
			}

			int ret = nativeEpos2SetPrinterSettingEx(mPrinterHandle, timeout, encPwd);

			if (ret != 0) {

				throw(new Epos2Exception(ret));
			}
		}catch(Epos2Exception e){
			outputLogReturnFunction("setPrinterSettingEx", e.getErrorStatus());
			throw e;
		}
		outputLogReturnFunction("setPrinterSettingEx",0);
	}

	/**
	 * Like getStatus, this does not check the handle and never throws. A null result is logged
	 * with 257 and returned as null, and the timeout is passed on without checks.
	 */
	public PrinterNetworkStatusInfo getNetworkStatus(int timeout)
	{
		outputLogCallFunction("getNetworkStatus");
		PrinterNetworkStatusInfo info;

		info = nativeEpos2GetNetworkStatus(mPrinterHandle, timeout);

		if(info !=null){
			int connection = info.getConnection();
			int wifiSignalStatus = info.getWifiSignalStatus();
			String connectApMacAddress = info.getConnectApMacAddress();
			String ssid = info.getSsid();
			outputLogReturnFunction("getNetworkStatus",0,"connection->"+connection,
																"wifiSignalStatus->"+wifiSignalStatus,
																"connectApMacAddress->"+connectApMacAddress,
																"ssid->"+ssid);
			}else{
				outputLogReturnFunction("getNetworkStatus",257);
		}
		return info;
	}

	/**
	 * Encrypted = encodeData(Value);
	 * json = {
	 * 	・・・・・・
	 *  "Setting/WifiCfg/WpaPsk/Key": Encrypted,
	 *  ・・・・・・
	 *  }
	 */
	private String replaceToEncryptedValue(String json, String key){
		// Returns null on null input, unparsable JSON, a failed set or a missing result object.
		// Returns json unchanged when the key is absent or its value already starts with
		// PREFIX_ENCRYPT, so an encoded value is not encoded a second time. Otherwise it stores
		// the TMiUtil.encodeData result under the key and returns the re-serialized text. That
		// result is empty if encoding failed, and its spacing may differ from the input.
		if(json == null || key == null) {
			/*戻り値確認*/
			outputLogInfo();
			return null;
		}

		JSONData obj = new JSONData();
		JSONObject res;
		Boolean bRet;
		String strJson = null;

		// JSON文字列からJSONオブジェクトへ変換
		try {
			res = new JSONObject(json);
		} catch (Exception e) {
			outputLogInfo(e);
			return null;
		}

		obj.setJSONObj(res);

		//JSONオブジェクトからキーの値を取得
		String pwd = obj.getJSONValue2(key);
		// Returning json rather than null here means setPrinterSettingEx sends the caller's text
		// as is when it contains no WiFi key.
		if (pwd == null) return json; //取得失敗時は取得前の文字列に戻す

		//暗号化済みの場合は何もせず終了
		if ( pwd.startsWith(PREFIX_ENCRYPT)) return json;

		// 暗号化 > JSONオブジェクトへキーの値を設定 > JSON文字列を取得
		String ePwd = TMiUtil.encodeData(pwd);
		if (ePwd == null) {
			/*戻り値確認*/
			outputLogInfo();
			ePwd = "";
		}

		bRet = obj.setJSONValue(key, ePwd);
		if(bRet == false) {
			/*戻り値確認*/
			outputLogInfo();
			return null;
		}

		// JSONオブジェクトからJSON文字列へ変換
		res = obj.getJSONObj();
		if (res == null) {
			/*戻り値確認*/
			outputLogInfo();
			return null;
		}
		strJson = res.toString();

		if (strJson == null) {
			/*戻り値確認*/
			outputLogInfo();
		}
		return strJson;
	}

	/**
	 * JSONリクエストに暗号化されたPasswordをappendして返す
	 * encrypted = encodeData(Password);
	 * json = {
	 * 	・・・・・・
	 *  }
	 * strJson = {
	 * 	・・・・・・
	 * "Setting/NwCSAuth/Password": encrypted //(Passwordキーあった場合は上書き）
	 *  }
	 */
	private String appendPasswordToJson(String json, String encPwd){
		// Parses json, sets the encoded password under JSON_KEY_SETTING_NWCSAUTH_PASSWORD_KEY and
		// re-serializes. Any failure returns null, and setPrinterSettingEx then sends its earlier
		// text without the password member.
		if(json == null || encPwd == null) {
			/*戻り値確認*/
			outputLogInfo();
			return null;
		}

		JSONData obj = new JSONData();
		JSONObject res;
		Boolean bRet;
		String strJson;

		// JSON文字列からJSONオブジェクトへ変換
		try{
			res = new JSONObject(json);
		} catch (Exception e) {
			outputLogInfo(e);
			return null;
		}

		obj.setJSONObj(res);
		//新しいキーを追加
		bRet = obj.setJSONValue(JSON_KEY_SETTING_NWCSAUTH_PASSWORD_KEY, encPwd);
		if(bRet == false) {
			/*戻り値確認*/
			outputLogInfo();
			return null;
		}

		// JSONオブジェクトからJSON文字列へ変換
		res = obj.getJSONObj();
		if (res == null) {
			/*戻り値確認*/
			outputLogInfo();
			return null;
		}
		strJson = res.toString();
		if(strJson == null) {
			/*戻り値確認*/
			outputLogInfo();
		}
		return strJson;
	}

	/**
	 * Native callback for setPrinterSettingEx. It forwards the code unchanged, and unlike the
	 * other callbacks it writes no log lines.
	 */
	private void onSetPrinterSettingEx(int code) {
		if (mSetPrinterSettingExListener != null) {
			mSetPrinterSettingExListener.onSetPrinterSettingEx(this, code);
		}
	}

	/** Native void callback */
	private void onPtrStatusChange(int eventType)
	{
		// The event log is written only when a listener received the event. The call and return
		// lines are written either way.
		outputLogCallFunction("onPtrStatusChange", eventType, this);
		if (mStatusChangeListener != null) {
			mStatusChangeListener.onPtrStatusChange(this, eventType);
			outputLogEvent("onPtrStatusChange", "eventType->", eventType);
		}
		outputLogReturnFunction("onPtrStatusChange", 0, eventType, this);
	}

	/** Native void callback */
	private void onPtrReceive(int code, PrinterStatusInfo statusInfo, String printJobId)
	{
		// The status fields are read up front only to build the event log written after the
		// listener returns. The listener gets the original statusInfo object and the printJobId
		// string.
		int connection = statusInfo.getConnection();
		int online = statusInfo.getOnline();
		int cover = statusInfo.getCoverOpen();
		int paper = statusInfo.getPaper();
		int paperFeed = statusInfo.getPaperFeed();
		int panelSwitch = statusInfo.getPanelSwitch();
		int waitOnline = statusInfo.getWaitOnline();
		int drawer     = statusInfo.getDrawer();
		int errorStatus = statusInfo.getErrorStatus();
		int autoRecover = statusInfo.getAutoRecoverError();
		int buzzer = statusInfo.getBuzzer();
		int adapter = statusInfo.getAdapter();
		int batteryLevel = statusInfo.getBatteryLevel();

		int removalWaiting = statusInfo.getRemovalWaiting();
		int unrecoverError = statusInfo.getUnrecoverError();
		outputLogCallFunction("onPtrReceive", code, statusInfo, printJobId, this);
		if (mReceiveListener != null) {
			mReceiveListener.onPtrReceive(this, code, statusInfo, printJobId);
			outputLogEvent("onPtrReceive", "code->", code, "connection->", connection, "online->", online,
			"coverOpen->", cover, "paper->", paper, "paperFeed->", paperFeed, "panelSwitch->", panelSwitch, "waitOnline->", waitOnline,
			"drawer->",drawer, "errorStatus->",errorStatus,"autoRecoverError->",autoRecover, "buzzer->", buzzer, "adapter->", adapter,
			"batteryLevel->", batteryLevel, "removalWaiting->", removalWaiting, "unrecoverError->",unrecoverError,"printJobId->",printJobId);
		}

		outputLogReturnFunction("onPtrReceive", 0, code, statusInfo, printJobId, this);
	}

	/** Native void callback */
	private void onConnection(int eventType)
	{
		// Forwards the event type unchanged. The event log line is written only when a listener
		// exists.
		outputLogCallFunction("onConnection", eventType, this);
		if (mConnectionListener != null) {
			mConnectionListener.onConnection(this, eventType);
			outputLogEvent("onConnection", "eventType->", eventType);
		}

		outputLogReturnFunction("onConnection", 0, eventType, this);
	}

	/**
	 * ファームウェアの一覧をダウンロードします。
	 * @param model ファームウェアファイル情報
	 * @param listener イベントリスナ
	 * @throws Epos2Exception ダウンロードに失敗した場合にException発生
	 */
	public void downloadFirmwareList(String model, FirmwareUpdateListener listener) throws Epos2Exception
	{
		// Passes an empty requestModel, so the combined model string built in the three-argument
		// form is just the model name.
		try{
			downloadFirmwareList(model,"",listener);
		} catch(Epos2Exception e){
			throw e;
		}
	}

	/**
	 * ファームウェアの一覧をダウンロードします。
	 * @param model ファームウェアファイル情報
	 * @param requestModel ファームウェアファイル情報
	 * @param listener イベントリスナ
	 * @throws Epos2Exception ダウンロードに失敗した場合にException発生
	 */
	public void downloadFirmwareList(String model, String requestModel, FirmwareUpdateListener listener) throws Epos2Exception
	{
		// Throws status 1 for a null listener, a null or empty model, or a null requestModel. The
		// second argument passed on is model+requestModel, so "A" and "-B" become "A-B".
		// DownloadFirmwareListMain is not a thread: start runs on the caller's thread, and results
		// come back through its OnFileListGet or OnError.
		outputLogCallFunction("downloadFirmwareList",model, requestModel);
		try {
			DownloadFirmwareListMain dlfl;

			checkHandle();

			if(listener == null || model == null || model.equals("") || requestModel == null) {
				throw(new Epos2Exception(1));
			}

			try {
				dlfl = new DownloadFirmwareListMain(model, model+requestModel, listener);
				dlfl.start();
			} catch (Epos2Exception e) {
				throw(e);
			}
		}catch(Epos2Exception e){
			outputLogReturnFunction("downloadFirmwareList", e.getErrorStatus());
			throw e;
		}
		outputLogReturnFunction("downloadFirmwareList",0, model, requestModel);
	}

	/**
	 * プリンターのファームウェア情報を受け取ります。
	 * @param timeout タイムアウトの値
	 * @param listener イベントリスナ
	 * @throws Epos2Exception 情報の受信に失敗した場合にException発生
	 */
	public void getPrinterFirmwareInfo(int timeout, FirmwareUpdateListener listener) throws Epos2Exception
	{
		// Synchronous: the listener is called on the caller's thread before this returns. A
		// timeout of -2 means 30000, and only 15000 to 60000 ms is accepted. The native call
		// replaces the placeholder in firmInfo[0] with JSON text. If FirmwareInfo cannot parse it,
		// the Epos2Exception from its constructor is rethrown.
		outputLogCallFunction("getPrinterFirmwareInfo",timeout);
		try{
			checkHandle();

			if(listener == null){
				throw(new Epos2Exception(1));
			}

			if(timeout == -2){
				timeout = 30000;
			}
			if(timeout < 15000 || 60000 < timeout) {
				throw new Epos2Exception(1);
			}

			String[] firmInfo = {"temp"};
			int ret = nativeEpos2GetFirmwareInformation(mPrinterHandle, timeout, firmInfo);
			if(ret != 0){
				throw new Epos2Exception(ret);
			}
			String jsonStr = firmInfo[0];
			FirmwareInfo firmwareInfo = new FirmwareInfo(jsonStr);

			listener.onReceiveFirmwareInformation(firmwareInfo);
		} catch (Epos2Exception e) {
			outputLogReturnFunction("getPrinterFirmwareInfo", e.getErrorStatus());
			throw(e);
		}
		outputLogReturnFunction("getPrinterFirmwareInfo",0);
	}

	/**
	 * プリンターのファームウェアアップデートを開始します。
	 * @param updateInfo ファームウェアファイル情報
	 * @param listener イベントリスナ
	 * @param context 実行Activityのコンテキスト
	 * @throws Epos2Exception ファームウェアアップデートに失敗した場合にException発生
	 */
	public void updateFirmware(FirmwareInfo updateInfo, FirmwareUpdateListener listener, Context context) throws Epos2Exception
	{
		// Checks its inputs, then starts UpdateFirmwareMain. From that point every result,
		// including errors, reaches the caller only through the listener.
		outputLogCallFunction("updateFirmware");
		try {
			UpdateFirmwareMain ufm;

			checkHandle();

			if(listener == null || updateInfo == null || context == null) {
				throw(new Epos2Exception(1));
			}

			try {
				ufm = new UpdateFirmwareMain(updateInfo, listener, context);
				ufm.start();
			} catch (Epos2Exception e) {
				throw(e);
			}
		}catch(Epos2Exception e){
			outputLogReturnFunction("updateFirmware", e.getErrorStatus());
			throw e;
		}
		outputLogReturnFunction("updateFirmware",0);
	}

	/**
	 * プリンターのファームウェアアップデートの妥当性の確認をします。
	 * @param updateInfo ファームウェアファイル情報
	 * @param listener イベントリスナ
	 * @throws Epos2Exception ファームウェアの妥当性確認に失敗した場合にException発生
	 */
	public void verifyUpdate(FirmwareInfo updateInfo, FirmwareUpdateListener listener) throws Epos2Exception
	{
		// Needs an image cached by an earlier successful updateFirmware with FirmwareInfo. Without
		// one it throws status 1 here. The worker repeats the check and would report 39 instead.
		outputLogCallFunction("verifyUpdate", updateInfo);
		try {
			VerifyUpdateMain vum;

			checkHandle();

			if (listener == null || updateInfo == null) {
				throw(new Epos2Exception(1));
			}

			if (currentImagesFirmwareInfo == null || firmwareImage == null) {
				throw(new Epos2Exception(1));
			}

			try {
				vum = new VerifyUpdateMain(updateInfo, listener);
				vum.start();
			} catch (Epos2Exception e) {
				throw(e);
			}
		}catch(Epos2Exception e){
			outputLogReturnFunction("verifyUpdate", e.getErrorStatus());
			throw e;
		}
		outputLogReturnFunction("verifyUpdate",0);
	}

	/**
	 * プリンターのファームウェアアップデートを開始します。
	 * @param firmImageUrl ファームウェアのダウンロード先
	 * @param user BASIC認証のユーザ名
	 * @param password BASIC認証のパスワード
	 * @param listener イベントリスナ
	 * @param context 実行Activityのコンテキスト
	 * @throws Epos2Exception ファームウェアアップデードに失敗した場合にException発生
	 */
	public void updateFirmware(URL firmImageUrl, String user, String password, FirmwareUpdateListener listener, Context context) throws Epos2Exception
	{
		// user and password must both be non-null. UpdateFirmwareWithUrlMain sends them as HTTP
		// Basic credentials when it downloads the image.
		outputLogCallFunction("updateFirmware");
		try {
			UpdateFirmwareWithUrlMain ufumi;

			checkHandle();

			if(listener == null || firmImageUrl == null || user == null || password == null || context == null) {
				throw(new Epos2Exception(1));
			}

			try {
				ufumi = new UpdateFirmwareWithUrlMain(firmImageUrl, user, password, listener, context);
				ufumi.start();
			} catch (Epos2Exception e) {
				throw(e);
			}
		}catch(Epos2Exception e){
			outputLogReturnFunction("updateFirmware", e.getErrorStatus());
			throw e;
		}
		outputLogReturnFunction("updateFirmware",0);
	}

	/**
	 * プリンターのファームウェアアップデートの妥当性の確認をします。
	 * @param firmImageUrl ファームウェアのダウンロード先
	 * @param user BASIC認証のユーザ名
	 * @param password BASIC認証のパスワード
	 * @param listener イベントリスナ
	 * @throws Epos2Exception ファームウェアの妥当性確認に失敗した場合にException発生
	 */
	public void verifyUpdate(URL firmImageUrl, String user, String password, FirmwareUpdateListener listener) throws Epos2Exception
	{
		// Checks the URL cache, not the FirmwareInfo cache. user and password are checked for null
		// and not used again.
		outputLogCallFunction("verifyUpdate", firmImageUrl);
		try {
			VerifyUpdateWithUrlMain vuumi;

			checkHandle();

			if(listener == null || firmImageUrl == null || user == null || password == null) {
				throw(new Epos2Exception(1));
			}

			if (currentImagesFirmwareUrl == null || firmwareImage == null) {
				throw(new Epos2Exception(1));
			}

			try {
				vuumi = new VerifyUpdateWithUrlMain(firmImageUrl, user, password, listener);
				vuumi.start();
			} catch (Epos2Exception e) {
				throw(e);
			}
		}catch(Epos2Exception e){
			outputLogReturnFunction("verifyUpdate", e.getErrorStatus());
			throw e;
		}
		outputLogReturnFunction("verifyUpdate",0);
	}

	/**
	 * ロゴの一覧を取得します（このクラスでは常にnullを返します）
	 * @return KeyCode ロゴの一覧
	 * @throws Epos2Exception
	 */
	protected LogoKeyCode[] getLogoList() throws Epos2Exception
	{
		return null;
	}

	/**
	 * ロゴを登録します（このクラスでは何もしません）
	 * @throws Epos2Exception
	 */
	protected void registerLogo(int keyCode1, int keyCode2, Bitmap bmp, int width, int height, int alignment, int rotation, int halftone, int logoSize, int density, double reductionRatio) throws Epos2Exception
	{
	}

	/**
	 * 登録済みのロゴをすべて削除します（このクラスでは何もしません）
	 * @throws Epos2Exception
	 */
	protected void unregisterAllLogo() throws Epos2Exception
	{
	}

	/**
	 * 登録済みのロゴを削除します（このクラスでは何もしません）
	 * @param keyCode1 キーコード1
	 * @param keyCode2 キーコード2
	 * @throws Epos2Exception
	 */
	protected void unregisterLogo(int keyCode1, int keyCode2) throws Epos2Exception
	{
	}

	/**
	 * Native function
	 *
	 */
	protected native int nativeEpos2CreateHandle(int series, int lang, long[] printerHandle);

	/**
	 * Most int-returning functions here report 0 on success, and the Java wrappers turn other
	 * values into Epos2Exception statuses. The firmware write functions also return a running byte
	 * count when called with queryFlag true.
	 */
	protected native int nativeEpos2DestroyHandle(long printerHandle);

	protected native int nativeEpos2Disconnect(long printerHandle);

	/**
	 * The context argument is the Context stored in mContext, passed as a plain Object.
	 */
	protected native int nativeEpos2Connect(long printerHandle, String target, long timeout, Object context);

	protected native int nativeEpos2SendData(long printerHandle, long timeout, String errStatus, int batteryLevel);


	protected native int nativeEpos2AddHLine(long printerHandle, long x1, long x2, int y);

	protected native int nativeEpos2AddVLineBegin(long printerHandle, long x, int y, int[] vLineId);

	protected native int nativeEpos2AddVLineEnd(long printerHandle, int vLineId);

	protected native int nativeEpos2AddSound(long printerHandle, int pattern, long volume, long repeat);

	protected native int nativeEpos2AddFeedPosition(long printerHandle, int position);

	protected native int nativeEpos2AddLayout(long printerHandle, int layoutType, long originX, long originY, long drawableWidth, long drawableHeight, long marginX, long marginY);

	protected native int nativeEpos2AddRotateBegin(long printerHandle);

	protected native int nativeEpos2AddRotateEnd(long printerHandle);

	protected native int nativeEpos2ForceStopSound(long printerHandle, int pattern);

	protected native int nativeEpos2ForceCommand(long printerHandle, byte[] cmd, int timeout);

	/**
	 * Returns an object or null instead of a code. getStatus hands a null straight to its caller.
	 */
	protected native PrinterStatusInfo nativeEpos2GetStatus(long printerHandle);
	
	protected native String nativeEpos2GetPrinterBootId(long printerHandle);

	protected native int nativeEpos2GetMaintenanceCounter(long printerHandle, int timeout, int type, int[] outValue);

	protected native int nativeEpos2ResetMaintenanceCounter(long printerHandle, int timeout, int type);

	protected native int nativeEpos2GetPrinterSetting(long printerHandle, int timeout, int type, int[] outValue);

	protected native int nativeEpos2SetPrinterSetting(long printerHandle, int timeout, int[] type, int[] value);

	protected native int nativeEpos2GetPrinterInformation(long printerHandle, int timeout);

	protected native int nativeEpos2VerifyPassword(long printerHandle, int timeout, String encryptedPassword);

	protected native int nativeEpos2GetPrinterSettingEx(long printerHandle, int timeout);

	protected native int nativeEpos2SetPrinterSettingEx(long printerHandle, int timeout, String json);

	protected native PrinterNetworkStatusInfo nativeEpos2GetNetworkStatus(long printerHandle, int timeout);

	/**
	 * An out array. Callers seed element 0 with a placeholder and read it back as JSON text for
	 * FirmwareInfo.
	 */
	protected native int nativeEpos2GetFirmwareInformation(long printerHandle, int timeout, String[] firmInfo);

	/**
	 * With queryFlag false it sends the prepared image and returns a status. The progress monitors
	 * call it with true and a null array and treat the result as bytes written so far.
	 */
	protected native int nativeEpos2WriteFirmwareImage(long printerHandle, byte[] imgArray, boolean queryFlag);

	protected native String  nativeEpos2GetAdmin(long printerHandle);

	protected native String  nativeEpos2GetLocation(long printerHandle);

	/**
	 * UpdateFirmwareMain.run compares the result with FIRMWARE_MODE_NORMAL and
	 * FIRMWARE_MODE_MEMORY_REWRITE, and treats anything else as an unknown mode.
	 */
	protected native int nativeEpos2GetPrinterMode(long printerHandle);
	
	protected native int nativeEpos2WriteFirmwareImageMOT(long printerHandle, byte[] imgArray, boolean queryFlag);

	protected native int nativeEpos2RegisterLogo(long printerHandle, long key1, long key2, byte[] image, long width, long height, long color, long mode, long align, long brightness, int scale, int density, int rotation, double reduce);

	protected native int nativeEpos2UnregisterLogo(long printerHandle, long key1, long key2);

	protected native int nativeEpos2UnregisterAllLogo(long printerHandle);

	protected native int nativeEpos2GetLogoList(long printerHandle,  Vector<LogoKeyCode> vector);

	protected native int nativeEpos2RequestPrintJobStatus(long printerHandle, String printJobId);

	/**
	 * Listener slots written by the set...Listener methods, by getPrinterInformation, and cleared
	 * by finalize. The matching native callback reads each one, and a null slot means that result
	 * is not forwarded.
	 */
	private StatusChangeListener mStatusChangeListener = null;
	private ReceiveListener mReceiveListener = null;
	private ConnectionListener mConnectionListener = null;
	private PrinterInformationListener mPrinterInformationListener = null;
	private VerifyPasswordListener mVerifyPasswordListener = null;
	private SetPrinterSettingExListener mSetPrinterSettingExListener = null;
	/**
	 * Cache of the last extracted firmware image, shared across the update and verify workers.
	 * UpdateFirmwareMain sets the FirmwareInfo and the image, UpdateFirmwareWithUrlMain sets the
	 * URL and the image, and each path reuses the image when the same target is asked for again.
	 */
	private FirmwareInfo currentImagesFirmwareInfo = null;
	private URL currentImagesFirmwareUrl = null;
	private byte[] firmwareImage = null;
	int firmwareFileType = -3;

	/**
	 * Image kinds decided from the rcx header field E/2: "1000" or "1010" means EFX, "1100" means
	 * MOT, and anything else gives -3.
	 */
	private static final int FIRMWARE_FILE_EFX = 1;
	private static final int FIRMWARE_FILE_MOT = 2;

    /**
     * ※ファームウェアの書き込みを行う場合に使用するモードです。
     */
    public static final int FIRMWARE_MODE_NORMAL = 1;

    /**
     * ※ファームウェアの書き込みを行う場合に使用するモードです。
     */
    public static final int FIRMWARE_MODE_MEMORY_REWRITE = 2;

	/**
	 * Worker thread for the FirmwareInfo update path, and also the downloader's result and
	 * progress listener. run picks a route from the printer mode. Normal mode reads the current
	 * firmware info, while memory-rewrite mode reads a boot ID; both then download. download
	 * starts a second thread that fetches into a file. OnSuccess extracts and caches the image,
	 * and update starts a third thread that writes it as EFX or MOT.
	 */
	class UpdateFirmwareMain	extends Thread implements FirmwareDownloader.OnResultListener, FirmwareDownloader.OnProgressListener
	{
		FirmwareUpdateListener listener = null;
		FirmwareInfo currentFirmwareInfo = null;
		FirmwareInfo targetFirmwareInfo = null;
		String downloadDir;
		String efxFWImageFile;
		/**
		 * Set only in memory-rewrite mode. FirmwareUpdate.validateFirmware receives it when a MOT
		 * image is written.
		 */
		String bootId = null;
		/**
		 * Last progress fraction sent to the listener, used to throttle download progress. It is
		 * reset to 0 before each download.
		 */
		float currentDownloadProgress = 0.0F;

	    /**
	     * Polls the native writer once a second while the image is written on another thread, and
	     * reports bytes written in megabytes. The writing thread ends the loop through
	     * stopMonitor. isMonitor is volatile so the loop sees that change.
	     */
	    class ProgressMonitor extends Thread {
	        volatile boolean isMonitor = true;
	        long dummyPrintHandle = 1;

	        int firmwareType;

	        ProgressMonitor() {
	            this.firmwareType = FIRMWARE_FILE_EFX;
	        }

	        ProgressMonitor(int firmwareType){
	        	this.firmwareType = firmwareType;
	        }

	        @Override
	        public void run() {
	            // The first poll waits one second. If stopMonitor was called by then, the loop
	            // exits without reporting anything.
	            try{
	                sleep(1000);
	            }catch(InterruptedException e){
	            }

	            startMonitor();
	        }

	        public void startMonitor(){

	            try {
	                while(isMonitor){
	                    int bytes = 0;

	                    if(firmwareType == FIRMWARE_FILE_EFX){
	                        bytes = nativeEpos2WriteFirmwareImage(dummyPrintHandle, null, true);
	                    }else if(firmwareType == FIRMWARE_FILE_MOT){
	                        bytes = nativeEpos2WriteFirmwareImageMOT(dummyPrintHandle, null, true);
	                    }

	                    // MB単位の通知
	                    float megabytes = ((float)bytes / 1000 / 1000);

	                    if(listener != null){
	                        listener.onFirmwareUpdateProgress("Sending firmware image.", megabytes);
	                    }

	                    sleep(1000);
	                }
	            }catch(InterruptedException e) {
	                stopMonitor();
	            }finally{
	                stopMonitor();
	            }
	        }

	        public void stopMonitor(){
	            isMonitor = false;
	        }
	    }

		/**
		 * Throws status 1 on null arguments. The image goes to a fixed file name in the app's
		 * files directory, and that file is deleted after extraction or after a download error.
		 */
		UpdateFirmwareMain(FirmwareInfo targetFirmwareInfo, FirmwareUpdateListener listener, Context context) throws Epos2Exception
		{
			if(listener == null || targetFirmwareInfo == null || context == null) {
				throw(new Epos2Exception(1));
			}

			this.listener = listener;
			this.targetFirmwareInfo = targetFirmwareInfo;
			this.downloadDir = context.getFilesDir().toString() + "/";
			this.efxFWImageFile = "encueh4ugi4ejhcvowkdx";
		}

		@Override
		public void run()
		{
		    // If the mode cannot be read it stays -3, and the last branch reports 255. In
		    // memory-rewrite mode currentFirmwareInfo stays null. That later makes download choose
		    // downloadMain_Mot and lets update accept only MOT images.
		    int mode = getPrinterMode();

		    if(mode == FIRMWARE_MODE_NORMAL){
		        getCurrent();
		    }else if(mode == FIRMWARE_MODE_MEMORY_REWRITE){
		        String retStr = getPrinterBootId();
		        if (retStr == null) {
		            listener.onUpdateFirmware(35, 0);
		            outputLogReturnFunction("printerBootId is null", 35);
		            return;
		        }

		        bootId = retStr;
		        download();
		    }else{
		        listener.onUpdateFirmware(255, 0);
                outputLogReturnFunction("printerMode is unknown", 255);
		    }
		}

		/**
		 * Any exception, including a failed checkHandle, is swallowed and turned into -3.
		 */
		private int getPrinterMode(){
		    int mode = -3;

            try{
                checkHandle();

                mode = nativeEpos2GetPrinterMode(mPrinterHandle);
            }catch(Exception e){
            }

            return mode;
		}

		private void getCurrent()
		{
			// Progress moves through 0.1, 0.8 and 1.0 of the Preparation stage around the native
			// read, which has a 60-second timeout. A native failure or unparsable info is
			// converted by convertEpos2exToEpos2CallbackCode and sent to the listener. The success
			// return log is written after the error log as well.
			outputLogCallFunction("updateFirmware_getCurrent");


			try {
				// 現在のファームウェア情報を取得
				String[] firmInfo = {"temp"};
				if(listener != null){
					listener.onFirmwareUpdateProgress("Preparation.", 0.1F);
				}
				int ret = nativeEpos2GetFirmwareInformation(mPrinterHandle, 60000, firmInfo);
				if (ret != 0) {
    				throw new Epos2Exception(ret);
    			}
				if(listener != null){
					listener.onFirmwareUpdateProgress("Preparation.", 0.8F);
				}

				String jsonStr = firmInfo[0];
				currentFirmwareInfo = new FirmwareInfo(jsonStr);
				if(listener != null){
					listener.onFirmwareUpdateProgress("Preparation.", 1.0F);
				}

				// Reached only with currentFirmwareInfo set, so download will take the
				// downloadMain path.
				download();
			} catch (Epos2Exception e) {
				int status = FirmwareUpdate.convertEpos2exToEpos2CallbackCode(e.getErrorStatus());
				if(listener != null){
					listener.onUpdateFirmware(status, 0);
				}
				outputLogReturnFunction("updateFirmware_getCurrent", status);
			}
			outputLogReturnFunction("updateFirmware_getCurrent",0);
		}

		/**
		 * Returns null on any exception or a null native result. run reports 35 in that case.
		 */
		private String getPrinterBootId(){
		    String retStr = null;

		    try{
		        checkHandle();

		        retStr = nativeEpos2GetPrinterBootId(mPrinterHandle);
		    }catch(Exception e){
		    }

		    return retStr;
		}

		/**
		 * The download runs on a new thread, so run returns at once. The path depends only on
		 * whether currentFirmwareInfo was set.
		 */
		private void download()
		{
			Thread thd = new Thread(new Runnable() {
				@Override
				public void run() {
					if(currentFirmwareInfo != null){
						downloadMain();
					}else{
						downloadMain_Mot();
					}
				}
			});
			thd.start();
		}

		private void downloadMain()
		{
			outputLogCallFunction("updateFirmware_download");
			// Reuses the cached image when both model and version equal the cached FirmwareInfo. A
			// second update to the same version therefore skips the network and goes straight to
			// update.
			if (currentImagesFirmwareInfo != null && firmwareImage != null) {
				String targetModel = targetFirmwareInfo.getModel();
				String firmModel = currentImagesFirmwareInfo.getModel();
				String targetVersion = targetFirmwareInfo.getVersion();
				String firmVersion = currentImagesFirmwareInfo.getVersion();
				if (targetModel.equals(firmModel) && targetVersion.equals(firmVersion)) {
					// 取得済みのファームウェアイメージがあれば再利用する
					if(listener != null){
						listener.onFirmwareUpdateProgress("Download firmware.", 1.0F);
					}
					update();
					return;
				}
			}

			// The file is created empty and opened for writing. getFile receives the stream and
			// reports back through this object's OnSuccess, OnError and
			// OnDownloadFirmwareProgress.
			try {
				TMUtilityFirmwareDownloader dl = new TMUtilityFirmwareDownloader(targetFirmwareInfo.getModel(), targetFirmwareInfo.getRequestModel(), targetFirmwareInfo.getVersion());
				dl.setOnResultListener(this);
				dl.setOnProgressListener(this);

				new File(downloadDir).mkdirs();
				new File(downloadDir+efxFWImageFile).createNewFile();
				FileOutputStream fos = new FileOutputStream(downloadDir+efxFWImageFile);
				currentDownloadProgress = 0.0F;
				dl.getFile(targetFirmwareInfo.getVersion(), fos);
			} catch (IOException e) {
				if(listener != null){
					listener.onUpdateFirmware(44, 0);
				}
				outputLogReturnFunction("updateFirmware_download", 44);
			}
			outputLogReturnFunction("updateFirmware_download",0);
		}

		/**
		 * Same download as downloadMain but with no cached-image reuse, so memory-rewrite updates
		 * always fetch the file again. Failures are logged under a different name.
		 */
		private void downloadMain_Mot()
        {
            outputLogCallFunction("updateFirmware_downloadFirmware");
            try {
                TMUtilityFirmwareDownloader dl = new TMUtilityFirmwareDownloader(targetFirmwareInfo.getModel(), targetFirmwareInfo.getRequestModel(), targetFirmwareInfo.getVersion());
                dl.setOnResultListener(this);
                dl.setOnProgressListener(this);

                new File(downloadDir).mkdirs();
                new File(downloadDir+efxFWImageFile).createNewFile();
                FileOutputStream fos = new FileOutputStream(downloadDir+efxFWImageFile);
                currentDownloadProgress = 0.0F;
                dl.getFile(targetFirmwareInfo.getVersion(), fos);
            } catch (IOException e) {
                if(listener != null){
                    listener.onUpdateFirmware(44, 0);
                }
                outputLogReturnFunction("updateFirmware_downloadFirmware", 44);
            }
            outputLogReturnFunction("updateFirmware_downloadFirmware",0);
        }


		/**
		 * Not used for file downloads. It exists only because the result listener interface
		 * requires it.
		 */
		@Override
		public void OnFileListGet(String model, String requestModel, String[] files) {
			// 未使用
		}

		@Override
		public void OnHistoryGet(String history) {
			// 未使用
		}

		/**
		 * Reports only when progress is more than 0.01 above the last value sent. With max 1000,
		 * current 5 gives 0.005 and is skipped, while current 11 gives 0.011 and is sent and
		 * stored. With max 0 the float division gives Infinity, which is sent, or NaN, which is
		 * skipped, instead of throwing.
		 */
		@Override
		public void OnDownloadFirmwareProgress(int current, int max) {
			float progress = (float)current / max;
			if (progress > currentDownloadProgress + 0.01) {
				if(listener != null){
					listener.onFirmwareUpdateProgress("Download firmware.", progress);
				}
				currentDownloadProgress = progress;
			}
		}

		/**
		 * Deletes any partial file and reports 35, whatever kind of error occurred.
		 */
		@Override
		public void OnError(FirmwareDownloader.Error error) {
			outputLogCallFunction("updateFirmware_download_OnError");
			File efx = new File(downloadDir+efxFWImageFile);
			if (efx.exists()) {
				efx.delete();
			}
			if(listener != null){
				listener.onUpdateFirmware(35, 0);
			}
			outputLogReturnFunction("updateFirmware_download_OnError", 0);
		}

		/**
		 * Extracts the image from the downloaded file, which the finally block deletes whether
		 * extraction succeeds or throws. Extraction errors pass their own status to the listener.
		 * A null image ends quietly, with no caching and no listener call. On success the image
		 * and its FirmwareInfo become the shared cache read by later updates and verifyUpdate.
		 */
		@Override
		public void OnSuccess() {
			outputLogCallFunction("updateFirmware_download_OnSuccess");
			byte[] img = null;
			System.gc();
			try {
				img = FirmwareUpdate.extract(downloadDir, efxFWImageFile);
			} catch (firmwareUpdateException e) {
				if(listener != null){
					listener.onUpdateFirmware(e.getErrorStatus(), 0);
				}
				outputLogReturnFunction("updateFirmware_update", e.getErrorStatus());
				return;
			} finally {
				File efx = new File(downloadDir+efxFWImageFile);
				if (efx.exists()) {
					efx.delete();
				}
			}

			if (img == null) {
				return;
			}

			currentImagesFirmwareInfo = targetFirmwareInfo;
			firmwareImage = img;

			if(listener != null){
				listener.onFirmwareUpdateProgress("Download firmware.", 1.0F);
			}
			update();
			outputLogReturnFunction("updateFirmware_download_OnSuccess", 0);
		}

		/**
		 * Returns -3 when no image is cached or the header cannot be parsed; the second case also
		 * logs 255.
		 */
		private int getFirmwareFileType(){
            int retType = -3;

            if(firmwareImage == null){
                return retType;
            }

            // rcxヘッダの解析
    		RcxHeaderAnalyzer rcxHeader = FirmwareUpdate.getRcxHeaderAnalyzer(firmwareImage);
    		if (rcxHeader == null) {
    			outputLogReturnFunction("updateFirmware_getFirmwareFileType", 255);
    			return retType;
    		}

            if(rcxHeader.get("E", "2").equals("1000") || rcxHeader.get("E", "2").equals("1010")){
                retType = FIRMWARE_FILE_EFX;
            }else if(rcxHeader.get("E", "2").equals("1100")){
                retType = FIRMWARE_FILE_MOT;
            }

            return retType;
        }

		/**
		 * Chooses a writer on a new thread. Without current firmware info, as in memory-rewrite
		 * mode, only a MOT image may go on; anything else reports 41. With info, EFX goes to
		 * writeFirmware, MOT to writeFirmware_MOT, and an unknown type reports 255.
		 */
		private void update()
		{
			Thread thd = new Thread(new Runnable() {
				@Override
				public void run() {
				    int type = getFirmwareFileType();

					if (currentFirmwareInfo == null && type != FIRMWARE_FILE_MOT) {
					    if(listener != null){
					        listener.onUpdateFirmware(41, 0);
					    }
						return;
					} else {
					    if(type == FIRMWARE_FILE_EFX){
    					    writeFirmware();
					    }else if(type == FIRMWARE_FILE_MOT){
					        writeFirmware_MOT();
					    }else{
					        if(listener != null){
			                    listener.onUpdateFirmware(255, 0);
			                }
					        outputLogReturnFunction("updateFirmware_update", 255);
					    }
					}
				}
			});
			thd.start();
		}

		/**
		 * Steps in order: parse the rcx header (43 on failure), check the image against the
		 * current firmware JSON and target version, and build the write image from the printer
		 * units. The image is then sent while a ProgressMonitor polls. Each failing step reports
		 * its code and stops. On success the listener gets progress 1.0, then onUpdateFirmware(0,
		 * errorLine[0]).
		 */
		private void writeFirmware()
		{
			outputLogCallFunction("updateFirmware_writeFirmware");
			byte[] efxFile = firmwareImage;
			int ret;

			// rcxヘッダの解析
			RcxHeaderAnalyzer rcxHeader = FirmwareUpdate.getRcxHeaderAnalyzer(efxFile);
			if (rcxHeader == null) {
				if(listener != null){
					listener.onUpdateFirmware(43, 0);
				}
				outputLogReturnFunction("updateFirmware_writeFirmware", 43);
				return;
			}


			// Passed in as an in/out flag. Its value after the check is not read here.
			boolean[] noSupportCheckUpdateAreas = {true};

			// ファームウェア更新エリアのチェック
			ret = TMUtilityFirmwareUpdater.checkFirmwareInfo(rcxHeader, currentFirmwareInfo.getJson(), targetFirmwareInfo.getVersion(), noSupportCheckUpdateAreas);
			if (ret != 0) {
			    if(listener != null){
			        listener.onUpdateFirmware(ret, 0);
			    }
				outputLogReturnFunction("updateFirmware_writeFirmware", ret);
				return;
			}

			if(listener != null){
				listener.onFirmwareUpdateProgress("Sending firmware image.", 0.0F);
			}

			// 更新エリアの取得
			ArrayList<Map> printerUnit = FirmwareInfo.makePrinterUnits(currentFirmwareInfo.getJson());
			if(printerUnit == null){
				if(listener != null){
					listener.onUpdateFirmware(43, 0);
				}

				outputLogReturnFunction("updateFirmware_writeFirmware", 43);
				return;
			}

			// errorCode starts at 255, so the write goes ahead only if createWriteImage sets it to
			// 0.
			int[] errorLine = {0};
			int[] errorCode = {255};
			ByteArrayOutputStream oStream = FirmwareUpdater.createWriteImage(efxFile, rcxHeader, printerUnit, errorLine, errorCode);
			if (errorCode[0] != 0) {
			    if(listener != null){
			        listener.onUpdateFirmware(errorCode[0], 0);
			    }
				outputLogReturnFunction("updateFirmware_writeFirmware", errorCode[0]);
				return;
			}

			// ファームウェア書き込み進捗状態
			ProgressMonitor progress = new ProgressMonitor();
			// The monitor starts before the blocking native write and is stopped as soon as it
			// returns. Its thread may still finish a sleep before it exits.
			progress.start();

			// binary送付
			ret = nativeEpos2WriteFirmwareImage(mPrinterHandle, oStream.toByteArray(), false);

			progress.stopMonitor();

			if (ret != 0) {
			    int status = FirmwareUpdate.convertEpos2exToEpos2CallbackCode(ret);

			    if(listener != null){
			        listener.onUpdateFirmware(status, 0);
			    }
				outputLogReturnFunction("updateFirmware_writeFirmware", status);
				return;
			}
			// 転送完了を通知
			if(listener != null){
				listener.onFirmwareUpdateProgress("Sending firmware image.", 1.0F);
			}

			if(listener != null){
				listener.onUpdateFirmware(0, errorLine[0]);
			}
			outputLogReturnFunction("updateFirmware_writeFirmware", 0);
		}

		/**
		 * MOT path. Validation passes both the current info and the boot ID: in normal mode the
		 * boot ID is null, and in memory-rewrite mode the current info is null. There is no header
		 * or unit step. The monitor is created before the write image is built but started only
		 * after that succeeds.
		 */
		private void writeFirmware_MOT()
        {
            outputLogCallFunction("updateFirmware_writeFirmware_MOT");
            byte[] motFile = firmwareImage;
            int ret;

            // Validate .mot Image
            ret = FirmwareUpdate.validateFirmware(motFile, currentFirmwareInfo, bootId);
            if (ret != 0) {
                if(listener != null){
                    listener.onUpdateFirmware(ret, 0);
                }
                outputLogReturnFunction("updateFirmware_writeFirmware_MOT", ret);
                return;
            }

            if(listener != null){
                listener.onFirmwareUpdateProgress("Sending firmware image.", 0.0F);
            }

            // ファームウェア書き込み進捗状態
            ProgressMonitor progress = new ProgressMonitor(FIRMWARE_FILE_MOT);

            int[] errorLine = {0};
            int[] errorCode = {255};

            ByteArrayOutputStream oStream = FirmwareUpdater.createWriteImage_MOT(motFile, errorLine, errorCode);

            if(errorCode[0] != 0){
            	if(listener != null){
            		listener.onUpdateFirmware(errorCode[0], 0);
            	}
            	outputLogReturnFunction("updateFirmware_writeFirmware_MOT", errorCode[0]);
            	return;
            }

            progress.start();

            // binary送付
            ret = nativeEpos2WriteFirmwareImageMOT(mPrinterHandle, oStream.toByteArray(), false);

            progress.stopMonitor();

            if (ret != 0) {
                int status = FirmwareUpdate.convertEpos2exToEpos2CallbackCode(ret);

                if (listener != null) {
                    listener.onUpdateFirmware(status, 0);
                }

                outputLogReturnFunction("updateFirmware_writeFirmware_MOT", status);
                return;
            }
            // 転送完了を通知
            if (listener != null) {
                listener.onFirmwareUpdateProgress("Sending firmware image.", 1.0F);
            }

            if (listener != null) {
                listener.onUpdateFirmware(0, errorLine[0]);
            }

            outputLogReturnFunction("updateFirmware_writeFirmware_MOT", 0);
        }
	}

	/**
	 * Plain object, not a thread. start asks the downloader for the file list of the model at the
	 * current connection target. OnFileListGet turns each returned file name into a FirmwareInfo
	 * for the listener, and a fixed version string is given to the downloader for this request.
	 */
	class DownloadFirmwareListMain implements FirmwareDownloader.OnResultListener
	{
		FirmwareUpdateListener listener = null;
		String model;
		String requestModel;
		public DownloadFirmwareListMain(String modelName, String requestModelName, FirmwareUpdateListener updateListener) throws Epos2Exception
		{
			if(updateListener == null){
				throw(new Epos2Exception(1));
			}

			this.listener = updateListener;
			this.model = modelName;
			this.requestModel = requestModelName;
		}

		public void start()
		{
			outputLogCallFunction("downloadFirmwareList_main");
			// mConnectedTarget is read at this moment. It is null if the printer was never
			// connected or has been disconnected.
			TMUtilityFirmwareDownloader dlf = new TMUtilityFirmwareDownloader(model, requestModel, "1.0.0 ESC/POS");
			dlf.setOnResultListener(this);
			dlf.getFileList(mConnectedTarget);
			outputLogReturnFunction("downloadFirmwareList_main", 0);
		}

		@Override
		public void OnFileListGet(String model, String requestModel, String[] files) {
			outputLogCallFunction("downloadFirmwareList_OnSuccess");
			// Builds one FirmwareInfo per file name, in the order the downloader returned them,
			// all sharing the callback's model and requestModel. An empty files array gives an
			// empty list with code 0.
			FirmwareInfo firmwareList[] = new FirmwareInfo[files.length];
			for (int i=0; i<files.length; i++) {
				firmwareList[i] = new FirmwareInfo(model, files[i], requestModel);
			}

			if(listener != null){
				listener.onDownloadFirmwareList(0, firmwareList);
			}
			outputLogReturnFunction("downloadFirmwareList_OnSuccess", 0);
		}

		@Override
		public void OnError(FirmwareDownloader.Error e) {
			outputLogCallFunction("downloadFirmwareList_OnError");
			if(listener != null){
				listener.onDownloadFirmwareList(35, null);
			}
			outputLogReturnFunction("downloadFirmwareList_OnError", e.ordinal());
		}

		@Override
		public void OnHistoryGet(String history) {
			//None
		}

		@Override
		public void OnSuccess() {
			//None
		}
	}

	/**
	 * Worker for the URL update path. It reads the current firmware info, then on a second thread
	 * downloads the image over HTTP with Basic authentication and extracts and caches it. A third
	 * thread writes it as an EFX image. This path has no printer-mode check and no MOT branch.
	 */
	class UpdateFirmwareWithUrlMain	extends Thread
	{
		FirmwareUpdateListener listener = null;
		FirmwareInfo currentFirmwareInfo = null;
		String downloadDir;
		String efxFWImageFile;
		URL firmImageUrl = null;
		String user;
		String password;

	    /**
	     * Same polling as the other monitor, but it always queries the EFX writer.
	     */
	    class ProgressMonitor extends Thread {
	        volatile boolean isMonitor = true;
	        long dummyPrintHandle = 1;
	        @Override
	        public void run() {
	            try{
	                sleep(1000);
	            }catch(InterruptedException e){
	            }

	            startMonitor();
	        }

	        public void startMonitor() {

	            try {
	                while(isMonitor){
	                    // 書き込んでいる途中のバイト数を取得
	                    int bytes = nativeEpos2WriteFirmwareImage(dummyPrintHandle, null, true);
	                    // MB単位の通知
	                    float megabytes = ((float)bytes / 1000 / 1000);
	                    if(listener != null){
	                        listener.onFirmwareUpdateProgress("Sending firmware image.", megabytes);
	                    }
	                    sleep(1000);
	                }
	            }catch(InterruptedException e) {
	                stopMonitor();
	            }finally{
	                stopMonitor();
	            }
	        }

	        public void stopMonitor(){
	            isMonitor = false;
	        }
	    }

		/**
		 * Stores the credentials as given. They are combined only when the HTTP request is built.
		 */
		UpdateFirmwareWithUrlMain(URL firmImageUrl, String user, String password, FirmwareUpdateListener listener, Context context) throws Epos2Exception
		{
			if(listener == null || firmImageUrl == null || user == null || password == null || context == null) {
				throw(new Epos2Exception(1));
			}

			this.listener = listener;
			this.firmImageUrl = firmImageUrl;
			this.user = user;
			this.password = password;
			this.downloadDir = context.getFilesDir().toString() + "/";
			this.efxFWImageFile = "encueh4ugi4ejhcvowkdx";
		}

		@Override
		public void run()
		{
			getCurrent();
		}

		/**
		 * Same preparation steps, progress values and error conversion as
		 * UpdateFirmwareMain.getCurrent.
		 */
		private void getCurrent()
		{
			outputLogCallFunction("updateFirmware_getCurrent");
			try {
				// 現在のファームウェア情報を取得
				String[] firmInfo = {"temp"};
				if(listener != null){
					listener.onFirmwareUpdateProgress("Preparation.", 0.1F);
				}
				int ret = nativeEpos2GetFirmwareInformation(mPrinterHandle, 60000, firmInfo);
				if (ret != 0) {
    				throw new Epos2Exception(ret);
    			}
				if(listener != null){
					listener.onFirmwareUpdateProgress("Preparation.", 0.8F);
				}

				String jsonStr = firmInfo[0];
				currentFirmwareInfo = new FirmwareInfo(jsonStr);
				if(listener != null){
					listener.onFirmwareUpdateProgress("Preparation.", 1.0F);
				}

				download();
			} catch (Epos2Exception e) {
				int status = FirmwareUpdate.convertEpos2exToEpos2CallbackCode(e.getErrorStatus());
				if(listener != null){
					listener.onUpdateFirmware(status, 0);
				}
				outputLogReturnFunction("updateFirmware_getCurrent", status);
			}
			outputLogReturnFunction("updateFirmware_getCurrent",0);
		}

		private void download()
		{
			Thread thd = new Thread(new Runnable() {
				@Override
				public void run() {
					downloadMain();
				}
			});
			thd.start();
		}

		private void downloadMain()
		{
			outputLogCallFunction("updateFirmware_download");
			int ret;

			// Reuses the cached image only when the URL equals the cached one. URL.equals may
			// resolve host names, so this comparison can involve the network.
			if (currentImagesFirmwareUrl != null && firmwareImage != null && firmImageUrl.equals(currentImagesFirmwareUrl)) {
				// 取得済みのファームウェアイメージがあれば再利用する
				update();
				return;
			}

			try {
				// Credentials are joined as user:password, encoded to bytes with the platform
				// default charset, and Base64-encoded without line breaks. User "a" with password
				// "b" gives the header "Basic YTpi".
				HttpURLConnection con = (HttpURLConnection) firmImageUrl.openConnection();
				con.setRequestMethod("GET");
				String authStr = user + ":" + password;
				String encodedAuthStr = Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);
				con.setRequestProperty("Authorization", "Basic " + encodedAuthStr);

				if(listener != null){
					listener.onFirmwareUpdateProgress("Download firmware.", 0);
				}

				con.connect();

				// Any status other than 200 reports 35 and returns before the file is created.
				ret = con.getResponseCode();
				if (ret != HttpURLConnection.HTTP_OK) {
					if(listener != null){
						listener.onUpdateFirmware(35, 0);
					}
					outputLogReturnFunction("updateFirmware_download", 35);
					return;
				}

				new File(downloadDir).mkdirs();
				new File(downloadDir+efxFWImageFile).createNewFile();
				FileOutputStream fos = new FileOutputStream(downloadDir+efxFWImageFile);

				// getContentLength returns -1 when the length is unknown. Then no progress is sent
				// between the 0 reported before connecting and the 1.0 after extraction.
				int fileSize = con.getContentLength();
				int readSize = 0;
				int percentLine = 0;
				int readMax = 1024 * 1024;	// 1MBごとに進捗を通知
				boolean isGetSize = false;

				if(fileSize > 0){
					isGetSize = true;
				}

				// try-with-resources closes both the file stream and the response stream, even if
				// reading fails.
				try (fos; InputStream inputStream = con.getInputStream()) {
					byte buf[] = new byte[1024];
					int len;
					while((len = inputStream.read(buf)) != -1){
						fos.write(buf, 0, len);

						readSize += len;
						// Progress is sent each time at least 1,048,576 more bytes have been read
						// since the last report. For a 3,000,000-byte file, reports come at
						// 1,048,576 bytes (about 0.35) and 2,097,152 bytes (about 0.70).
						if(isGetSize && readSize >= (percentLine + readMax)){
							float progress = (float)readSize / fileSize;
							if(listener != null){
								listener.onFirmwareUpdateProgress("Download firmware.", progress);
							}
							percentLine = readSize;
						}
					}
				}

				byte[] img = null;
				try {
					img = FirmwareUpdate.extract(downloadDir, efxFWImageFile);
				} catch (firmwareUpdateException e) {
					if(listener != null){
						listener.onUpdateFirmware(e.getErrorStatus(), 0);
					}
					outputLogReturnFunction("updateFirmware_update", e.getErrorStatus());
					return;
				} finally {
					File efx = new File(downloadDir+efxFWImageFile);
					if (efx.exists()) {
						efx.delete();
					}
				}
				// Cached by URL so that a later URL update and VerifyUpdateWithUrlMain can use
				// this image.
				currentImagesFirmwareUrl = firmImageUrl;
				firmwareImage = img;
				if(listener != null){
					listener.onFirmwareUpdateProgress("Download firmware.", 1.0F);
				}
				update();
			} catch (IOException e) {
				if(listener != null){
					listener.onUpdateFirmware(35, 0);
				}
				outputLogReturnFunction("updateFirmware_download", 35);
				return;
			}
		}

		private void update()
		{
			Thread thd = new Thread(new Runnable() {
				@Override
				public void run() {
					updateMain();
				}
			});
			thd.start();
		}

		/**
		 * Same steps as UpdateFirmwareMain.writeFirmware, except that the area check gets an empty
		 * target version, since this path has no target FirmwareInfo.
		 */
		private void updateMain()
		{
			outputLogCallFunction("updateFirmware_update");
			byte[] efxFile = firmwareImage;
			int ret;

			// rcxヘッダの解析
			RcxHeaderAnalyzer rcxHeader = FirmwareUpdate.getRcxHeaderAnalyzer(efxFile);
			if (rcxHeader == null) {
				if(listener != null){
					listener.onUpdateFirmware(43, 0);
				}
				outputLogReturnFunction("updateFirmware_update", 43);
				return;
			}

			boolean[] noSupportCheckUpdateAreas = {true};

			// ファームウェア更新エリアのチェック
			ret = TMUtilityFirmwareUpdater.checkFirmwareInfo(rcxHeader, currentFirmwareInfo.getJson(), "", noSupportCheckUpdateAreas);
			if (ret != 0) {
			    if(listener != null){
			        listener.onUpdateFirmware(ret, 0);
			    }
				outputLogReturnFunction("updateFirmware_update", ret);
				return;
			}

			if(listener != null){
				listener.onFirmwareUpdateProgress("Sending firmware image.", 0.0F);
			}

			// 更新エリアの取得
			ArrayList<Map> printerUnit = FirmwareInfo.makePrinterUnits(currentFirmwareInfo.getJson());
			if(printerUnit == null){
				if(listener != null){
					listener.onUpdateFirmware(43, 0);
				}
				outputLogReturnFunction("updateFirmware_update", 43);
				return;
			}
			int[] errorLine = {0};
			int[] errorCode = {255};

			ByteArrayOutputStream oStream = FirmwareUpdater.createWriteImage(efxFile, rcxHeader, printerUnit, errorLine, errorCode);
			if (errorCode[0] != 0) {
			    if(listener != null){
			        listener.onUpdateFirmware(errorCode[0], 0);
			    }
				outputLogReturnFunction("updateFirmware_update", errorCode[0]);
				return;
			}

			// ファームウェア書き込み進捗状態
			ProgressMonitor progress = new ProgressMonitor();
			progress.start();

			// binary送付
			ret = nativeEpos2WriteFirmwareImage(mPrinterHandle, oStream.toByteArray(), false);

			progress.stopMonitor();

			if (ret != 0) {
			    int status = FirmwareUpdate.convertEpos2exToEpos2CallbackCode(ret);

			    if(listener != null){
			        listener.onUpdateFirmware(status, 0);
			    }
				outputLogReturnFunction("updateFirmware_update", status);
				return;
			}
			// 転送完了を通知
			if(listener != null){
				listener.onFirmwareUpdateProgress("Sending firmware image.", 1.0F);
			}

			if(listener != null){
				listener.onUpdateFirmware(0, errorLine[0]);
			}
			outputLogReturnFunction("updateFirmware_update", 0);
		}
	}

	/**
	 * Checks whether the cached image still needs writing, without writing anything. It reports 39
	 * without a cache and 42 when the requested version differs from the cached one. It then reads
	 * the current firmware info and decides by image type. 0 is reported only when no EFX area is
	 * marked required, or when the MOT image version matches the printer's.
	 */
	class VerifyUpdateMain		extends Thread
	{
		FirmwareUpdateListener listener = null;
		FirmwareInfo currentFirmwareInfo = null;
		FirmwareInfo targetFirmwareInfo = null;

		VerifyUpdateMain(FirmwareInfo firmwareInfo, FirmwareUpdateListener listener) throws Epos2Exception
		{
			if(listener == null || firmwareInfo == null){
				throw(new Epos2Exception(1));
			}
			this.listener = listener;
			this.targetFirmwareInfo = firmwareInfo;
		}

		/**
		 * Same classification as UpdateFirmwareMain's, but for the buffer passed in. A null buffer
		 * also logs 255.
		 */
		private int getFirmwareFileType(byte[] workbuff){
            int retType = -3;

            if(workbuff == null){
                outputLogReturnFunction("verifyUpdate_getFirmwareFileType", 255);
                return retType;
            }

            // rcxヘッダの解析
    		RcxHeaderAnalyzer rcxHeader = FirmwareUpdate.getRcxHeaderAnalyzer(workbuff);
    		if (rcxHeader == null) {
    			outputLogReturnFunction("verifyUpdate_getFirmwareFileType", 255);
    			return retType;
    		}

            if(rcxHeader.get("E", "2").equals("1000") || rcxHeader.get("E", "2").equals("1010")){
                retType = FIRMWARE_FILE_EFX;
            }else if(rcxHeader.get("E", "2").equals("1100")){
                retType = FIRMWARE_FILE_MOT;
            }

            return retType;
        }

		// イメージのバージョンがtargetVersionと一致すれば0、それ以外は1を返す
		private int getUpdateStatusMot(byte[] workbuff, String targetVersion) {
			// The image version is two header fields joined by one space. Fields "1.00" and "ABC"
			// give "1.00 ABC", which must equal the printer's reported version exactly.
			int status = 1;

			//targetVersionが空の時点でNGだが一応Nullチェック
			if (workbuff == null || targetVersion == null) {
				return status;
			}

			// rcxヘッダの解析
			RcxHeaderAnalyzer rcxHeader = FirmwareUpdate.getRcxHeaderAnalyzer(workbuff);
			if (rcxHeader == null) {
				return status;
			}

			String pri = rcxHeader.get("E","6.240.2");
			String sec = rcxHeader.get("E","6.240.4");

			if (pri == null || sec == null) {
				return status;
			}

			String firmModel = pri +" "+ sec;

			if (firmModel == null || !firmModel.equals(targetVersion)) {
				return status;
			}
			status = 0;
			return status;
		}

		@Override
		public void run()
		{
			outputLogCallFunction("verifyUpdate_main");
			int ret;

			if (currentImagesFirmwareInfo == null || firmwareImage == null) {
				if(listener != null){
					listener.onUpdateVerify(39);
				}
				outputLogReturnFunction("verifyUpdate_main", 39);
				return;
			}

			// Compares version strings only, not models, unlike the reuse check in downloadMain.
			String targetVersion = targetFirmwareInfo.getVersion();
			String imgCurrentVersion = currentImagesFirmwareInfo.getVersion();

			if (!targetVersion.equals(imgCurrentVersion)) {
				// 直近で更新用イメージをダウンロードしたイメージでない
				if(listener != null){
					listener.onUpdateVerify(42);
				}
				outputLogReturnFunction("verifyUpdate_main", 42);
				return;
			}

			// 現在のファームウェア情報を取得
			String[] firmInfo = {"temp"};
			// The listener cannot be null here, since the constructor rejects null, so any
			// non-zero native return is converted and reported.
			ret = nativeEpos2GetFirmwareInformation(mPrinterHandle, 60000, firmInfo);
			if(ret != 0 && listener != null){
				int status = FirmwareUpdate.convertEpos2exToEpos2CallbackCode(ret);
				if(listener != null){
					listener.onUpdateVerify(status);
				}
				outputLogReturnFunction("verifyUpdate_main", status);
				return;
			}
			String jsonStr = firmInfo[0];
			try {
				currentFirmwareInfo = new FirmwareInfo(jsonStr);
			} catch (Epos2Exception e) {
				if(listener != null){
					listener.onUpdateVerify(37);
				}
				outputLogReturnFunction("verifyUpdate_main", 37);
				return;
			}

            // Branches on the cached image type. EFX checks update areas, MOT validates and
            // compares versions, and any other type reports 42.
            int type = getFirmwareFileType(firmwareImage);

            if(type == FIRMWARE_FILE_EFX){
			    // rcxヘッダの解析
    			RcxHeaderAnalyzer rcxHeader = FirmwareUpdate.getRcxHeaderAnalyzer(firmwareImage);
    			if (rcxHeader == null) {
    				if(listener != null){
    					listener.onUpdateVerify(43);
    				}
    				outputLogReturnFunction("verifyUpdate_main", 43);
    				return;
    			}

    			boolean[] noSupportCheckUpdateAreas = {true};

    			// ファームウェア更新エリアのチェック
    			ret = TMUtilityFirmwareUpdater.checkFirmwareInfo(rcxHeader, currentFirmwareInfo.getJson(), targetFirmwareInfo.getVersion(), noSupportCheckUpdateAreas);
    			if (ret != 0) {
    			    if(listener != null){
    			        listener.onUpdateVerify(ret);
    			    }
    				outputLogReturnFunction("verifyUpdate_main", ret);
    				return;
    			}

    			// 更新エリアの取得
    			List<Pair<Integer, FirmwareUpdater.UpdateRequiredType>> verifyUpdateAreas = null;
    			verifyUpdateAreas = TMUtilityFirmwareUpdater.enumUpdateAreas(rcxHeader, currentFirmwareInfo.getJson());

    			if (verifyUpdateAreas.isEmpty()) {
    			    if(listener != null){
    			        listener.onUpdateVerify(43);
    			    }
    				outputLogReturnFunction("verifyUpdate_main", 43);
    				return;
    			}

    			boolean isRequiredRepeat = false;
    			boolean isRequired = false;
    			// One WITH_REPEAT area outranks plain REQUIRED areas: 45 is reported first,
    			// otherwise 42 if any area is REQUIRED, otherwise the code falls through to 0.
    			for (Pair<Integer, FirmwareUpdater.UpdateRequiredType> item : verifyUpdateAreas) {
    				if (item.second == FirmwareUpdater.UpdateRequiredType.UPDATE_REQUIRED_WITH_REPEAT) isRequiredRepeat = true;
    				else if (item.second == FirmwareUpdater.UpdateRequiredType.UPDATE_REQUIRED) isRequired = true;
    			}

    			if (isRequiredRepeat) {
    				if(listener != null){
    					listener.onUpdateVerify(45);
    				}
    				outputLogReturnFunction("verifyUpdate_main", 45);
    				return;
    			} else if (isRequired) {
    				if(listener != null){
    					listener.onUpdateVerify(42);
    				}
    				outputLogReturnFunction("verifyUpdate_main", 42);
    				return;
    			}
            }else if(type == FIRMWARE_FILE_MOT){
                // Validate updating file
                ret = FirmwareUpdate.validateFirmware(firmwareImage, currentFirmwareInfo, null);
                if (ret != 0) {
                    if(listener != null){
                        listener.onUpdateVerify(ret);
                    }
                    outputLogReturnFunction("verifyUpdate_main", ret);
                    return;
                }

                ret = getUpdateStatusMot(firmwareImage, currentFirmwareInfo.getVersion());
                if (ret != 0) {
                    if(listener != null){
                        listener.onUpdateVerify(42);
                    }
                    outputLogReturnFunction("verifyUpdate_main", 42);
                    return;
                }
            }else{
                if(listener != null){
                    listener.onUpdateVerify(42);
                }
                outputLogReturnFunction("verifyUpdate_main", 42);
                return;
            }

			if(listener != null){
				listener.onUpdateVerify(0);
			}
			outputLogReturnFunction("verifyUpdate_main", 0);
		}
	}

	/**
	 * URL counterpart of VerifyUpdateMain, limited to the EFX check. The cached image must come
	 * from an equal URL, and the area check gets an empty target version. user and password are
	 * only checked for null and are not kept.
	 */
	class VerifyUpdateWithUrlMain	extends Thread
	{
		FirmwareUpdateListener listener = null;
		FirmwareInfo currentFirmwareInfo = null;
		URL firmImageUrl = null;

		VerifyUpdateWithUrlMain(URL firmImageUrl, String user, String password, FirmwareUpdateListener listener) throws Epos2Exception
		{
			if(listener == null || firmImageUrl == null || user == null || password == null){
				throw(new Epos2Exception(1));
			}
			this.listener = listener;
			this.firmImageUrl = firmImageUrl;
		}

		@Override
		public void run()
		{
			outputLogCallFunction("verifyUpdate_main");
			int ret;

			if (currentImagesFirmwareUrl == null || firmwareImage == null) {
				if(listener != null){
					listener.onUpdateVerify(39);
				}
				outputLogReturnFunction("verifyUpdate_main", 39);
				return;
			}

			if (!firmImageUrl.equals(currentImagesFirmwareUrl)) {
				// 直近で更新用イメージをダウンロードしたイメージでない
				if(listener != null){
					listener.onUpdateVerify(42);
				}
				outputLogReturnFunction("verifyUpdate_main", 42);
				return;
			}

			// 現在のファームウェア情報を取得
			String[] firmInfo = {"temp"};
			ret = nativeEpos2GetFirmwareInformation(mPrinterHandle, 60000, firmInfo);
			if(ret != 0 && listener != null){
				int status = FirmwareUpdate.convertEpos2exToEpos2CallbackCode(ret);
				if(listener != null){
					listener.onUpdateVerify(status);
				}
				outputLogReturnFunction("verifyUpdate_main", status);
				return;
			}
			String jsonStr = firmInfo[0];
			try {
				currentFirmwareInfo = new FirmwareInfo(jsonStr);
			} catch (Epos2Exception e) {
				if(listener != null){
					listener.onUpdateVerify(37);
				}
				outputLogReturnFunction("verifyUpdate_main", 37);
				return;
			}

		    // rcxヘッダの解析
			RcxHeaderAnalyzer rcxHeader = FirmwareUpdate.getRcxHeaderAnalyzer(firmwareImage);
			if (rcxHeader == null) {
				if(listener != null){
					listener.onUpdateVerify(43);
				}
				outputLogReturnFunction("verifyUpdate_main", 43);
				return;
			}

			boolean[] noSupportCheckUpdateAreas = {true};

			// ファームウェア更新エリアのチェック
			ret = TMUtilityFirmwareUpdater.checkFirmwareInfo(rcxHeader, currentFirmwareInfo.getJson(), "", noSupportCheckUpdateAreas);
			if (ret != 0) {
			    if(listener != null){
			        listener.onUpdateVerify(ret);
			    }
				outputLogReturnFunction("verifyUpdate_main", ret);
				return;
			}

			// 更新エリアの取得
			List<Pair<Integer, FirmwareUpdater.UpdateRequiredType>> verifyUpdateAreas = null;
			verifyUpdateAreas = TMUtilityFirmwareUpdater.enumUpdateAreas(rcxHeader, currentFirmwareInfo.getJson());

			if (verifyUpdateAreas.isEmpty()) {
			    if(listener != null){
			        listener.onUpdateVerify(43);
			    }
				outputLogReturnFunction("verifyUpdate_main", 43);
				return;
			}

			boolean isRequiredRepeat = false;
			boolean isRequired = false;
			for (Pair<Integer, FirmwareUpdater.UpdateRequiredType> item : verifyUpdateAreas) {
				if (item.second == FirmwareUpdater.UpdateRequiredType.UPDATE_REQUIRED_WITH_REPEAT) isRequiredRepeat = true;
				else if (item.second == FirmwareUpdater.UpdateRequiredType.UPDATE_REQUIRED) isRequired = true;
			}

			if (isRequiredRepeat) {
				if(listener != null){
					listener.onUpdateVerify(45);
				}
				outputLogReturnFunction("verifyUpdate_main", 45);
				return;
			} else if (isRequired) {
				if(listener != null){
					listener.onUpdateVerify(42);
				}
				outputLogReturnFunction("verifyUpdate_main", 42);
				return;
			}
			if(listener != null){
				listener.onUpdateVerify(0);
			}
			outputLogReturnFunction("verifyUpdate_main", 0);
		}
	}

	/**
	 * Carrier thread for the settings and maintenance workers. It holds the printer, the listener
	 * as Object (each anonymous run casts it), the handle captured at call time, the timeout, and
	 * either a single type or copied type and value arrays. It has no run method of its own, so
	 * the anonymous subclasses supply the work.
	 */
	class InnerThread extends Thread
	{
		Printer mPrn;
		Object mListener;
		long mHandle;
		int mTimeout;
		int mType;
		int[] mTypes = null;
		int[] mValues = null;

		public InnerThread(Printer prn, Object l, long handle, int timeout, int type, int[] types, int[] values)
		{
			this.mPrn = prn;
			this.mListener = l;
			this.mHandle = handle;
			this.mTimeout = timeout;
			this.mType = type;

			// Copies the arrays so the worker owns them. If a copy throws, that field becomes null
			// and the setPrinterSetting worker returns without a callback.
			if (types != null) {
				mTypes = new int[types.length];
				try {
					System.arraycopy(types, 0, mTypes, 0, types.length);
				} catch (Exception e) {
					mTypes = null;
				}
			}

			if (values != null) {
				mValues = new int[values.length];
				try {
					System.arraycopy(values, 0, mValues, 0, values.length);
				} catch (Exception e) {
					mValues = null;
				}
			}
		}
	}
}
