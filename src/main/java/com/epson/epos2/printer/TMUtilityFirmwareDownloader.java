package com.epson.epos2.printer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
	private String mVersion;

	TMUtilityFirmwareDownloader(String model, String requestModel, String version)
	{
		mModel = model;
		mRequestModel = requestModel;
		mVersion = version;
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
				List<String> files = new ArrayList<String>();
				try {
					HttpURLConnection con = open("");
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
						String line;
						while ((line = reader.readLine()) != null) {
							if (!line.isEmpty()) {
								files.add(line);
							}
						}
					} finally {
						con.disconnect();
					}
				} catch (IOException e) {
					notifyError();
					return;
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
		try (OutputStream o = out) {
			HttpURLConnection con = open(URLEncoder.encode(version, "UTF-8"));
			try (InputStream in = con.getInputStream()) {
				int max = con.getContentLength();
				int current = 0;
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					o.write(buf, 0, len);
					current += len;
					if (mProgressListener != null) {
						mProgressListener.OnDownloadFirmwareProgress(current, max);
					}
				}
			} finally {
				con.disconnect();
			}
		} catch (IOException e) {
			notifyError();
			return;
		}
		if (mResultListener != null) {
			mResultListener.OnSuccess();
		}
	}

	/**
	 * @return 応答が200の接続
	 * @throws IOException サーバーがない、または接続や応答が失敗した場合
	 */
	private HttpURLConnection open(String file) throws IOException
	{
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.isEmpty()) {
			throw new IOException(SERVER_PROPERTY + " is not set");
		}
		HttpURLConnection con = (HttpURLConnection)new URL(server + "/" + mRequestModel + "/" + file).openConnection();
		int code = con.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			con.disconnect();
			throw new IOException("HTTP " + code);
		}
		return con;
	}

	private void notifyError()
	{
		if (mResultListener != null) {
			mResultListener.OnError(Error.DOWNLOAD_FAILED);
		}
	}
}
