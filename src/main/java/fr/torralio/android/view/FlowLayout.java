/*
 * Wraps its children into rows with no spacing between them. onMeasure and onLayout walk the
 * children in the same order, skip GONE ones and apply the same row-break rule, so both must
 * change together or children would be placed outside the measured size. Each child keeps its
 * measured size and sits at the top of its row.
 */
package fr.torralio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right in rows, starting a new row when the next child
 * does not fit in the remaining width.
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Without a width bound everything goes on one row.
		final int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// x is the width used so far in the current row, rowHeight its tallest child, height the
		// sum of finished rows and width the widest row seen.
		int x = 0, rowHeight = 0, height = 0, width = 0;
		final int n = getChildCount();
		for (int i = 0; i < n; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			final int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// The x > 0 test lets a child wider than the row start a row on its own instead of
			// closing an empty row. With maxWidth 100 and widths 60, 50, 120: 60 fits; 60+50=110
			// opens row two at 50; 50+120 opens row three, where 120 stands alone, and width ends
			// at 120.
			if (x > 0 && x + w > maxWidth) {
				height += rowHeight;
				x = 0;
				rowHeight = 0;
			}
			x += w;
			rowHeight = Math.max(rowHeight, h);
			width = Math.max(width, x);
		}
		// The last row is only added here; with no visible children the content height stays 0.
		height += rowHeight;
		setMeasuredDimension(
				resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Coordinates are relative to this view, so r - l is its own width.
		final int left = getPaddingLeft(), right = r - l - getPaddingRight();
		int x = left, y = getPaddingTop(), rowHeight = 0;
		final int n = getChildCount();
		for (int i = 0; i < n; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			final int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// Same break rule as onMeasure, with x starting at the left padding instead of 0.
			if (x > left && x + w > right) {
				y += rowHeight;
				x = left;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
