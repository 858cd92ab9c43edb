/*
 * Extends PagedView with a second paging mode chosen by pagingMode. In mode 1, each override
 * passes straight to PagedView. In any other mode, pages are reached through animateToPage, and
 * computeScroll eases the scroll position toward targetScrollX. initScroller is where pagingMode
 * is set and where, for mode 0, the Scroller with PageInterpolator is built.
 */
package com.taltador.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class SmoothPagedView extends PagedView {
    /**
     * A negative time constant: after 0.016 s of elapsed time, the factor in computeScroll is
     * exp(ln 0.75) = 0.75.
     */
    private static final float decayConstant =(float)( 0.016 / Math.log(0.75f));
	private float durationFactor;
    private Interpolator interpolator;
    private float swipeBaseVelocity;
	int pagingMode;


    public SmoothPagedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmoothPagedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pagingTouchSlop=false;
        // in smooth mode computeScroll updates the scroll position itself
        deferScrollUpdate=!(pagingMode==1);
    }

    private void animateToPage(int whichPage, boolean immediate) {
        // Clamps to a valid page, so with four pages, 7 becomes 3. deltaPages is at least 1, so
        // even the current page animates.
        whichPage = Math.max(0, Math.min(whichPage, getChildCount() - 1));
        int deltaPages = Math.max(1, Math.abs(whichPage - currentScreen));
        int newX = getPageOffset(whichPage) - getRelativePageOffset(whichPage) - currentScrollX;
        // 100 ms per page plus 100 ms: moving two pages gives 300 here, before the extra time
        // added below.
        int duration = (int) (((deltaPages + 1) * 100));
        if (! scroller.isFinished()) {
            scroller.abortAnimation();
        }

        if (immediate) {
            ((PageInterpolator) interpolator).setDistance(deltaPages);
        } else {
            ((PageInterpolator) interpolator).disableSettle();
        }

        int velocity = Math.abs(0);

        if (velocity > 0) {
            duration += (duration / (velocity / swipeBaseVelocity)) * durationFactor;
        } else {
            duration += 100;
        }
        scrollToPage(whichPage, newX, duration);
    }

    @Override
    protected final void initScroller() {
    	super.initScroller();
        pagingMode=1;
        if(pagingMode==0){
        swipeBaseVelocity = 2500.0f;
        durationFactor = 0.4f;
        interpolator = new PageInterpolator();
        scroller = new Scroller(getContext(), interpolator);}
    }

    @Override
    protected final void snapToPage(int newPage, int velocity) {
    	if(pagingMode==1){
    		super.snapToPage(newPage,velocity);
    	}else{
    		animateToPage(newPage,true);
    	}
    }

    @Override
    public void computeScroll() {
        if(pagingMode==1){
        	super.computeScroll();
        }else{
    	// Runs only when computeScrollHelper returns false and touchState is 1. Each frame moves
    	// the share d1 of the gap to targetScrollX, which is three quarters of it after 16 ms, and
    	// keeps redrawing while the gap before the step exceeds one pixel.
    	if(!computeScrollHelper()&&touchState==1){
    		float t,d1,d;
    		t = System.nanoTime() / 1e9f;//a float with the nanosecond accuracy of the timer, in seconds
    		d1=  (float) Math.exp((t - smoothingTime) / decayConstant);
    		d=targetScrollX - currentScrollX;
	        scrollTo(Math.round(currentScrollX + d1 * d), getScrollY());
	        smoothingTime = t;
	        if (d> 1.f || d < -1.f) {
	            invalidate();
	        }
    	}//end if
        }//end if compute else if;
    }

	@Override
	protected final void setCurrentPage(int currentPage) {
		if(pagingMode==1){
			super.setCurrentPage(currentPage);
		}else {
			animateToPage(currentPage, false);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@Override
	protected final void snapToNearestPage() {
		if(pagingMode==1){
			super.snapToNearestPage();
		}else{
			snapToPage(getNearestPage(), 0);
		}
    }
}
