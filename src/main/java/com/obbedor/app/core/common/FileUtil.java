/*
 * File helpers for the product photo cache and for local files. getProductPhotoCachePath picks the
 * cache directory and saveBitmap writes JPEGs into it; the other methods delete, copy or list
 * files. Failures show up as "", false, an empty list or a thrown IOException, and opened streams
 * are closed through close, which ignores errors on closing.
 */
package com.obbedor.app.core.common;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * 文件工具：图片缓存目录、保存图片、复制/删除文件、列目录。
 */
public class FileUtil {

	/** 商品图片缓存目录（以 / 结尾），与 BaseActivity.getProductPhotoCachePath 相同：外部缓存目录（没有时用内部缓存目录）下的 productPhoto/ */
	public static String getProductPhotoCachePath() {
		Context ctx = APPConstants.appContext;
		File base = null;
		if (ctx != null) {
			base = ctx.getExternalCacheDir();
			if (base == null)
				base = ctx.getCacheDir();
		}
		// Without an application context, this falls back to the package's fixed data cache path.
		if (base == null)
			base = new File("/data/data/" + AndroidUtil.getPakeageName() + "/cache");
		return base.getAbsolutePath() + "/productPhoto/";
	}

	/**
	 * 把图片以 JPEG（质量 70）保存到图片缓存目录，文件名随机，返回文件完整路径；失败时返回 ""。
	 */
	public static String saveBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return "";
		File dir = new File(getProductPhotoCachePath());
		if (!dir.exists() && !dir.mkdirs())
			return "";
		// A random UUID name keeps saves from overwriting each other.
		File file = new File(dir, UUID.randomUUID().toString() + ".jpg");
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
			out.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			LogUtil.e("FileUtil", "saveBitmap: " + e);
			return "";
		} finally {
			close(out);
		}
	}

	/** 删除文件或目录（含子项） */
	public static boolean delete(String path) {
		return path != null && delete(new File(path));
	}

	private static boolean delete(File file) {
		if (!file.exists())
			return false;
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				// Children are deleted first because a directory must be empty before it can be
				// deleted; their results are ignored, so if one remains, the parent delete returns
				// false.
				for (File c : children)
					delete(c);
			}
		}
		return file.delete();
	}

	/** 复制文件，覆盖目标文件 */
	public static void copyFile(File src, File dest) throws IOException {
		// Missing parent directories are created so that a copy into a new folder works.
		File parent = dest.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			out.flush();
		} finally {
			close(in);
			close(out);
		}
	}

	/** 目录下扩展名为 ext 的文件名（不含子目录），按名称排序；目录不存在时为空列表 */
	public static List<String> GetFileNames(String dirPath, String ext) {
		List<String> names = new ArrayList<String>();
		File[] files = new File(dirPath).listFiles();
		if (files == null)
			return names;
		// ext must not be null; matching ignores case, so "JPG" and "jpg" both match ".jpg".
		String suffix = "." + ext.toLowerCase();
		for (File f : files) {
			if (f.isFile() && f.getName().toLowerCase().endsWith(suffix))
				names.add(f.getName());
		}
		Collections.sort(names);
		return names;
	}

	/** 日志目录下的日志文件名（含滚动产生的 .log.1 等），最新的在前 */
	public static List<String> GetFileNamesForLog(String dirPath, String ext) {
		List<String> names = new ArrayList<String>();
		File[] files = new File(dirPath).listFiles();
		if (files == null)
			return names;
		// Files are sorted newest-first by modification time before filtering, so that order
		// carries into the list.
		Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		String mark = "." + ext.toLowerCase();
		for (File f : files) {
			// contains is used rather than endsWith, so rolled files such as "app.log.1" match ext
			// "log".
			if (f.isFile() && f.getName().toLowerCase().contains(mark))
				names.add(f.getName());
		}
		return names;
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
