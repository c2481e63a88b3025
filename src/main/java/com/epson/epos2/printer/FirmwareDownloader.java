/*
 * Base for firmware downloaders: holds the result and progress listeners that subclasses call
 * back, each null until set. The result listener receives a file list, a history text, an error
 * from the Error enum, or success; the progress listener receives a current and a maximum count.
 */
package com.epson.epos2.printer;

/**
 * ファームウェアサーバーからファームウェアの一覧とファイルを取得するクラスの基底クラスです
 */
abstract class FirmwareDownloader
{
	enum Error
	{
		DOWNLOAD_FAILED
	}

	interface OnResultListener
	{
		void OnFileListGet(String model, String requestModel, String[] files);

		void OnHistoryGet(String history);

		void OnError(Error error);

		void OnSuccess();
	}

	interface OnProgressListener
	{
		void OnDownloadFirmwareProgress(int current, int max);
	}

	protected OnResultListener mResultListener = null;
	protected OnProgressListener mProgressListener = null;

	void setOnResultListener(OnResultListener listener)
	{
		mResultListener = listener;
	}

	void setOnProgressListener(OnProgressListener listener)
	{
		mProgressListener = listener;
	}
}
