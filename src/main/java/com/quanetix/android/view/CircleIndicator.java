/*
 * Draws one circle per page of the attached ViewPager and fills the current page's circle. A
 * page-change listener calls update, which refreshes the content description and asks for a
 * redraw.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A dot for each page of a ViewPager, the current one filled.
 */
public class CircleIndicator extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager vp;

	public CircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.rgb(0x00, 0x69, 0x5c));
		paint.setStrokeWidth(3);
	}

	public void setViewPager(ViewPager vp) {
		this.vp = vp;
		vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				update();
			}
		});
		update();
	}

	private int count() {
		// This is zero with no pager or adapter, so onDraw then draws nothing.
		return vp == null || vp.getAdapter() == null ? 0 : vp.getAdapter().getCount();
	}

	private void update() {
		// With current item 1 of 5 pages this reads "2 / 5"; setViewPager must have run first.
		setContentDescription((vp.getCurrentItem() + 1) + " / " + count());
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Centers sit 4r apart and the row is centered on the width; with height 20, r is 5, and 3
		// pages draw at width/2 − 20, width/2 and width/2 + 20.
		float r = getHeight() / 4f;
		float x = getWidth() / 2f - (count() - 1) * 2 * r;
		for (int i = 0; i < count(); i++) {
			paint.setStyle(i == vp.getCurrentItem() ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(x + i * 4 * r, getHeight() / 2f, r, paint);
		}
	}
}
