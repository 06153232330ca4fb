/*
 * Draws a state-aware touch-feedback drawable over its children, so pressed and focused states
 * show across the whole layout.
 */
package com.torrivio.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FeedbackRelativeLayout extends RelativeLayout{

	private Drawable touchFeedback;

	public FeedbackRelativeLayout(Context context) {
		super(context);
	}

	public FeedbackRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FeedbackRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		touchFeedback = getResources().getDrawable(R.drawable.today_touch);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Bounds are reset on every draw to cover the full current size. The drawable is drawn
		// after the children, which puts it on top.
		touchFeedback.setBounds(0, 0, getWidth(), getHeight());
		touchFeedback.draw(canvas);
	}

	@Override
	protected void drawableStateChanged() {
		// touchFeedback is null until the view is attached, so state changes before then are
		// skipped.
		if (touchFeedback != null) {
			touchFeedback.setState(getDrawableState());
			// Redraw so the feedback drawable shows its new state
			invalidate();
		}
		super.drawableStateChanged();
	}
}
