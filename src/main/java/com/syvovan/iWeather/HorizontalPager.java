/*
 * Lays the children out in a row, each measured and placed at exactly the pager's size, and moves
 * between them by scrolling its own content. Touches are intercepted once a drag passes the touch
 * slop; onTouchEvent then follows the finger and, on release, picks a page and calls showPage,
 * which starts a Scroller animation that computeScroll plays frame by frame. currentPage is the
 * page chosen last, not necessarily where the scroll stands now.
 */
package com.syvovan.iWeather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, each as wide as the pager. A swipe moves to the next or previous page: a
 * fling faster than 500 px/s, or else a drag past half a page.
 */
public class HorizontalPager extends ViewGroup {
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private PageListener pageListener;
	private int currentPage = 0;
	private int touchSlop;
	private float lastX;
	private float downX;
	private boolean dragging = false;

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPageListener(PageListener l) {
		pageListener = l;
	}

	/**
	 * Scrolls to the page, clamped to the pages there are, and tells the listener.
	 */
	public void showPage(int index) {
		// Example: with 3 pages, 5 becomes 2 and -1 becomes 0; with no pages the upper bound is
		// -1, so any index becomes 0.
		index = Math.max(0, Math.min(index, getChildCount() - 1));
		currentPage = index;
		int dx = index * getWidth() - getScrollX();
		// The animation lasts |dx| ms, one millisecond per pixel, so a 480 px move takes 480 ms.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
		invalidate();
		if (pageListener != null) {
			// The listener hears every call, even one that snaps back to the page already shown.
			pageListener.updateDots(index);
		}
	}

	public void setCurrentPage(int index) {
		showPage(index);
	}

	public boolean isFirstPage() {
		return currentPage == 0;
	}

	public boolean isLastPage() {
		return currentPage >= getChildCount() - 1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// A page shown before the first layout, or a new width, puts the page back in place.
		if (scroller.isFinished()) {
			scrollTo(currentPage * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			// Asks for another frame, so the next offset is applied until the Scroller finishes.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			downX = lastX;
			// Touching while a page is still moving takes the gesture at once, so the finger
			// catches the moving page.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger left raises the scroll, which is clamped between the first and
			// last page.
			int newX = getScrollX() + (int) (lastX - x);
			int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
			scrollTo(Math.max(0, Math.min(newX, maxX)), 0);
			lastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity in pixels per second; it is positive when the finger moved right, which
			// goes back a page.
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getXVelocity();
			// Recycled and cleared, so the next gesture obtains a fresh tracker.
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			if (velocity > 500 && currentPage > 0) {
				showPage(currentPage - 1);
			} else if (velocity < -500 && currentPage < getChildCount() - 1) {
				showPage(currentPage + 1);
			} else {
				// Otherwise the nearest page is chosen: width 480 and scrollX 250 give (250 + 240)
				// / 480 = 1.
				showPage((getScrollX() + getWidth() / 2) / getWidth());
			}
			break;
		}
		return true;
	}
}
