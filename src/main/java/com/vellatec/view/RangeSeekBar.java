/*
 * A horizontal range control with two thumbs over whole values 0..100. A touch picks the nearer
 * thumb, and dragging turns the finger's x into a value through the inverse of the same linear
 * mapping that onDraw uses. The two int fields are shared by the setters, the touch handler and
 * drawing, and every change to them calls invalidate. The listener hears the pair when a drag
 * ends, and also on each move if notify-while-dragging is on. The type parameter only shapes the
 * getters' unchecked casts.
 */
package com.vellatec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs over 0..100 (percentages of a song). The start thumb never passes the end
 * thumb. Values are kept as whole percentages and handed out as Integers.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T extends Number> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<T> bar, T minValue, T maxValue);
	}

	/**
	 * States of pressedThumb: NONE means no drag is in progress, so MOVE, UP and CANCEL leave the
	 * values alone.
	 */
	private static final int NONE = 0, MIN = 1, MAX = 2;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	/**
	 * Kept as 0 <= minValue <= maxValue <= 100 by the setters' clamps and by drag.
	 */
	private int minValue = 0;
	private int maxValue = 100;
	private int pressedThumb = NONE;
	private boolean notifyWhileDragging;
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(Context context) {
		this(context, null);
	}

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		setFocusable(true);
	}

	@SuppressWarnings("unchecked")
	public T getSelectedMinValue() {
		return (T) Integer.valueOf(minValue);
	}

	@SuppressWarnings("unchecked")
	public T getSelectedMaxValue() {
		return (T) Integer.valueOf(maxValue);
	}

	public void setSelectedMinValue(T value) {
		// Clamped to 0..maxValue, so with max 60, setting 80 gives 60 and setting -5 gives 0;
		// setting min before max means the old max caps it.
		minValue = Math.max(0, Math.min(value.intValue(), maxValue));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		// Clamped to minValue..100, so with min 30, setting 10 gives 30.
		maxValue = Math.min(100, Math.max(value.intValue(), minValue));
		invalidate();
	}

	public void setNotifyWhileDragging(boolean notifyWhileDragging) {
		this.notifyWhileDragging = notifyWhileDragging;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	/**
	 * The 10 dp thumb radius also insets both track ends, so a thumb at 0 or 100 is drawn whole
	 * inside the padding.
	 */
	private float radius() {
		return 10 * density;
	}

	private float left() {
		return getPaddingLeft() + radius();
	}

	private float right() {
		return getWidth() - getPaddingRight() - radius();
	}

	private float valueToX(int value) {
		// With left 20 and right 220, value 25 maps to 20 + 200 * 25 / 100 = 70.
		return left() + (right() - left()) * value / 100f;
	}

	private int xToValue(float x) {
		float span = right() - left();
		// Inverse of valueToX, rounded: x 70 gives round(50 * 100 / 200) = 25; a span of zero or
		// less (not laid out, or too narrow) gives 0.
		int value = span <= 0 ? 0 : Math.round((x - left()) * 100 / span);
		// Touches beyond either track end pin the value to 0 or 100.
		return Math.max(0, Math.min(100, value));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb; on a tie (thumbs together) the side of the touch decides, and a
			// touch right on thumbs at 100 takes the start thumb, the one that can still move.
			float toMin = Math.abs(x - valueToX(minValue));
			float toMax = Math.abs(x - valueToX(maxValue));
			boolean tieMin = x < valueToX(minValue) || (x == valueToX(minValue) && maxValue == 100);
			pressedThumb = toMin < toMax || (toMin == toMax && tieMin) ? MIN : MAX;
			setPressed(true);
			// Stops a scrolling parent from taking over the horizontal drag.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// Moving the chosen thumb straight to the touch makes a tap jump it there.
			drag(x);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != NONE) {
				drag(x);
				if (notifyWhileDragging) {
					notifyListener();
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pressedThumb != NONE) {
				// A CANCEL position is not applied, so the thumb stays where the last MOVE left
				// it, though the listener is still told.
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					drag(x);
				}
				pressedThumb = NONE;
				setPressed(false);
				notifyListener();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private void drag(float x) {
		int value = xToValue(x);
		if (pressedThumb == MIN) {
			// The thumb stops at the other one instead of passing it or swapping roles.
			minValue = Math.min(value, maxValue);
		} else if (pressedThumb == MAX) {
			maxValue = Math.max(value, minValue);
		}
		invalidate();
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a width constraint the bar takes 200 dp; with AT_MOST or EXACTLY it takes the
		// whole offered size.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? (int) (200 * density)
				: MeasureSpec.getSize(widthMeasureSpec);
		// 40 dp of content plus vertical padding, then reconciled with the parent's height spec.
		int height = (int) (40 * density) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Vertical centre of the content area, between the paddings.
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		paint.setStrokeWidth(3 * density);
		// The one Paint is reused, so the colour is set before each part: grey full track, then
		// the blue selected segment and both thumbs.
		paint.setColor(0xFF808080);
		canvas.drawLine(left(), y, right(), y, paint);
		paint.setColor(0xFF33B5E5);
		canvas.drawLine(valueToX(minValue), y, valueToX(maxValue), y, paint);
		canvas.drawCircle(valueToX(minValue), y, radius(), paint);
		canvas.drawCircle(valueToX(maxValue), y, radius(), paint);
	}
}
