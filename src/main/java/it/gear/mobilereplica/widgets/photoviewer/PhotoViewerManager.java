/*
 * Drives an ImageView in MATRIX scale type through one Matrix and a zoom factor relative to the
 * fitted size. Touches go to a ScaleGestureDetector for pinch and to a GestureDetector for pan and
 * double-tap; each changes mMatrix and pushes it to the view. fit() resets the matrix and sets
 * mZoom to 1. It runs at construction and whenever the view's size changes.
 */
package it.gear.mobilereplica.widgets.photoviewer;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch zoom, pan and double-tap zoom on an ImageView, through its image matrix. The image
 * starts fitted in the view; cleanup() detaches from the view.
 */
public class PhotoViewerManager implements View.OnTouchListener, View.OnLayoutChangeListener {

	private static final float MAX_ZOOM = 4f;

	private ImageView mImageView;
	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	/**
	 * This is the zoom relative to the fitted image, kept between 1 and MAX_ZOOM; at 1 the matrix
	 * is the fitted one.
	 */
	private float mZoom = 1f;

	public PhotoViewerManager(ImageView imageView) {
		mImageView = imageView;
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Panning happens only when zoomed in; the scroll distances are negated so the
				// image follows the finger.
				if (mZoom > 1f) {
					mMatrix.postTranslate(-dx, -dy);
					mImageView.setImageMatrix(mMatrix);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Double-tap toggles: any zoom above 1 returns to fit, otherwise the image doubles
				// around the tapped point.
				if (mZoom > 1f) {
					fit();
				} else {
					zoomBy(2f, e.getX(), e.getY());
				}
				return true;
			}
		});
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		// If the view has no size yet, the layout listener calls fit again once its width or
		// height changes.
		fit();
	}

	// the image centred and scaled to fit the view
	private void fit() {
		Drawable drawable = mImageView.getDrawable();
		// Without a drawable there is nothing to map, so the matrix and zoom stay as they were.
		if (drawable == null) {
			return;
		}
		mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, mImageView.getWidth(), mImageView.getHeight()), Matrix.ScaleToFit.CENTER);
		mZoom = 1f;
		mImageView.setImageMatrix(mMatrix);
	}

	// zoom stays between the fitted size and MAX_ZOOM times it
	private void zoomBy(float factor, float x, float y) {
		// Worked case: at zoom 3 a pinch factor of 2 asks for 6, which is clamped to 4, so the
		// matrix is scaled by 4/3 around the focus point.
		float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
		// Reaching the lower bound reloads the exact fitted matrix instead of scaling, which also
		// drops any pan offset.
		if (zoom == 1f) {
			fit();
			return;
		}
		mMatrix.postScale(zoom / mZoom, zoom / mZoom, x, y);
		mZoom = zoom;
		mImageView.setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// Returning true consumes every event, so the detectors see each pointer of the gesture.
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Only a change of width or height refits; a move at the same size keeps the current zoom
		// and pan.
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			fit();
		}
	}

	/**
	 * A second call finds mImageView null and does nothing.
	 */
	public void cleanup() {
		if (mImageView != null) {
			mImageView.setOnTouchListener(null);
			mImageView.removeOnLayoutChangeListener(this);
			mImageView = null;
		}
	}
}
