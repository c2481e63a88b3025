/*
 * Receives the printer object and the result code of a password check.
 */
package com.epson.epos2.printer;

/**
 * パスワード確認の結果を受け取るリスナです
 */
public interface VerifyPasswordListener
{
	void onVerifyPassword(Printer printerObj, int code);
}
