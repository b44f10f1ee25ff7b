/*
 * Scales bitmaps to a given width and shows or hides the soft keyboard for an EditText, ignoring
 * any exception from the input method service.
 */
package fr.torralio.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Handy View functions...
 */
public final class ViewUtils {


	//-------------------------------------------------------------------------------------------------------------------------
	// Bitmap
	//-------------------------------------------------------------------------------------------------------------------------
	public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth) {
		// A source bitmap of width zero makes the divide below throw ArithmeticException.
		int w = bitmap.getWidth();
		// The height keeps the aspect ratio by multiplying before the integer divide; for example,
		// 200x100 scaled to width 50 gives 100*50/200 = 25.
		return Bitmap.createScaledBitmap(bitmap, newWidth, bitmap.getHeight() * newWidth / w, true);
	}


	//-------------------------------------------------------------------------------------------------------------------------
	// Keyboard
	//-------------------------------------------------------------------------------------------------------------------------
	public static void hideKeyboard(Context context, EditText view) {
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the view's application window token, so the keyboard for the window holding the
			// view is hidden.
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		} catch (Exception e) {
			// void;
		}
	}

	public static void showKeyboard(Context context, EditText view) {
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, 0);
		} catch (Exception e) {
			// void;
		}
	}
}
