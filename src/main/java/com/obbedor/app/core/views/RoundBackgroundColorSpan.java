package com.obbedor.app.core.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its text as a small tag: the text in textColor on a rounded rectangle of bgColor (e.g. the
 * grey "已重算" mark in front of a tip).
 */
public class RoundBackgroundColorSpan extends ReplacementSpan {

	private static final float PADDING = 8f;
	private static final float RADIUS = 6f;

	private final int bgColor;
	private final int textColor;

	public RoundBackgroundColorSpan(int bgColor, int textColor) {
		this.bgColor = bgColor;
		this.textColor = textColor;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		return Math.round(paint.measureText(text, start, end) + 2 * PADDING);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
			Paint paint) {
		int oldColor = paint.getColor();
		float width = paint.measureText(text, start, end) + 2 * PADDING;
		paint.setColor(bgColor);
		canvas.drawRoundRect(new RectF(x, top, x + width, bottom), RADIUS, RADIUS, paint);
		paint.setColor(textColor);
		canvas.drawText(text, start, end, x + PADDING, y, paint);
		paint.setColor(oldColor);
	}
}
