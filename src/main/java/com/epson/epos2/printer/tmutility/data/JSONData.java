/*
 * Wraps one JSON object of settings stored under flat slash-path keys, and reads or writes string
 * values by key. Until setJSONObj is called, reads return null and writes return false.
 */
package com.epson.epos2.printer.tmutility.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プリンター設定のJSONオブジェクト（キーはスラッシュ区切りのパス）を扱います
 */
public class JSONData
{
	private JSONObject mJSONObj = null;

	public void setJSONObj(JSONObject obj)
	{
		mJSONObj = obj;
	}

	public JSONObject getJSONObj()
	{
		return mJSONObj;
	}

	/**
	 * キーの値を取得します
	 * @param key キー（"Setting/NwDevInfo/PasswordAuth" など）
	 * @return 値。キーがない場合はnull
	 */
	public String getJSONValue2(String key)
	{
		if (mJSONObj == null || key == null || !mJSONObj.has(key)) {
			return null;
		}
		// optString turns a non-string value into text, e.g. a stored 1 reads back as "1".
		return mJSONObj.optString(key);
	}

	/**
	 * キーに値を設定します
	 * @return 設定できた場合はtrue
	 */
	public boolean setJSONValue(String key, String value)
	{
		if (mJSONObj == null) {
			return false;
		}
		try {
			mJSONObj.put(key, value);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}
}
