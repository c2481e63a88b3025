/*
 * Two static helpers for printer settings. One hashes a password to lowercase hex SHA-256. The
 * other encrypts a value with AES-256-CBC under a key and IV derived by PBKDF2-HMAC-SHA256 from a
 * fixed passphrase and a random 8-byte salt. Both return null on null input or on any exception.
 */
package com.epson.epos2.printer.tmutility.printerSettings.intelligent;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * パスワードのハッシュ化と設定値の暗号化を行います
 */
public class TMiUtil
{
	private static final String PASSPHRASE = "printer-settings-passphrase";
	private static final byte[] SALT_HEADER = "Salted__".getBytes(StandardCharsets.US_ASCII);
	private static final int SALT_LENGTH = 8;
	private static final int PBKDF2_ITERATIONS = 10000;
	private static final int KEY_LENGTH = 32;
	private static final int IV_LENGTH = 16;

	private TMiUtil()
	{
	}

	/**
	 * パスワードのSHA-256ハッシュ値（小文字の16進数）を返します
	 * @return ハッシュ値。失敗した場合はnull
	 */
	public static String convertEncryptedHashValue(String password)
	{
		if (password == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Each byte is masked to 0..255 and padded to two digits, so the result is always
				// 64 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 値をOpenSSLのsalted形式（AES-256-CBC、PBKDF2-HMAC-SHA256）で暗号化し、Base64で返します
	 * @return 暗号化した値。失敗した場合はnull
	 */
	public static String encodeData(String value)
	{
		if (value == null) {
			return null;
		}
		try {
			byte[] salt = new byte[SALT_LENGTH];
			// A fresh random salt on each call makes two encryptions of the same value differ.
			new SecureRandom().nextBytes(salt);

			// One derivation of 48 bytes, (32 + 16) * 8 = 384 bits, supplies both the key and the
			// IV.
			PBEKeySpec spec = new PBEKeySpec(PASSPHRASE.toCharArray(), salt, PBKDF2_ITERATIONS, (KEY_LENGTH + IV_LENGTH) * 8);
			byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Bytes 0 to 31 become the AES key and bytes 32 to 47 the IV.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(keyAndIv, 0, KEY_LENGTH), "AES"),
					new IvParameterSpec(Arrays.copyOfRange(keyAndIv, KEY_LENGTH, KEY_LENGTH + IV_LENGTH)));

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The output is the 8-byte "Salted__" marker, the 8 salt bytes, then the ciphertext,
			// so a decoder reads the salt from bytes 8 to 15 before it derives the same key and
			// IV.
			out.write(SALT_HEADER);
			out.write(salt);
			out.write(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
			// NO_WRAP keeps the Base64 text on one line with no newlines.
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}
}
