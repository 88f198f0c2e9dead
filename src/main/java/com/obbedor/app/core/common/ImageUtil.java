/*
 * Builds share images from product pictures by scaling them, drawing a picture or multi-line text
 * at a corner, or joining a sticker to one side. The corner and text methods copy the source
 * through copyOf into a new ARGB_8888 bitmap and draw onto that copy. The side-joining methods go
 * through stackVertical or stackHorizontal, which paint a white canvas large enough for both
 * images. Of the code here, only textPaint reads the Context, to convert the text size from dp.
 */
package com.obbedor.app.core.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * 分享图片的合成：缩放、加水印（图片/文字）、拼接贴图。
 * 水印与文字的边距单位为像素，文字大小单位为 dp。每个方法返回新图片，不改动传入的图片。
 */
public class ImageUtil {

	/** 贴图方向：上、下、左、右 */
	private static final int DIRECTION_TOP = 1;
	/**
	 * Only the top and bottom directions are declared; putWatermarkToCoverage scales any other
	 * direction value by height, as it does for left or right.
	 */
	private static final int DIRECTION_BOTTOM = 2;

	/** 按比例缩放 */
	public static Bitmap scaleWithGeometric(Bitmap bitmap, float scale) {
		// Both axes get the same factor, so a 400×300 bitmap at 0.5 becomes 200×150. The bitmap
		// must be non-null, because no check is made here.
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** 缩放到指定宽高 */
	public static Bitmap scaleWithWH(Bitmap bitmap, double width, double height) {
		// A null bitmap or a non-positive size returns the argument itself rather than a new
		// bitmap.
		if (bitmap == null || width <= 0 || height <= 0)
			return bitmap;
		Matrix matrix = new Matrix();
		// The x and y factors are separate, so the aspect ratio can change: scaling 200×100 to
		// 100×100 uses 0.5 and 1.0.
		matrix.postScale((float) (width / bitmap.getWidth()), (float) (height / bitmap.getHeight()));
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private static Bitmap copyOf(Bitmap src) {
		// The copy is always ARGB_8888 and mutable, so later Canvas drawing changes only the copy
		// and never src.
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(src, 0, 0, null);
		return out;
	}

	/** 把 watermark 画在 src 的 (left, top) 处 */
	private static Bitmap drawAt(Bitmap src, Bitmap watermark, float left, float top) {
		if (src == null)
			return null;
		Bitmap out = copyOf(src);
		if (watermark != null)
			new Canvas(out).drawBitmap(watermark, left, top, null);
		return out;
	}

	/** 水印画在左上角，距左 paddingLeft、距上 paddingTop */
	public static Bitmap createWaterMaskBitmap(Bitmap src, Bitmap watermark, int paddingLeft, int paddingTop) {
		return drawAt(src, watermark, paddingLeft, paddingTop);
	}

	public static Bitmap createWaterMaskLeftTop(Context context, Bitmap src, Bitmap watermark, int paddingLeft, int paddingTop) {
		return drawAt(src, watermark, paddingLeft, paddingTop);
	}

	public static Bitmap createWaterMaskRightTop(Context context, Bitmap src, Bitmap watermark, int paddingRight, int paddingTop) {
		// The watermark's right edge sits paddingRight from the source's right edge: an 800-wide
		// source, a 120-wide watermark and padding 10 give left 670. src is read here before the
		// null check in drawAt, so it must be non-null whenever a watermark is given.
		float left = watermark == null ? 0 : src.getWidth() - watermark.getWidth() - paddingRight;
		return drawAt(src, watermark, left, paddingTop);
	}

	public static Bitmap createWaterMaskLeftBottom(Context context, Bitmap src, Bitmap watermark, int paddingLeft, int paddingBottom) {
		float top = watermark == null ? 0 : src.getHeight() - watermark.getHeight() - paddingBottom;
		return drawAt(src, watermark, paddingLeft, top);
	}

	private static Paint textPaint(Context context, int sizeDp, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		// Without a context the density is 1 and size is used as pixels; at density 3, 14 dp
		// becomes 42 px.
		float density = context == null ? 1f : context.getResources().getDisplayMetrics().density;
		paint.setTextSize(sizeDp * density);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		return paint;
	}

	/** 文字（可含换行）画在左上角 */
	public static Bitmap drawTextToLeftTop(Context context, Bitmap bitmap, String text, int size, int color, int paddingLeft, int paddingTop) {
		Paint paint = textPaint(context, size, color);
		Bitmap out = copyOf(bitmap);
		Canvas canvas = new Canvas(out);
		String[] lines = (text == null ? "" : text).split("\n");
		Paint.FontMetrics fm = paint.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent;
		// drawText takes the baseline and ascent is negative, so with ascent -30 and paddingTop 10
		// the first baseline is 40 and the tops of the glyphs sit at paddingTop.
		float y = paddingTop - fm.ascent;
		for (String line : lines) {
			canvas.drawText(line, paddingLeft, y, paint);
			y += lineHeight;
		}
		return out;
	}

	/** 文字（可含换行）画在右下角，各行右对齐 */
	public static Bitmap drawTextToRightBottom(Context context, Bitmap bitmap, String text, int size, int color, int paddingRight, int paddingBottom) {
		Paint paint = textPaint(context, size, color);
		Bitmap out = copyOf(bitmap);
		Canvas canvas = new Canvas(out);
		String[] lines = (text == null ? "" : text).split("\n");
		Paint.FontMetrics fm = paint.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent;
		// The first baseline is placed so that the last line's descent ends paddingBottom above
		// the bottom. Height 1000, padding 20, descent 8, line height 38 and three lines give
		// 1000-20-8-76 = 896.
		float y = out.getHeight() - paddingBottom - fm.descent - lineHeight * (lines.length - 1);
		for (String line : lines) {
			// Each line is measured on its own, so every line ends at the same right margin.
			canvas.drawText(line, out.getWidth() - paddingRight - paint.measureText(line), y, paint);
			y += lineHeight;
		}
		return out;
	}

	/** 上下拼接：纵向排列，宽度取两者较大者，窄的一张水平居中，空白为白色 */
	private static Bitmap stackVertical(Bitmap up, Bitmap down, int gap) {
		int w = Math.max(up.getWidth(), down.getWidth());
		Bitmap out = Bitmap.createBitmap(w, up.getHeight() + gap + down.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(Color.WHITE);
		// The offsets center the narrower image: widths 600 and 400 place the narrower one 100 px
		// in from the left.
		canvas.drawBitmap(up, (w - up.getWidth()) / 2f, 0, null);
		canvas.drawBitmap(down, (w - down.getWidth()) / 2f, up.getHeight() + gap, null);
		return out;
	}

	/** 左右拼接：横向排列，高度取两者较大者，矮的一张垂直居中，空白为白色 */
	private static Bitmap stackHorizontal(Bitmap left, Bitmap right, int gap) {
		int h = Math.max(left.getHeight(), right.getHeight());
		Bitmap out = Bitmap.createBitmap(left.getWidth() + gap + right.getWidth(), h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(left, 0, (h - left.getHeight()) / 2f, null);
		canvas.drawBitmap(right, left.getWidth() + gap, (h - right.getHeight()) / 2f, null);
		return out;
	}

	/** 贴图在商品图上方，间隔 gap 像素 */
	public static Bitmap createWatermarkTop(Context context, Bitmap src, Bitmap sticker, int gap) {
		// The argument order decides placement: the first bitmap goes on top or on the left, so
		// the four wrappers differ only in the order of src and sticker.
		return stackVertical(sticker, src, gap);
	}

	/** 贴图在商品图下方 */
	public static Bitmap createWatermarkBottom(Context context, Bitmap src, Bitmap sticker, int gap) {
		return stackVertical(src, sticker, gap);
	}

	/** 贴图在商品图左侧 */
	public static Bitmap createWatermarkLeft(Context context, Bitmap src, Bitmap sticker, int gap) {
		return stackHorizontal(sticker, src, gap);
	}

	/** 贴图在商品图右侧 */
	public static Bitmap createWatermarkRight(Context context, Bitmap src, Bitmap sticker, int gap) {
		return stackHorizontal(src, sticker, gap);
	}

	/**
	 * 上下拼接两张图；scaleToUpWidth 为 true 时先把下面的图缩放到上面图的宽度，否则按原尺寸居中。
	 */
	public static Bitmap compositeTwoBitmapUpAndDown(Bitmap up, Bitmap down, boolean scaleToUpWidth) {
		if (up == null)
			return down;
		if (down == null)
			return up;
		if (scaleToUpWidth && down.getWidth() != up.getWidth())
			down = scaleWithGeometric(down, up.getWidth() / (float) down.getWidth());
		return stackVertical(up, down, 0);
	}

	/**
	 * 按贴图方向把贴图缩放到预览区：上/下（1、2）缩放到 width 宽，左/右缩放到 height 高。
	 */
	public static Bitmap putWatermarkToCoverage(int width, int height, Bitmap sticker, int direction) {
		if (sticker == null || width <= 0 || height <= 0)
			return sticker;
		// Top and bottom stickers are scaled to the preview width, e.g. width 1080 and a 540-wide
		// sticker give factor 2; other directions are scaled to the height.
		if (direction == DIRECTION_TOP || direction == DIRECTION_BOTTOM)
			return scaleWithGeometric(sticker, width / (float) sticker.getWidth());
		return scaleWithGeometric(sticker, height / (float) sticker.getHeight());
	}
}
