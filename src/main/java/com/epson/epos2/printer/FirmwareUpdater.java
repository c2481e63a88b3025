/*
 * Builds the byte image to write to the printer from a downloaded firmware file. An EFX image is
 * passed through whole when its header lists at least one of the printer's unit ids. For a MOT
 * image the header is copied as is, each S-record line of the body is checked, and only the data
 * of S1, S2 and S3 records is appended. Results come back through one-element arrays: errorCode[0]
 * is 0 or 43, and errorLine[0] gives the first bad line.
 */
package com.epson.epos2.printer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

/**
 * プリンターへ書き込むイメージを作成します
 */
class FirmwareUpdater
{
	enum UpdateRequiredType
	{
		UPDATE_NOT_REQUIRED,
		UPDATE_REQUIRED,
		UPDATE_REQUIRED_WITH_REPEAT
	}

	private FirmwareUpdater()
	{
	}

	/**
	 * EFXイメージがプリンターのユニットを1つでも持てば、イメージそのものを返します
	 * @param errorCode [0]に0、ユニットを持たない場合は43を設定します
	 */
	static ByteArrayOutputStream createWriteImage(byte[] efx, RcxHeaderAnalyzer header, ArrayList<Map> units, int[] errorLine, int[] errorCode)
	{
		for (Map unit : units) {
			// Unit ids are matched against the header's A section as strings, e.g. unit {"Id":1}
			// matches a line A:1=...; a unit without an Id looks up "null".
			if (header.get("A", String.valueOf(unit.get("Id"))) != null) {
				ByteArrayOutputStream image = new ByteArrayOutputStream();
				image.write(efx, 0, efx.length);
				errorCode[0] = 0;
				return image;
			}
		}
		errorCode[0] = FirmwareUpdate.ERR_FIRMWARE_IMAGE;
		return null;
	}

	/**
	 * MOTイメージのSレコードを1件ずつ確認し、ヘッダとS1/S2/S3レコードのデータを返します
	 * @param errorLine [0]に最初の不正なレコードの行番号を設定します
	 * @param errorCode [0]に0、不正なレコードがある場合は43を設定します
	 */
	static ByteArrayOutputStream createWriteImage_MOT(byte[] mot, int[] errorLine, int[] errorCode)
	{
		// Set to 43 up front so every early return reports failure; it becomes 0 only after every
		// record passes.
		errorCode[0] = FirmwareUpdate.ERR_FIRMWARE_IMAGE;
		RcxHeaderAnalyzer header = FirmwareUpdate.getRcxHeaderAnalyzer(mot);
		if (header == null) {
			return null;
		}

		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// The header bytes, including its blank line, are copied unchanged ahead of the record
		// data.
		image.write(mot, 0, header.getHeaderLength());

		String body = new String(mot, header.getHeaderLength(), mot.length - header.getHeaderLength(), StandardCharsets.US_ASCII);
		// Limit -1 keeps trailing empty strings; they and blank or CR-only lines are then skipped
		// by the trim check.
		String[] lines = body.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			String record = lines[i].trim();
			if (record.isEmpty()) {
				continue;
			}
			byte[] data = parseRecord(record);
			if (data == null) {
				// Lines count from 1 over the whole file: the header lines, including the blank
				// one, plus the body index, e.g. a 7-line header with a bad body line at index 2
				// gives 10.
				errorLine[0] = header.getLineCount() + i + 1;
				return null;
			}
			image.write(data, 0, data.length);
		}
		errorCode[0] = 0;
		return image;
	}

	/**
	 * @return S1/S2/S3レコードのデータ（その他の正しいレコードは空）。不正なレコードの場合はnull
	 */
	private static byte[] parseRecord(String record)
	{
		// A record needs the S, a type digit and at least one hex pair, and an even length so that
		// the hex after the first two characters pairs up.
		if (record.length() < 4 || record.charAt(0) != 'S' || (record.length() % 2) != 0) {
			return null;
		}
		int type = record.charAt(1) - '0';
		// Address byte count for each record type S0 to S9; -1 rejects type 4.
		int[] addressLengths = {2, 2, 3, 4, -1, 2, 3, 4, 3, 2};
		if (type < 0 || type > 9 || addressLengths[type] < 0) {
			return null;
		}

		byte[] bytes = new byte[(record.length() - 2) / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Character.digit(record.charAt(2 + i * 2), 16);
			int lo = Character.digit(record.charAt(3 + i * 2), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			bytes[i] = (byte)((hi << 4) | lo);
		}

		int count = bytes[0] & 0xff;
		// The count byte must equal the number of bytes after it and cover at least the address
		// and the checksum. For example, S1050000AABB95 gives six bytes, count 5 = 6 - 1 and a
		// 2-byte address, so the data is AA BB.
		if (count != bytes.length - 1 || count < addressLengths[type] + 1) {
			return null;
		}
		int sum = 0;
		for (int i = 0; i < bytes.length - 1; i++) {
			sum += bytes[i] & 0xff;
		}
		// The checksum is the ones' complement of the low byte of the sum; in the example
		// 0x05+0xAA+0xBB = 0x16A, low byte 0x6A, complement 0x95.
		if (((~sum) & 0xff) != (bytes[bytes.length - 1] & 0xff)) {
			return null;
		}

		// Valid records of types S0 and S5 to S9 pass the checks but contribute no bytes.
		if (type < 1 || type > 3) {
			return new byte[0];
		}
		int dataStart = 1 + addressLengths[type];
		byte[] data = new byte[bytes.length - 1 - dataStart];
		System.arraycopy(bytes, dataStart, data, 0, data.length);
		return data;
	}
}
