package fr.torralio.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * TextView bound with a capacity of changing it's zoom level.
 * This could be done by key-down events managed as :
 * * KEYCODE_VOLUME_UP : zoom in.
 * * KEYCODE_VOLUME_DOWN : zoom out.
 * * KEYCODE_DPAD_CENTER : resize the font to the default size.
 *
 *
 */

public class ZoomableTextView extends TextView {

	private float zoomFactor=1.2f;
	private float defaultTextSize;

	public ZoomableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Read after super so it holds the size set from attributes, in pixels; the center key
		// restores it.
		defaultTextSize=this.getTextSize();
	}

	public ZoomableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		defaultTextSize=this.getTextSize();
	}

	// Handle the volume up and down keys to modify the font size,
	// and the center key to restore the default size.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Pixel units match getTextSize; each step multiplies, so 20px becomes 24px and volume
			// down returns it to 20px.
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getTextSize()*zoomFactor);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getTextSize()/zoomFactor);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
			break;
		default: return super.onKeyDown(keyCode, event);
		}
		// Marks these keys as handled so they are not passed on.
		return true;
	}

}
