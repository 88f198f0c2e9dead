/*
 * Builds an upload service that holds only the bucket; the other arguments are ignored.
 */
package com.obbedor.app.core.oss;

import android.content.Context;

/**
 * 创建文件上传服务。
 */
public class OSSUtil {

	/**
	 * 文件经应用自己的服务器（APPConstants.WEB_ROOT）上传，不另取上传授权，
	 * 所以 stsServer、context、endpoint 不参与上传；bucket 随每个文件上送。
	 */
	public OssService initOSS(String stsServer, Context context, String endpoint, String bucket) {
		return new OssService(bucket);
	}
}
