/*
 * Image view driven by its own Matrix. setImage resets the matrix to fit the bitmap's width to the
 * view and centres it vertically. After that, one finger adds translations, and two fingers add
 * scalings around the midpoint between them. scale tracks the zoom relative to that fit, clamped
 * to 0.5–4. lastX/lastY and lastDistance carry the previous touch between events, so each move
 * applies only the change since the last one.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可拖动、双指缩放的预览图。setImage 后图片按宽度铺满并居中，之后单指拖动、双指缩放（0.5–4 倍）。
 */
public class DragOrDoomImageView extends ImageView {

	private static final float MIN_SCALE = 0.5f;

	private static final float MAX_SCALE = 4f;

	private final Matrix matrix = new Matrix();

	private float lastX;

	private float lastY;

	private float lastDistance = 0;

	/**
	 * Fit-to-width factor from the last setImage; scale counts on top of it, so scale 1 means
	 * fitted.
	 */
	private float baseScale = 1f;

	private float scale = 1f;

	public DragOrDoomImageView(Context context) {
		this(context, null);
	}

	public DragOrDoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setImage(Bitmap bitmap) {
		setImageBitmap(bitmap);
		matrix.reset();
		scale = 1f;
		// Skipped for a null bitmap or before layout (width 0). The identity matrix then shows the
		// image at its own size from the top-left.
		if (bitmap != null && getWidth() > 0) {
			// For example, a 1080px-wide view and a 540px-wide bitmap give 2. A 540px-tall bitmap
			// becomes 1080 tall and is shifted by (height − 1080) / 2, which is negative when it
			// is taller than the view.
			baseScale = (float) getWidth() / bitmap.getWidth();
			matrix.postScale(baseScale, baseScale);
			matrix.postTranslate(0, (getHeight() - bitmap.getHeight() * baseScale) / 2);
		}
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				// Returning true keeps the rest of the gesture coming to this view.
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
				lastDistance = distance(event);
				return true;
			case MotionEvent.ACTION_MOVE:
				// lastDistance is positive only between ACTION_POINTER_DOWN and ACTION_POINTER_UP,
				// so a pinch never divides by a stale or zero distance.
				if (event.getPointerCount() >= 2 && lastDistance > 0) {
					float d = distance(event);
					float factor = d / lastDistance;
					// Clamps, then recomputes factor so the matrix gets only the in-range part.
					// For example, at scale 3.5 with factor 1.5, next is 4 and the applied factor
					// is 4 / 3.5.
					float next = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
					factor = next / scale;
					scale = next;
					matrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					lastDistance = d;
				} else if (event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					lastX = event.getX();
					lastY = event.getY();
				}
				setImageMatrix(matrix);
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				// Ends the pinch; scaling resumes only after another finger goes down.
				lastDistance = 0;
				// The finger left on screen continues the drag from its own position.
				int keep = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(keep);
				lastY = event.getY(keep);
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	/**
	 * Uses only pointers 0 and 1; every caller has already checked that at least two are down.
	 */
	private static float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
