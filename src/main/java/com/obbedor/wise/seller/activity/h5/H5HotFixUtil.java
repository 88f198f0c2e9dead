package com.obbedor.wise.seller.activity.h5;

import com.obbedor.wise.seller.JoyinWiseApplication;

import java.io.File;

/**
 * Where the H5 app lives. Its bundle is "hot-fixed": the hot-fix download unpacks it into the
 * app's files directory (h5/), so the page can change without a new app version.
 */
public class H5HotFixUtil {

	/** Folder of the H5 bundle inside the app's files directory. */
	private static final String H5_DIR = "h5";
	/** The bundle's entry page. */
	private static final String ENTRY_FILE = "index.html";

	/**
	 * The file:// URL of the H5 app's entry page (files/h5/index.html), as put there by the
	 * hot-fix download.
	 */
	public static String getVueFile() {
		File dir = new File(JoyinWiseApplication.getInstance().getFilesDir(), H5_DIR);
		return "file://" + new File(dir, ENTRY_FILE).getAbsolutePath();
	}
}
