/*
 * Fetches a firmware list and firmware files over HTTP from the base URL in the firmware.server
 * system property, below a path segment for the request model. getFileList runs on a new thread
 * and reports the non-empty lines of the response as versions. getFile runs on the caller's
 * thread, writes into the given stream and closes it. Both report failures as DOWNLOAD_FAILED, and
 * download calls the progress listener after each chunk it reads.
 */
package com.epson.epos2.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * システムプロパティ "firmware.server" のサーバーからファームウェアの一覧とファイルを取得します
 * 一覧: GET &lt;server&gt;/&lt;requestModel&gt;/（1行に1バージョン）、ファイル: GET &lt;server&gt;/&lt;requestModel&gt;/&lt;version&gt;
 */
class TMUtilityFirmwareDownloader extends FirmwareDownloader
{
	static final String SERVER_PROPERTY = "firmware.server";

	private String mModel;
	private String mRequestModel;

	/**
	 * @param version 取得するバージョン（ファイルはgetFileで指定します）
	 */
	TMUtilityFirmwareDownloader(String model, String requestModel, String version)
	{
		mModel = model;
		mRequestModel = requestModel;
	}

	/**
	 * 別スレッドでファームウェアの一覧を取得し、OnFileListGetまたはOnErrorで通知します
	 * @param target 接続先のプリンター
	 */
	void getFileList(String target)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				ByteArrayOutputStream list = new ByteArrayOutputStream();
				try {
					// An empty file name requests <server>/<requestModel>/, the list URL.
					download("", list);
				} catch (IOException e) {
					notifyError();
					return;
				}
				List<String> files = new ArrayList<String>();
				// Splits on newlines and drops empty lines, e.g. "1.10 X\n1.20 X\n" gives two
				// versions.
				for (String line : new String(list.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
					if (!line.isEmpty()) {
						files.add(line);
					}
				}
				if (mResultListener != null) {
					mResultListener.OnFileListGet(mModel, mRequestModel, files.toArray(new String[0]));
				}
			}
		}).start();
	}

	/**
	 * ファームウェアファイルをoutにコピーしてoutを閉じ、OnSuccessまたはOnErrorで通知します
	 */
	void getFile(String version, OutputStream out)
	{
		// try-with-resources closes out on success and failure alike, so the caller cannot write
		// to it afterwards.
		try (OutputStream o = out) {
			// Encoding makes the version safe in a URL: URLEncoder turns "1.20 X" into "1.20+X".
			download(URLEncoder.encode(version, "UTF-8"), o);
		} catch (IOException e) {
			notifyError();
			return;
		}
		if (mResultListener != null) {
			mResultListener.OnSuccess();
		}
	}

	/**
	 * GET &lt;server&gt;/&lt;requestModel&gt;/&lt;file&gt; の内容をoutに書き込み、進捗を通知します
	 * @throws IOException サーバーがない、または接続や応答が失敗した場合
	 */
	private void download(String file, OutputStream out) throws IOException
	{
		String server = System.getProperty(SERVER_PROPERTY);
		// A missing or empty property fails as an IOException, so callers see it as
		// DOWNLOAD_FAILED like any network error.
		if (server == null || server.isEmpty()) {
			throw new IOException(SERVER_PROPERTY + " is not set");
		}
		HttpURLConnection con = (HttpURLConnection)new URL(server + "/" + mRequestModel + "/" + file).openConnection();
		try {
			int code = con.getResponseCode();
			// Any status other than 200, e.g. 404, is a failure, and nothing is written to out.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			// getContentLength is -1 when the response gives no length, so progress then reports
			// max as -1.
			int max = con.getContentLength();
			int current = 0;
			try (InputStream in = con.getInputStream()) {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					current += len;
					if (mProgressListener != null) {
						mProgressListener.OnDownloadFirmwareProgress(current, max);
					}
				}
			}
		} finally {
			// Disconnect runs in finally, so the connection is released after both success and
			// error.
			con.disconnect();
		}
	}

	private void notifyError()
	{
		if (mResultListener != null) {
			mResultListener.OnError(Error.DOWNLOAD_FAILED);
		}
	}
}
