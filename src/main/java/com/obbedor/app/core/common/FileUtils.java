/*
 * Resolves a picker Uri to a file-system path. File Uris give their path, document Uris are
 * decoded by provider, and other content Uris are queried directly; content lookups go through
 * getDataColumn, which reads the DATA column.
 */
package com.obbedor.app.core.common;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 从选择文件返回的 Uri 取本地文件路径。
 */
public class FileUtils {

	/**
	 * file:// Uri 取其路径；content:// Uri（含文档 Uri）从 MediaStore 或下载目录取数据列；取不到时为 null。
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				// Document ids look like "volume:relative/path"; only the primary volume is
				// mapped, and other volumes end in null.
				String[] split = docId.split(":");
				if (split.length > 1 && "primary".equalsIgnoreCase(split[0]))
					return Environment.getExternalStorageDirectory() + "/" + split[1];
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				try {
					// The downloads id must be a number; any other id raises a
					// NumberFormatException and gives null.
					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return getDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			} else if ("com.android.providers.media.documents".equals(authority)) {
				String[] split = docId.split(":");
				Uri contentUri = null;
				if ("image".equals(split[0]))
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				else if ("video".equals(split[0]))
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				else if ("audio".equals(split[0]))
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				// split[1] is the row id for the _id query; an unknown media type or an id without
				// ":" gives null.
				if (contentUri == null || split.length < 2)
					return null;
				return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
			}
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme()))
			return getDataColumn(context, uri, null, null);
		return null;
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			// The projection holds only the DATA column, and only the first row is read.
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
		} catch (Exception e) {
			// Any failure, such as a missing column, is logged and yields null; the cursor is
			// still closed.
			LogUtil.w("FileUtils", "getDataColumn: " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
}
