/*
 * Draws a fixed-height line chart from arrays given to the constructor: horizontal grid lines with
 * y labels, x labels along the bottom, then one stroked path per data series. Every position is
 * computed in onDraw from a plot box inset 40dp left, 12dp right, 10dp top and 22dp bottom, with x
 * labels spread evenly across it.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.List;

/**
 * 首页销售趋势折线图。横轴为 xLabels（日期），纵轴刻度为 yLabels，对应数值 start + i*step；
 * data 的每个数组是一条线（与 xLabels 同下标），颜色取 colors 中同下标的颜色资源。
 * isCurve 为 true 时相邻点之间画平滑曲线，否则画折线。
 */
public class OrderMainSaleTrendView extends View {

	private final String[] xLabels;

	private final String[] yLabels;

	private final List<int[]> data;

	private final List<Integer> colors;

	private final boolean isCurve;

	private final double step;

	private final double start;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final float density;

	public OrderMainSaleTrendView(Context context, String[] xLabels, String[] yLabels, List<int[]> data,
			List<Integer> colors, boolean isCurve, double step, double start) {
		super(context);
		this.xLabels = xLabels;
		this.yLabels = yLabels;
		this.data = data;
		this.colors = colors;
		this.isCurve = isCurve;
		this.step = step;
		this.start = start;
		this.density = context.getResources().getDisplayMetrics().density;
		setMinimumHeight((int) (180 * density));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// Height is 180dp unless the parent's spec forces another size. Width always takes the
		// spec's size.
		int h = resolveSize((int) (180 * density), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float textSize = 10 * density;
		float left = 40 * density;
		float right = getWidth() - 12 * density;
		float top = 10 * density;
		float bottom = getHeight() - 22 * density;
		// At least 1, so a single label does not cause a division by zero.
		int rows = Math.max(yLabels.length - 1, 1);
		int cols = Math.max(xLabels.length - 1, 1);
		// The value span of the y axis: the top grid line stands for start plus step times rows.
		double range = step * rows;

		paint.setTextSize(textSize);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		for (int i = 0; i < yLabels.length; i++) {
			// i = 0 lies on the bottom edge, so yLabels run upward from the lowest value.
			float y = bottom - (bottom - top) * i / rows;
			paint.setColor(Color.LTGRAY);
			canvas.drawLine(left, y, right, y, paint);
			paint.setColor(Color.GRAY);
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(yLabels[i] == null ? "" : yLabels[i], left - 4 * density, y + textSize / 3, paint);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < xLabels.length; i++) {
			float x = left + (right - left) * i / cols;
			canvas.drawText(xLabels[i] == null ? "" : xLabels[i], x, getHeight() - 6 * density, paint);
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
		for (int s = 0; s < data.size(); s++) {
			int[] values = data.get(s);
			// colors holds resource ids; series beyond the end of the list are drawn blue.
			paint.setColor(s < colors.size() ? getResources().getColor(colors.get(s)) : Color.BLUE);
			Path path = new Path();
			float prevX = 0, prevY = 0;
			int n = Math.min(values.length, xLabels.length);
			for (int i = 0; i < n; i++) {
				float x = left + (right - left) * i / cols;
				// Example: start 0, step 100 and 5 y labels give rows 4 and range 400, so a value
				// of 200 lands at mid height. Values outside the range are clamped to the box
				// edges.
				double ratio = range <= 0 ? 0 : (values[i] - start) / range;
				float y = (float) (bottom - (bottom - top) * Math.max(0, Math.min(1, ratio)));
				if (i == 0) {
					path.moveTo(x, y);
				} else if (isCurve) {
					float cx = (prevX + x) / 2;
					// Both control points sit at the middle x, one at the previous y and one at
					// the new y, so the curve leaves and meets each point flat.
					path.cubicTo(cx, prevY, cx, y, x, y);
				} else {
					path.lineTo(x, y);
				}
				prevX = x;
				prevY = y;
			}
			canvas.drawPath(path, paint);
		}
	}
}
