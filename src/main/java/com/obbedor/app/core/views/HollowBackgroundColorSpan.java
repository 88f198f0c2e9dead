package com.obbedor.app.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import com.obbedor.app.core.activity.BaseActivity;

/**
 * Marks a short run of text (a tag such as "置顶" or "未支付") with a hollow rounded frame: the
 * frame and the text are drawn in the given colour, the inside stays transparent.
 */
public class HollowBackgroundColorSpan extends ReplacementSpan {

	/** Space between the text and the frame, and after the frame, in pixels. */
	private static final float PADDING = 6f;

	private static final float STROKE_WIDTH = 2f;

	private static final float CORNER_RADIUS = 6f;

	private final int colorResId;

	/**
	 * @param colorResId a colour resource (R.color.*), read from the running app's resources
	 */
	public HollowBackgroundColorSpan(int colorResId) {
		this.colorResId = colorResId;
	}

	private int resolveColor(Paint paint) {
		Context context = BaseActivity.baseContext;
		if (context == null)
			return paint.getColor();
		try {
			return context.getResources().getColor(colorResId);
		} catch (Exception e) {
			return paint.getColor();
		}
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		if (fm != null) {
			paint.getFontMetricsInt(fm);
		}
		return Math.round(paint.measureText(text, start, end) + PADDING * 3);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
			int bottom, Paint paint) {
		int oldColor = paint.getColor();
		Paint.Style oldStyle = paint.getStyle();
		float oldStroke = paint.getStrokeWidth();
		int color = resolveColor(paint);

		float textWidth = paint.measureText(text, start, end);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		RectF frame = new RectF(x + STROKE_WIDTH / 2, y + metrics.ascent,
				x + textWidth + PADDING * 2 - STROKE_WIDTH / 2, y + metrics.descent);

		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(STROKE_WIDTH);
		canvas.drawRoundRect(frame, CORNER_RADIUS, CORNER_RADIUS, paint);

		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(text, start, end, x + PADDING, y, paint);

		paint.setColor(oldColor);
		paint.setStyle(oldStyle);
		paint.setStrokeWidth(oldStroke);
	}
}
