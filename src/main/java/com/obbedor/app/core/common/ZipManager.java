/*
 * Packs the plain files of one directory whose names contain a given text into a zip, and unpacks
 * a zip into a "file" subdirectory of a destination, flattening entry paths to bare file names.
 * Both methods copy through an 8 KB buffer, close their streams in finally blocks and overwrite
 * existing output files.
 */
package com.obbedor.app.core.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 本地库文件的压缩与解压。
 */
public class ZipManager {

	/**
	 * 把目录 dirPath 中文件名含 nameContains 的文件（不含子目录）打包为 zipFilePath，条目名为文件名。
	 */
	public static void createZipByFileNameContains(String dirPath, String nameContains, String zipFilePath) throws IOException {
		// listFiles gives null when the directory is missing, and an empty zip is then still
		// written.
		File[] files = new File(dirPath).listFiles();
		File zipFile = new File(zipFilePath);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			byte[] buf = new byte[8192];
			if (files != null) {
				for (File f : files) {
					// The zip being written is skipped in case it lies in the same directory and
					// matches the name filter.
					if (!f.isFile() || !f.getName().contains(nameContains) || f.equals(zipFile))
						continue;
					zos.putNextEntry(new ZipEntry(f.getName()));
					InputStream in = new FileInputStream(f);
					try {
						int n;
						while ((n = in.read(buf)) != -1)
							zos.write(buf, 0, n);
					} finally {
						in.close();
					}
					zos.closeEntry();
				}
			}
		} finally {
			zos.close();
		}
	}

	/**
	 * 解压 zipFilePath 到 destDir 下的 "file/" 子目录，每个条目按其文件名（去掉条目中的目录部分）保存，
	 * 如 a.zip 中的 a.db 解压为 destDir + "file/a.db"。
	 */
	public static void releaseZipToFile(String zipFilePath, String destDir) throws IOException {
		File outDir = new File(destDir, "file");
		if (!outDir.exists() && !outDir.mkdirs())
			throw new IOException("cannot create " + outDir);
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath));
		try {
			byte[] buf = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.isDirectory())
					continue;
				// Backslashes are changed to slashes so that getName keeps only the last path
				// part: "sub\a.db" becomes "a.db". Entries with the same file name overwrite each
				// other, and the last one wins.
				String name = new File(entry.getName().replace('\\', '/')).getName();
				if (name.length() == 0 || name.equals("..") || name.equals("."))
					continue;
				OutputStream out = new FileOutputStream(new File(outDir, name));
				try {
					int n;
					// read returns -1 at the end of the current entry, not at the end of the
					// archive.
					while ((n = zis.read(buf)) != -1)
						out.write(buf, 0, n);
				} finally {
					out.close();
				}
				zis.closeEntry();
			}
		} finally {
			zis.close();
		}
	}
}
