package com.zalvovo.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.zalvovo.app.App;

/**
 * View on which the user draws strokes with a finger, in the configured colour and stroke width.
 * The listener hears when the first stroke is finished and when the drawing is cleared.
 */
public class DrawingView extends View {

	public interface DrawListener {
		void onDrawn();

		void onReset();
	}

	private final DrawListener listener;
	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean empty = true;

	public DrawingView(Context context, DrawListener listener) {
		super(context);
		this.listener = listener;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(App.densitised(4f));
		// The drawing is saved as a JPEG, which has no alpha, so the strokes need an opaque ground.
		setBackgroundColor(Color.WHITE);
	}

	/**
	 * Sets the tag the fragment finds this view by and returns this view.
	 */
	public DrawingView setTagCustom(String tag) {
		setTag(tag);
		return this;
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setStrokeWidth(float strokeWidth) {
		paint.setStrokeWidth(strokeWidth);
		invalidate();
	}

	public boolean isEmpty() {
		return empty;
	}

	public void reset() {
		path.reset();
		empty = true;
		invalidate();
		if (listener != null)
			listener.onReset();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getHistorySize(); i++)
				path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
			path.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			// A tap without moving leaves a dot, drawn by the round cap of this zero-length line.
			path.lineTo(x, y);
			if (empty) {
				empty = false;
				if (listener != null)
					listener.onDrawn();
			}
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}
}
