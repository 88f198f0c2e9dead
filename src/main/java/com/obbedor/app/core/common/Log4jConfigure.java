package com.obbedor.app.core.common;

/**
 * 日志文件配置。
 */
public class Log4jConfigure {

	/**
	 * 日志文件目录（以 / 结尾）：应用 files 目录下的 log/。LogUtil 在开启写日志时向其中写入按日期命名的 .log 文件。
	 */
	public static final String Default_Log_Dir = (APPConstants.appContext != null
			? APPConstants.appContext.getFilesDir().getAbsolutePath()
			: "/data/data/" + com.obbedor.wise.BuildConfig.APPLICATION_ID + "/files") + "/log/";
}
