/*
 * Static helpers for a downloaded firmware package. extract reads the first ZIP entry as the
 * image. getRcxHeaderAnalyzer accepts an image only if its header ends with a blank line and has
 * an E:2 entry. validateFirmware compares the header's E:6.240.1 value with the printer model or,
 * when there is no firmware info, with the boot id. Each failure maps to code 43.
 */
package com.epson.epos2.printer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ファームウェアイメージの展開と確認を行います
 */
class FirmwareUpdate
{
	/**
	 * イメージがプリンターに合わない、または読めない場合のコード
	 */
	static final int ERR_FIRMWARE_IMAGE = 43;

	private FirmwareUpdate()
	{
	}

	/**
	 * ダウンロードしたZIPの最初のエントリ（ファームウェアイメージ）を返します
	 * @throws firmwareUpdateException イメージがない場合（43）
	 */
	static byte[] extract(String dir, String file) throws firmwareUpdateException
	{
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(dir + file))) {
			ZipEntry entry = zip.getNextEntry();
			// An archive with no entry, such as an empty file, fails with 43; read errors map to
			// the same code.
			if (entry == null) {
				throw new firmwareUpdateException(ERR_FIRMWARE_IMAGE);
			}
			return zip.readAllBytes();
		} catch (IOException e) {
			throw new firmwareUpdateException(ERR_FIRMWARE_IMAGE);
		}
	}

	/**
	 * @return ヘッダの解析結果。ヘッダがない（空行がない、E:2がない）場合はnull
	 */
	static RcxHeaderAnalyzer getRcxHeaderAnalyzer(byte[] image)
	{
		if (image == null) {
			return null;
		}
		RcxHeaderAnalyzer header = new RcxHeaderAnalyzer(image);
		if (!header.isComplete() || header.get("E", "2") == null) {
			return null;
		}
		return header;
	}

	/**
	 * イメージのモデルがプリンターのモデル（情報がない場合はブートID）と一致するか確認します
	 * @return 一致すれば0、それ以外は43
	 */
	static int validateFirmware(byte[] image, FirmwareInfo info, String bootId)
	{
		RcxHeaderAnalyzer header = getRcxHeaderAnalyzer(image);
		String model = (info != null) ? info.getModel() : bootId;
		// A null image, a missing header or a null model all fail, e.g. model "A" against header
		// value "B" returns 43.
		if (header == null || model == null || !model.equals(header.get("E", "6.240.1"))) {
			return ERR_FIRMWARE_IMAGE;
		}
		return 0;
	}

	static int convertEpos2exToEpos2CallbackCode(int status)
	{
		// Collapses any nonzero status to 255.
		return (status == 0) ? 0 : 255;
	}
}
