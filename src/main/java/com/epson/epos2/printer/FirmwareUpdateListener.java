/*
 * Receives firmware info, a list result with its code, progress as a task and a fraction, an
 * update result with a wait time, and a verify code.
 */
package com.epson.epos2.printer;

/**
 * ファームウェアの情報取得・一覧・更新・確認の結果を受け取るリスナです
 */
public interface FirmwareUpdateListener
{
	void onReceiveFirmwareInformation(FirmwareInfo firmwareInfo);

	void onDownloadFirmwareList(int code, FirmwareInfo[] firmwareList);

	void onFirmwareUpdateProgress(String task, float progress);

	void onUpdateFirmware(int code, int maxWaitTime);

	void onUpdateVerify(int code);
}
