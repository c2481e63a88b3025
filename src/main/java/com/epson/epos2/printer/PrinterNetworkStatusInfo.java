/*
 * Read-only holder for network status: connection and Wi-Fi signal codes, the access point MAC
 * address and the SSID. Only getters exist, so an instance never filled from native code reports 0
 * and null.
 */
package com.epson.epos2.printer;

/**
 * プリンターのネットワーク状態です（値はネイティブ側が設定します）
 */
public class PrinterNetworkStatusInfo
{
	private int connection;
	private int wifiSignalStatus;
	private String connectApMacAddress;
	private String ssid;

	public int getConnection()
	{
		return connection;
	}

	public int getWifiSignalStatus()
	{
		return wifiSignalStatus;
	}

	public String getConnectApMacAddress()
	{
		return connectApMacAddress;
	}

	public String getSsid()
	{
		return ssid;
	}
}
