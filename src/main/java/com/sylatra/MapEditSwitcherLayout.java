/*
 * Holds the two editor views in one frame, either showing one child full size with the rest laid
 * out past the right edge, or splitting the space evenly between all children. The split runs side
 * by side when the frame is wider than tall and stacked otherwise. Changing the primary child or
 * the split mode asks for a new layout.
 */
package com.sylatra;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MapEditSwitcherLayout extends FrameLayout {

	private int primaryIndex;
	private boolean splitted;
	/**
	 * Only the very first non-primary child placed in single mode goes one pixel inside the right
	 * edge; afterwards every hidden child sits fully outside.
	 */
	boolean firstLayoutPending = true;

	public MapEditSwitcherLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPrimaryIndex(int primaryIndex) {
		this.primaryIndex = primaryIndex;
		requestLayout();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		// Bounds are turned into width and height so children are placed relative to this frame.
		r -= l;
		b -= t;
		l = 0;
		t = 0;
		if (!splitted) {
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				final int childWidth = child.getMeasuredWidth();
				final int childHeight = child.getMeasuredHeight();
				if (i == primaryIndex) {
					child.layout(l, t, l + childWidth, t + childHeight);
				} else {
					// On that first pass the child overlaps the frame by one pixel, for example
					// from 1079 to 2159 in a 1080-wide frame.
					if (firstLayoutPending)
						child.layout(r - 1, t, r + childWidth - 1, t + childHeight);
					else
						child.layout(r, t, r + childWidth, t + childHeight);
					firstLayoutPending = false;
				}
			}
		} else {
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				final int childWidth = child.getMeasuredWidth();
				final int childHeight = child.getMeasuredHeight();
				child.layout(l, t, l + childWidth, t + childHeight);
				// Each child moves along by its size plus one, which leaves a one-pixel gap
				// between the views.
				if (getMeasuredWidth() > getMeasuredHeight())
					l += childWidth + 1;
				else
					t += childHeight + 1;
			}
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(splitted)
		{
			int count = getChildCount();
			if (getMeasuredWidth() > getMeasuredHeight()) {
				// Each child gets an exact equal share: a 1000-pixel-wide frame with two children
				// gives each 500 px, and integer division drops any remainder.
				int childWidth = getMeasuredWidth() / count;
				for (int i = 0; i < count; i++) {
					View child = this.getChildAt(i);
					child.measure(MeasureSpec.makeMeasureSpec(childWidth,
							MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			} else {
				int childHeight = getMeasuredHeight() / count;
				for (int i = 0; i < count; i++) {
					View child = this.getChildAt(i);
					child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							childHeight, MeasureSpec.EXACTLY));
				}
			}
		}
	}

	public void setSplitted(boolean splitted) {
		// A layout is requested only when the mode actually changes.
		if(this.splitted != splitted) {
			this.splitted = splitted;
			requestLayout();
		}
	}
}
