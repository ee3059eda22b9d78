/*
 * Extends the horizontal ProgressBar: after the normal drawing, onDraw paints a percentage label
 * with one Paint configured in the constructor.
 */
package it.gear.mobilereplica.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that draws its percentage in its middle.
 */
public class TextProgressBar extends ProgressBar {

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextProgressBar(Context context) {
		this(context, null);
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		// Passing progressBarStyleHorizontal as the default style attribute makes the bar
		// horizontal unless the layout sets another style.
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setShadowLayer(2, 0, 0, Color.BLACK);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// 12 sp is converted to pixels, so the label follows the display density and font scale.
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// There is no label while indeterminate or when max is 0 or less, which also keeps the
		// division below from dividing by zero.
		if (isIndeterminate() || getMax() <= 0) {
			return;
		}
		// Integer arithmetic truncates: progress 37 of max 120 gives 3700 / 120 = 30, shown as
		// "30%".
		String text = getProgress() * 100 / getMax() + "%";
		// Ascent is negative, so subtracting the mean of descent and ascent puts the text's visual
		// centre on the bar's centre line.
		float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		canvas.drawText(text, getWidth() / 2f, y, mTextPaint);
	}
}
