/*
 * Holds process-wide settings as static fields. init fills the server root, storage values,
 * database version and local IP from its arguments. BaseBusiness reads WEB_ROOT as the prefix of
 * every action name and sends ip with each request. The class also keeps page sizes, preference
 * names and keys, and two runtime flags.
 */
package com.obbedor.app.core.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 应用常量：服务器地址、分页大小、SharedPreferences 名称与运行标志。
 * init 在 Application.onCreate 中最先调用。
 */
public class APPConstants {

	/** 服务器根地址，形如 http://127.0.0.1:8765/ */
	public static String WEB_ROOT = "";
	/** 文件存储命名空间 */
	public static String bucket = "";
	/** 文件存储服务地址 */
	public static String endpoint = "";
	/** 本地数据库版本 */
	public static String DATA_BASE_VER = "";
	/** 本机 IP（随请求上送） */
	public static String ip = "";
	/** 本机 IP 所在地（随请求上送） */
	public static String ipAddress = "";

	/** 分页大小 */
	public static final int PageMinSize = 20;
	public static final int PageMiddleSize = 30;
	public static final int PageBigSize = 50;

	/** 商品数超过此值时不一次加载全部商品 */
	public static final int maxProductCount = 2000;
	/** 离线数据超过此行数时以压缩库文件上传 */
	public static final int Date_Up_Sql_Max_Line = 500;

	/** SharedPreferences 名称 */
	public static final String SharedPreferences_URL = "joyin_wise_seller";
	public static final String SP_USERLOGIN_URL = "joyin_wise_userlogin";

	/** SharedPreferences 键（前面拼用户 id） */
	public static final String IsOnlinePatternKey = "_IsOnlinePattern";
	public static final String New_Function_Key = "_NewFunctionShowed";
	public static final String IsReadReceivePayMenu = "IsReadReceivePayMenu";
	public static final String IsReadReceivePayBottom = "IsReadReceivePayBottom";

	/** 兼容模式脚本（assets 中的文件名） */
	public static final String LuaFileName = "offline.lua";

	/** 正在上传离线数据 */
	public static boolean isUpLoadingOffLineData = false;
	/** 实时同步数据开关 */
	public static boolean isRealTimeSycData = false;

	/** 应用上下文，init 时保存 */
	static Context appContext;

	/**
	 * 加载常量配置。
	 */
	public static void init(Context context, String bucket, String endpoint, String server_protocol,
			String http_server_ip, String http_server_port, String dbVer) {
		// Only the application context is kept, so this static field holds no screen. A null
		// context leaves appContext null, and the IP lookup then skips WLAN.
		appContext = context == null ? null : context.getApplicationContext();
		APPConstants.bucket = bucket;
		APPConstants.endpoint = endpoint;
		APPConstants.DATA_BASE_VER = dbVer;
		APPConstants.WEB_ROOT = server_protocol + "://" + http_server_ip + ":" + http_server_port + "/";
		// The IP is computed once here; later network changes do not update ip.
		APPConstants.ip = localIp(appContext);
		APPConstants.ipAddress = "";
	}

	/** 本机 IPv4 地址，取 WLAN 地址，取不到时取第一个非回环地址。 */
	private static String localIp(Context context) {
		try {
			if (context != null) {
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wm != null) {
					WifiInfo info = wm.getConnectionInfo();
					int a = info == null ? 0 : info.getIpAddress();
					if (a != 0)
						return (a & 0xff) + "." + (a >> 8 & 0xff) + "." + (a >> 16 & 0xff) + "." + (a >> 24 & 0xff);
				}
			}
		} catch (Exception e) {
			// 无权限或无 WLAN，继续尝试网卡列表
		}
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					// The first non-loopback IPv4 address found wins, in the order the system
					// lists interfaces; IPv6 addresses are skipped.
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
						return addr.getHostAddress();
				}
			}
		} catch (Exception e) {
			// 取不到时为空
		}
		// With no usable address, every request sends LoginClientIP as an empty string.
		return "";
	}
}
