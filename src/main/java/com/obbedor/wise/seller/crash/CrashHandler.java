/*
 * Catches exceptions that no thread handled. The text, with a timestamp and the thread name, goes
 * to logcat and is then appended to a file for the day. Afterwards the exception is passed on to
 * the handler that was installed before. init() must run first: it stores the context used for the
 * file and makes the singleton the process-wide default handler.
 */
package com.obbedor.wise.seller.crash;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 异常日志监听：未捕获的异常先写入应用目录下的 crash 日志文件，再交给系统原来的处理器。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	/**
	 * The instance is created when the class loads, so getInstance() always returns the same
	 * handler.
	 */
	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Installs this handler for every thread. The handler that was installed before is kept and
	 * still gets every exception after it is logged. Calling init twice does not chain to itself.
	 */
	public void init(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			saveCrashInfo(thread, ex);
		} catch (Throwable t) {
			Log.e(TAG, "failed to write crash log", t);
		}
		// With no earlier handler, the exception ends here after being logged.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/** 写入 files/crash/crash-yyyyMMdd.log，每次异常追加一条。 */
	private void saveCrashInfo(Thread thread, Throwable ex) throws Exception {
		StringWriter stack = new StringWriter();
		ex.printStackTrace(new PrintWriter(stack));
		// One Date serves both the timestamp and the file name, so an entry written just before
		// midnight lands in the file of its own day.
		Date now = new Date();
		String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)
				+ " [" + thread.getName() + "]\n" + stack + "\n";
		Log.e(TAG, text);
		// Without a context, only logcat gets the text.
		if (context == null) {
			return;
		}
		File dir = new File(context.getFilesDir(), "crash");
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
		// The second argument opens the file for appending, so all crashes of one day add up in a
		// single file.
		FileWriter writer = new FileWriter(file, true);
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}
}
