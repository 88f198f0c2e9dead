package com.obbedor.app.core.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片：地址可以是 http(s) 网址、本地文件路径（或 file://）、content://。
 * 图片在后台线程读取，内存和磁盘（应用缓存目录）各缓存一份，结果回到主线程显示或回调。
 */
public class AsyncImageLoader {

	private static final String TAG = "AsyncImageLoader";

	/**
	 * Used for both connecting and reading: 15 s each.
	 */
	private static final int TIMEOUT_MS = 15000;

	/** 图片加载完成的回调，在主线程调用；加载失败时 imageDrawable 为 null */
	public interface ImageCallback {
		void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl);
	}

	/**
	 * Capacity is one eighth of the VM's maximum heap in bytes, capped at Integer.MAX_VALUE
	 * because LruCache takes an int; a 256 MB heap gives 33,554,432 bytes (32 MB).
	 */
	private static final LruCache<String, Bitmap> memoryCache =
			new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					// Entries are weighed by pixel bytes, so the capacity counts bytes, not
					// entries: a 1000×1000 ARGB_8888 bitmap counts 4,000,000.
					return value.getByteCount();
				}
			};

	/**
	 * Three worker threads shared by every loader; further requests wait in the queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	/**
	 * Posts results to the main thread, the only thread that may touch ImageViews.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final Context context;

	/** 设置了“列表不显示商品图片”时只显示占位图 */
	private final boolean isHidePicture;

	public AsyncImageLoader(Context context, boolean isHidePicture) {
		this.context = context;
		this.isHidePicture = isHidePicture;
	}

	// ---------------------------------------------------------------- 实例方法

	/**
	 * 显示图片；加载中和失败时显示占位图（placeholder 为 null 时不动）。
	 * 构造时传入的 Context 若实现了 ImageCallback，加载结束后还会回调它。
	 */
	public void loadDrawableByPicasso(ImageView imageView, String imageUrl, Integer placeholder) {
		// In hide mode nothing is read, so no network request or cache entry results.
		if (isHidePicture) {
			if (placeholder != null && imageView != null)
				imageView.setImageResource(placeholder);
			return;
		}
		// 0, 0 means no resizing; the callback exists only when the constructor's Context
		// implements ImageCallback.
		load(context, imageView, imageUrl, placeholder, false, 0, 0,
				context instanceof ImageCallback ? (ImageCallback) context : null);
	}

	/**
	 * 已缓存时直接返回图片；否则返回 null，后台加载完成后调用 callback。
	 * reload 为 true 时不用缓存，重新读取。
	 */
	public Drawable loadDrawable(final ImageView imageView, final String imageUrl,
			final ImageCallback callback, boolean reload) {
		// An empty URL returns null without any callback, unlike load, which does call back.
		if (StringUtil.isStringEmpty(imageUrl))
			return null;
		if (!reload) {
			Bitmap cached = memoryCache.get(imageUrl);
			// On a cache hit the drawable is returned and the callback is not invoked, so callers
			// must use the returned value.
			if (cached != null)
				return new BitmapDrawable(context.getResources(), cached);
		}
		// Copied into a final local so the anonymous Runnable can read it.
		final boolean skipCache = reload;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// With reload true, both caches are skipped for reading, but the fresh image is
				// still written back to them.
				final Bitmap bitmap = readBitmap(context, imageUrl, skipCache);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The callback gets the view and URL as passed, with no tag check, so any
						// staleness check is the callback's job.
						if (callback != null)
							callback.imageLoaded(imageView, bitmap == null ? null
									: new BitmapDrawable(context.getResources(), bitmap), imageUrl);
					}
				});
			}
		});
		return null;
	}

	/**
	 * 下载图片并保存为文件（type "1" 存到系统相册目录，其它存到应用缓存目录），
	 * 成功后在主线程回调，imageUrl 参数为保存的文件路径。可在任意线程调用。
	 */
	public void loadImageByUrlCallBack(final String imageUrl, final String fileName, final String type,
			final ImageCallback callback) {
		// The read, including any download, happens on the calling thread.
		final Bitmap bitmap = readBitmap(context, imageUrl, false);
		// On a failed read nothing is saved and the callback is not called, so callers cannot
		// learn of failure through it.
		if (bitmap == null) {
			LogUtil.e(TAG, "download failed: " + imageUrl);
			return;
		}
		File dir;
		if ("1".equals(type)) {
			dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "obbedor");
		} else {
			dir = new File(context.getCacheDir(), "images");
		}
		// A failure to create the directory is only logged, and then shows up as a failing
		// FileOutputStream below.
		newDir(dir.getAbsolutePath());
		// .jpg is always appended, so fileName is passed without an extension; an existing file
		// with that name is overwritten.
		final File file = new File(dir, fileName + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// The bitmap is always re-encoded as JPEG at quality 100, whatever the source format,
			// so transparency is not kept.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (Exception e) {
			LogUtil.e(TAG, "save failed: " + e.toString());
			// A write failure returns without calling back.
			return;
		} finally {
			closeQuietly(out);
		}
		if ("1".equals(type)) {
			// The scanner broadcast lets gallery apps list the new file.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// imageView is null here, and the third argument is the saved file path rather
				// than the source URL.
				if (callback != null)
					callback.imageLoaded(null, new BitmapDrawable(context.getResources(), bitmap),
							file.getAbsolutePath());
			}
		});
	}

	// ---------------------------------------------------------------- 静态方法

	public static void loadImageByPicasso(ImageView imageView, String imageUrl, Context context) {
		// Same as the four-argument form without a placeholder.
		load(context, imageView, imageUrl, null, false, 0, 0,
				context instanceof ImageCallback ? (ImageCallback) context : null);
	}

	/**
	 * 显示图片；加载中和失败时显示占位图（placeholder 为 null 时不动）。
	 * context 若实现了 ImageCallback，加载结束后回调它。
	 */
	public static void loadImageByPicasso(ImageView imageView, String imageUrl, Integer placeholder, Context context) {
		load(context, imageView, imageUrl, placeholder, false, 0, 0,
				context instanceof ImageCallback ? (ImageCallback) context : null);
	}

	/** reload 为 true 时不用缓存，重新读取 */
	public static void loadImageByPicasso(ImageView imageView, String imageUrl, Integer placeholder, Context context,
			boolean reload) {
		load(context, imageView, imageUrl, placeholder, reload, 0, 0,
				context instanceof ImageCallback ? (ImageCallback) context : null);
	}

	/** width/height 大于 0 时缩放到该尺寸 */
	public static void loadImageByPicasso(ImageView imageView, String imageUrl, Integer placeholder, Context context,
			boolean reload, int width, int height) {
		load(context, imageView, imageUrl, placeholder, reload, width, height,
				context instanceof ImageCallback ? (ImageCallback) context : null);
	}

	/** 店铺标志：每次重新读取，读不到时显示默认图标 */
	public static void loadImageByPicassoForLogo(Context context, ImageView imageView, String imageUrl, int defaultIcon) {
		if (imageView == null)
			return;
		// An empty URL shows the default icon with no load. Otherwise reload is forced, so a logo
		// that changed behind the same URL is fetched again past both caches.
		if (StringUtil.isStringEmpty(imageUrl)) {
			imageView.setImageResource(defaultIcon);
			return;
		}
		load(context, imageView, imageUrl, defaultIcon, true, 0, 0, null);
	}

	/** 同步读取图片（须在后台线程调用），失败返回 null */
	public static Bitmap getBitmap(String imageUrl) {
		return readBitmap(null, imageUrl, false);
	}

	/** 同步读取图片并按宽度等比缩放 */
	public static Bitmap getBitmap(String imageUrl, int width) {
		Bitmap bitmap = getBitmap(imageUrl);
		if (bitmap == null || width <= 0 || bitmap.getWidth() == width)
			return bitmap;
		// Height keeps the aspect ratio and is at least 1: 800×600 scaled to width 400 gives 600 ×
		// 0.5 = 300.
		int height = Math.max(1, Math.round(bitmap.getHeight() * (width / (float) bitmap.getWidth())));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** 目录不存在时创建 */
	public static void newDir(String path) {
		if (path == null)
			return;
		File dir = new File(path);
		// mkdirs also creates missing parents; a failure is only logged, not thrown.
		if (!dir.exists() && !dir.mkdirs())
			LogUtil.e(TAG, "cannot create " + path);
	}

	// ---------------------------------------------------------------- 内部

	private static void load(final Context context, final ImageView imageView, final String imageUrl,
			final Integer placeholder, final boolean reload, final int width, final int height,
			final ImageCallback callback) {
		// A null view does nothing, and no callback is made.
		if (imageView == null)
			return;
		if (StringUtil.isStringEmpty(imageUrl)) {
			// Clearing the tag makes any load still running for this view discard its result.
			imageView.setTag(R.id.async_image_url, null);
			if (placeholder != null)
				imageView.setImageResource(placeholder);
			if (callback != null)
				callback.imageLoaded(imageView, null, imageUrl);
			return;
		}
		// reload skips the memory lookup here, and readBitmap then skips the disk file too.
		Bitmap cached = reload ? null : memoryCache.get(imageUrl);
		// The tag is set before any background work, so a posted result can be compared with the
		// latest request.
		imageView.setTag(R.id.async_image_url, imageUrl);
		if (cached != null) {
			// A cache hit is shown synchronously, so the callback runs before load returns.
			show(context, imageView, imageUrl, scale(cached, width, height), placeholder, callback);
			return;
		}
		// The placeholder is set only on a cache miss, so a cached image shows without a
		// placeholder first.
		if (placeholder != null)
			imageView.setImageResource(placeholder);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Scaling runs on the worker thread; the memory cache keeps the unscaled bitmap,
				// and a null read passes through scale unchanged.
				final Bitmap bitmap = scale(readBitmap(context, imageUrl, reload), width, height);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A recycled row may already show another image.
						if (!imageUrl.equals(imageView.getTag(R.id.async_image_url)))
							return;
						show(context, imageView, imageUrl, bitmap, placeholder, callback);
					}
				});
			}
		});
	}

	private static void show(Context context, ImageView imageView, String imageUrl, Bitmap bitmap,
			Integer placeholder, ImageCallback callback) {
		Drawable drawable = null;
		if (bitmap != null) {
			// Resources come from the context when one is given, otherwise from the view, so a
			// null context still works here.
			drawable = new BitmapDrawable(context != null ? context.getResources() : imageView.getResources(), bitmap);
			imageView.setImageDrawable(drawable);
		} else if (placeholder != null) {
			// A failed read falls back to the placeholder; without one the view keeps whatever it
			// last showed.
			imageView.setImageResource(placeholder);
		}
		if (callback != null)
			callback.imageLoaded(imageView, drawable, imageUrl);
	}

	private static Bitmap scale(Bitmap bitmap, int width, int height) {
		// Both sizes must be positive to scale, and aspect ratio is ignored, so 400×300 into
		// 100×100 is distorted.
		if (bitmap == null || width <= 0 || height <= 0)
			return bitmap;
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** 依次取内存缓存、磁盘缓存、原地址；读到的图片放入缓存 */
	private static Bitmap readBitmap(Context context, String imageUrl, boolean skipCache) {
		if (StringUtil.isStringEmpty(imageUrl))
			return null;
		if (!skipCache) {
			Bitmap cached = memoryCache.get(imageUrl);
			if (cached != null)
				return cached;
		}
		Bitmap bitmap = null;
		try {
			// Only the scheme test uses the lowercased copy; the original string is what gets
			// requested and used as the cache key.
			String lower = imageUrl.toLowerCase();
			if (lower.startsWith("http://") || lower.startsWith("https://")) {
				File cacheFile = cacheFile(context, imageUrl);
				// The disk file is read only for web addresses and when not reloading; a file that
				// fails to decode yields null and leads to a fresh download.
				if (!skipCache && cacheFile != null && cacheFile.exists())
					bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
				if (bitmap == null) {
					byte[] data = download(imageUrl);
					if (data != null) {
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						// Downloaded bytes are written to disk only after they decode, so bytes
						// that fail to decode are not cached.
						if (bitmap != null && cacheFile != null)
							writeFile(cacheFile, data);
					}
				}
			} else if (lower.startsWith("content://")) {
				if (context != null) {
					InputStream in = context.getContentResolver().openInputStream(Uri.parse(imageUrl));
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						closeQuietly(in);
					}
				}
			} else {
				String path = lower.startsWith("file://") ? Uri.parse(imageUrl).getPath() : imageUrl;
				if (path != null && new File(path).exists())
					bitmap = BitmapFactory.decodeFile(path);
			}
		} catch (Exception e) {
			// Any exception from any source is logged and becomes a null result, so callers see
			// failure only as null.
			LogUtil.e(TAG, "load " + imageUrl + ": " + e.toString());
			bitmap = null;
		}
		// Entries are keyed by the exact URL string, so addresses that differ only in case are
		// cached separately.
		if (bitmap != null)
			memoryCache.put(imageUrl, bitmap);
		return bitmap;
	}

	private static byte[] download(String imageUrl) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		InputStream in = null;
		try {
			// Any status other than 200 returns null, which callers treat as a failed read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// Reads 8 KB at a time until read reports end of stream.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			closeQuietly(in);
			// Being in finally, disconnect also runs after the early non-200 return.
			conn.disconnect();
		}
	}

	private static File cacheFile(Context context, String imageUrl) {
		Context ctx = context;
		// Falls back to BaseActivity.baseContext; with neither, there is no disk cache and images
		// are only downloaded.
		if (ctx == null)
			ctx = BaseActivity.baseContext;
		if (ctx == null)
			return null;
		File dir = new File(ctx.getCacheDir(), "image_cache");
		newDir(dir.getAbsolutePath());
		// The name is the hex MD5 of the URL, so any URL maps to a fixed 32-character name with no
		// path characters.
		return new File(dir, md5(imageUrl));
	}

	private static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			// Fallback name is the decimal String hash code of the URL.
			return String.valueOf(s.hashCode());
		}
	}

	private static void writeFile(File file, byte[] data) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (Exception e) {
			LogUtil.e(TAG, "cache write: " + e.toString());
		} finally {
			closeQuietly(out);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception ignored) {
			}
		}
	}
}
