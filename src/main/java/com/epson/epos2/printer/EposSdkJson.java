/*
 * Converts between a flat JSON object whose keys are slash-separated paths and the equivalent
 * nested object. jsonToSdkJson splits each key and walks or creates the intermediate objects;
 * jsonToSdkJsonDeprecated walks a nested object recursively and joins the keys back with slashes.
 * Both return an empty string on any parse or put failure.
 */
package com.epson.epos2.printer;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * プリンター側の設定JSON（キーはスラッシュ区切りのパス）とアプリ側の設定JSON（パスごとに入れ子）を変換します
 */
class EposSdkJson
{
	private static final String PATH_SEPARATOR = "/";

	private EposSdkJson()
	{
	}

	/**
	 * {"Setting/NwDevInfo/PasswordAuth":"Enable"} を {"Setting":{"NwDevInfo":{"PasswordAuth":"Enable"}}} に変換します
	 * @return 変換したJSON文字列。JSONオブジェクトでない場合は""
	 */
	static String jsonToSdkJson(String json)
	{
		try {
			JSONObject flat = new JSONObject(json);
			JSONObject nested = new JSONObject();
			Iterator<String> keys = flat.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String[] path = key.split(PATH_SEPARATOR);
				JSONObject node = nested;
				// Every segment but the last becomes an object; if a segment already holds a
				// non-object value, optJSONObject returns null and a new object replaces that
				// value.
				for (int i = 0; i < path.length - 1; i++) {
					JSONObject child = node.optJSONObject(path[i]);
					if (child == null) {
						child = new JSONObject();
						node.put(path[i], child);
					}
					node = child;
				}
				// The last segment holds the value, so a key without a slash, e.g. "A":1, is put
				// directly on the root.
				node.put(path[path.length - 1], flat.get(key));
			}
			return nested.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * jsonToSdkJson の逆変換です
	 * @return 変換したJSON文字列。JSONオブジェクトでない場合は""
	 */
	static String jsonToSdkJsonDeprecated(String json)
	{
		try {
			JSONObject flat = new JSONObject();
			flatten(new JSONObject(json), "", flat);
			return flat.toString();
		} catch (Exception e) {
			return "";
		}
	}

	private static void flatten(JSONObject node, String prefix, JSONObject flat) throws Exception
	{
		Iterator<String> keys = node.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = node.get(key);
			if (value instanceof JSONObject) {
				// Each nesting level appends its key and a slash, so {"S":{"N":{"P":"E"}}} yields
				// the flat key "S/N/P"; an empty nested object contributes no key.
				flatten((JSONObject)value, prefix + key + PATH_SEPARATOR, flat);
			}
			else {
				flat.put(prefix + key, value);
			}
		}
	}
}
