package fr.torralio.android.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Simple image button that draws an outline when it has the focus.
 *
 */

public class ImageButton extends ImageView {
	
	/** Paint used to draw the focus outline.
	 */
	public static final Paint outlinePaint = new Paint();
	static {

		// Shared by every instance, so changing it changes the outline of all buttons at once.
		outlinePaint.setColor(0xff00ff00);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(1.0f);
	}


	// Flag if the button currently draws the focus outline.
	// This prevents redundant repainting.
	private boolean focused = false;
	
	/**
	 *  Standard constructors
	 * @param context
	 * @param attrs
	 */
	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public ImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	// Prepare the view.
	private void initView() {
		setFocusable(true);
		// Without this the view may skip onDraw, and the outline would never appear.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (focused) {
			// Draw the focus outline.
			final float margin = 1.0f;
			// With a width of 100, the rectangle spans x from 1 to 98.
			canvas.drawRect(margin, margin, getWidth() - 2 * margin, getHeight() - 2 * margin, outlinePaint);
		}
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// A view that is not focusable never shows the outline, even on gaining focus.
		boolean focusSignal = isFocusable() && gainFocus;
		if (focusSignal != focused) {
			// Redraw only if mode change.
			focused = focusSignal;
			postInvalidate();
		}
	}
}
