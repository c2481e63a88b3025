/*
 * Compares a parsed image header with the printer's firmware JSON. checkFirmwareInfo accepts the
 * image when the header's model key equals the JSON Model and, if a target version is given, when
 * the header version equals that target. enumUpdateAreas pairs each printer unit id that the
 * header's A section lists with whether its version differs.
 */
package com.epson.epos2.printer;

import android.util.Pair;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ファームウェアイメージとプリンターのファームウェア情報を照合します
 */
class TMUtilityFirmwareUpdater
{
	private TMUtilityFirmwareUpdater()
	{
	}

	/**
	 * イメージのモデルがプリンターのモデルと一致し、targetVersionが空でなければイメージのバージョンがそれと一致するか確認します
	 * @param noSupport [0]にプリンターがユニットの一覧を持たないかどうかを設定します
	 * @return 一致すれば0、それ以外は43
	 */
	static int checkFirmwareInfo(RcxHeaderAnalyzer header, JSONObject json, String targetVersion, boolean[] noSupport)
	{
		// Set before any check, so the caller sees it even when the result is 43.
		noSupport[0] = FirmwareInfo.makePrinterUnits(json) == null;

		String model = (json == null) ? null : json.optString("Model", null);
		if (model == null || !model.equals(header.get("E", "6.240.1"))) {
			return FirmwareUpdate.ERR_FIRMWARE_IMAGE;
		}
		// A null or empty target skips the version check; e.g. target "1.20 X" against header
		// version "1.10 X" returns 43.
		if (targetVersion != null && !targetVersion.equals("") && !targetVersion.equals(header.getVersion())) {
			return FirmwareUpdate.ERR_FIRMWARE_IMAGE;
		}
		return 0;
	}

	/**
	 * イメージが持つプリンターのユニットごとに、更新が必要かどうかを返します
	 */
	static List<Pair<Integer, FirmwareUpdater.UpdateRequiredType>> enumUpdateAreas(RcxHeaderAnalyzer header, JSONObject json)
	{
		List<Pair<Integer, FirmwareUpdater.UpdateRequiredType>> areas = new ArrayList<Pair<Integer, FirmwareUpdater.UpdateRequiredType>>();
		ArrayList<Map> units = FirmwareInfo.makePrinterUnits(json);
		if (units == null) {
			return areas;
		}
		for (Map unit : units) {
			Object id = unit.get("Id");
			String imageVersion = header.get("A", String.valueOf(id));
			// Units whose Id is not an Integer, or that the header lacks, are left out, so a
			// printer unit 3 with no A:3 line produces no pair.
			if (!(id instanceof Integer) || imageVersion == null) {
				continue;
			}
			// Versions compare as strings: unit Version "1.10" against A:1=1.10 is
			// UPDATE_NOT_REQUIRED, and any other value is UPDATE_REQUIRED.
			FirmwareUpdater.UpdateRequiredType type = imageVersion.equals(String.valueOf(unit.get("Version")))
					? FirmwareUpdater.UpdateRequiredType.UPDATE_NOT_REQUIRED
					: FirmwareUpdater.UpdateRequiredType.UPDATE_REQUIRED;
			areas.add(new Pair<Integer, FirmwareUpdater.UpdateRequiredType>((Integer)id, type));
		}
		return areas;
	}
}
