/*
 * Shows a drawable through one matrix that fitImage resets to a centred fit whenever the view's
 * size or drawable changes, and that pinches and drags then change in place. The scale callback
 * and onTouchEvent both post onto that matrix, then call applyMatrix, which measures the image
 * through it and adds the shift that keeps it over the view. zoom is the scale relative to the
 * fit, so the fit counts as 1.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image fitted into the view that a pinch zooms (1 to 4 times) and a drag moves while zoomed,
 * never past the image's edges.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float zoom = 1f;
	private float lastX;
	private float lastY;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With MATRIX, the view draws through the matrix given to setImageMatrix instead of
		// placing the image itself.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the factor so zoom stays within 1 to MAX_ZOOM: at zoom 3 a factor of 1.5
				// becomes 4/3, giving 4; at zoom 1 a factor of 0.8 becomes 1.
				float factor = Math.max(1f / zoom, Math.min(MAX_ZOOM / zoom, detector.getScaleFactor()));
				zoom *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size or drawable resets any zoom, since the fit depends on both.
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	/** Centres the image at the largest size that fits the view, unzoomed. */
	private void fitImage() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0) return;
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Dragging waits while a pinch runs, and does nothing at the fit, where the image
				// cannot move past its edges.
				if (!scaleDetector.isInProgress() && zoom > 1f) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					applyMatrix();
				}
				// Kept on every move, even ignored ones, so a drag after a pinch does not jump by
				// the distance covered meanwhile.
				lastX = event.getX();
				lastY = event.getY();
				break;
		}
		return true;
	}

	/** Keeps the image over the view (centred on an axis where it is smaller), then shows it. */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d == null) return;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, int size) {
		// A side no longer than the view is centred: start 10, end 110, size 200 shifts by 40, to
		// 50..150. A longer side only closes a gap: start 20 shifts by -20; end 180 in 200 shifts
		// by 20.
		if (end - start <= size) return (size - (end - start)) / 2 - start;
		if (start > 0) return -start;
		if (end < size) return size - end;
		return 0;
	}
}
