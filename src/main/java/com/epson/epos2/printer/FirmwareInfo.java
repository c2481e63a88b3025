/*
 * Holds a model and a version. They are either parsed from the printer's firmware JSON, whose
 * whole object is kept for later unit lookups, or given directly for one entry of a downloaded
 * list together with its request model. makePrinterUnits turns the Units array of such JSON into a
 * list of plain maps, one per unit.
 */
package com.epson.epos2.printer;

import com.epson.epos2.Epos2Exception;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * ファームウェアの情報です（プリンターのファームウェア情報、またはファームウェア一覧の1件）
 */
public class FirmwareInfo
{
	private static final String JSON_KEY_MODEL = "Model";
	private static final String JSON_KEY_VERSION = "Version";
	private static final String JSON_KEY_UNITS = "Units";

	private String mModel;
	private String mVersion;
	/**
	 * Stays empty rather than null for infos built from printer JSON.
	 */
	private String mRequestModel = "";
	private JSONObject mJson = null;

	/**
	 * プリンターのファームウェア情報 {"Model":…,"Version":…,"Units":[…]} を読み込みます
	 * @throws Epos2Exception JSONが読めない場合
	 */
	public FirmwareInfo(String json) throws Epos2Exception
	{
		// Model and Version are both required, so a missing key or unparsable text becomes
		// Epos2Exception status 255; Units is optional here.
		try {
			mJson = new JSONObject(json);
			mModel = mJson.getString(JSON_KEY_MODEL);
			mVersion = mJson.getString(JSON_KEY_VERSION);
		} catch (Exception e) {
			throw new Epos2Exception(255);
		}
	}

	/**
	 * ファームウェア一覧の1件です
	 * @param file ファームウェアファイル名（バージョン）
	 */
	public FirmwareInfo(String model, String file, String requestModel)
	{
		// This form leaves mJson null, so makePrinterUnits(getJson()) returns null for list
		// entries.
		mModel = model;
		mVersion = file;
		mRequestModel = requestModel;
	}

	public String getModel()
	{
		return mModel;
	}

	public String getVersion()
	{
		return mVersion;
	}

	public String getRequestModel()
	{
		return mRequestModel;
	}

	public JSONObject getJson()
	{
		return mJson;
	}

	/**
	 * プリンターのユニットごとの情報を返します
	 * @return ユニットごとのMap。Unitsがない場合はnull
	 */
	public static ArrayList<Map> makePrinterUnits(JSONObject json)
	{
		JSONArray units = (json == null) ? null : json.optJSONArray(JSON_KEY_UNITS);
		if (units == null) {
			return null;
		}
		ArrayList<Map> printerUnits = new ArrayList<Map>();
		for (int i = 0; i < units.length(); i++) {
			// Array elements that are not objects are skipped rather than failing, e.g.
			// [1,{"Id":2}] yields one map.
			JSONObject unit = units.optJSONObject(i);
			if (unit == null) {
				continue;
			}
			Map<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = unit.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, unit.opt(key));
			}
			printerUnits.add(map);
		}
		return printerUnits;
	}
}
