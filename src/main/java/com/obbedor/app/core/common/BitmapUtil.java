/*
 * Renders a View into a white-backed bitmap, and cuts a bitmap into a 3×3 grid of tiles, one
 * public accessor per tile, all delegating to cell with a row and column from 0 to 2.
 */
package com.obbedor.app.core.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * 把一张图按 3×3 九宫格切开（朋友圈九图），以及把 View 画成图片。
 */
public class BitmapUtil {

	/** View 当前内容画成图片（白底）；View 未布局时按其测量尺寸 */
	public static Bitmap getBitmapFromView(View view) {
		int w = view.getWidth();
		int h = view.getHeight();
		if (w <= 0 || h <= 0) {
			// A view without layout is measured with UNSPECIFIED specs so it takes its natural
			// size, then laid out at that size; this changes the view's own layout.
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			w = Math.max(1, view.getMeasuredWidth());
			h = Math.max(1, view.getMeasuredHeight());
			view.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Filled white first, so transparent parts of the view come out white.
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		return bitmap;
	}

	/** 第 row 行第 col 列（0 起）的一格；最后一行/列包含除不尽的像素 */
	private static Bitmap cell(Bitmap bitmap, int row, int col) {
		int cw = bitmap.getWidth() / 3;
		int ch = bitmap.getHeight() / 3;
		int x = col * cw;
		int y = row * ch;
		// For a 1000-pixel width, cells are 333 wide at x 0 and 333, and the last column starts at
		// 666 and is 334 wide.
		int w = col == 2 ? bitmap.getWidth() - x : cw;
		int h = row == 2 ? bitmap.getHeight() - y : ch;
		// Math.max keeps sizes legal for images under 3 pixels, where integer division gives 0.
		return Bitmap.createBitmap(bitmap, x, y, Math.max(1, w), Math.max(1, h));
	}

	public static Bitmap getBitmapTopLeft(Bitmap bitmap) {
		return cell(bitmap, 0, 0);
	}

	public static Bitmap getBitmapTop(Bitmap bitmap) {
		return cell(bitmap, 0, 1);
	}

	public static Bitmap getBitmapTopRight(Bitmap bitmap) {
		return cell(bitmap, 0, 2);
	}

	public static Bitmap getBitmapCenterLeft(Bitmap bitmap) {
		return cell(bitmap, 1, 0);
	}

	public static Bitmap getBitmapCenter(Bitmap bitmap) {
		return cell(bitmap, 1, 1);
	}

	public static Bitmap getBitmapCenterRight(Bitmap bitmap) {
		return cell(bitmap, 1, 2);
	}

	public static Bitmap getBitmapBottomLeft(Bitmap bitmap) {
		return cell(bitmap, 2, 0);
	}

	public static Bitmap getBitmapBottom(Bitmap bitmap) {
		return cell(bitmap, 2, 1);
	}

	public static Bitmap getBitmapBottomRight(Bitmap bitmap) {
		return cell(bitmap, 2, 2);
	}
}
