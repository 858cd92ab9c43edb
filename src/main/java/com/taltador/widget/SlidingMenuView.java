/*
 * Lays a content view over optional left and right menu views and slides it sideways to expose one
 * menu at a time. contentOffset is the content's horizontal position: a positive value exposes the
 * left menu, up to leftMaxOffset, and a negative value exposes the right menu, down to
 * rightMaxOffset. Both limits come from the menus' widths in onLayout. onInterceptTouchEvent
 * decides when a horizontal drag starts. onTouchEvent then moves the content through offsetContent
 * and, on release, hands the remaining distance to SlidingScroller. The toggle methods do the same
 * from code, and menuState records which menu the last open or close chose.
 */
package com.taltador.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

/**
 * Container whose content view slides sideways to reveal a left and/or right menu.
 */
public class SlidingMenuView extends ViewGroup{
	private static final Interpolator sInterpolator = new SlidingInterpolator();
	private static final int SCROLL_NONE=0;
	private static final int SCROLL_DRAG=1;
	private static final int MENU_CLOSED = 0;
	private static final int MENU_OPEN_LEFT = 1;
	private static final int MENU_OPEN_RIGHT = 2;

	View leftView;//左边菜单布局View
	View rightView;//右边菜单布局View
	View contentView;//内容布局View
	/**
	 * Current position of the content's left edge in pixels; zero means both menus are covered.
	 */
	int contentOffset;
	int leftMaxOffset;
	int rightMaxOffset;
	/**
	 * Passed as padding when the menus are measured, so a menu gets at most the parent width less
	 * 50 dp; at density 2 that is 100 px less.
	 */
	int menuWidth;
	int shadowWidth;
	/**
	 * Width of the strip at each side where a touch may start opening a menu while both are
	 * closed.
	 */
	int edgeSize;
	private int downX=0;//用户点击X座标
	private int downY=0;//用户点击Y座标
	private int dragMode=0;
	private int menuState=0;
	boolean dragArmed=false;
	SlidingScroller scroller=new SlidingScroller(this);
	Drawable leftShadow;
	Drawable rightShadow;
	boolean enabled=false;
	boolean leftDragEnabled=false;
	boolean rightDragEnabled=false;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;

	public SlidingMenuView(Context context) {
		this(context, null);
	}

	public SlidingMenuView(Context context, AttributeSet attrs) {
		super(context,attrs);
		DisplayMetrics mertic = context.getResources().getDisplayMetrics();
        menuWidth=(int)(50*mertic.density+0.5f);
		shadowWidth=(int)(10*mertic.density+0.5f);
		edgeSize=(int)(10*mertic.density+0.5f);
		 final ViewConfiguration configuration = ViewConfiguration.get(context);
		 touchSlop = configuration.getScaledTouchSlop();
		 minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		 maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		// Both shadows run from transparent to dark, with the right one mirrored, so each darkens
		// toward the content's edge.
		int[] colors = new int[] {0, 0x44000000, (int)0xaa000000};
		leftShadow =new GradientDrawable(Orientation.LEFT_RIGHT, colors);
		rightShadow =new GradientDrawable(Orientation.RIGHT_LEFT, colors);
	}
	private void setMenuState(int state){
		if(menuState!=state){
	  		menuState=state;
	  	}
	}
	/**
	 * Moves the content by dx pixels within rightMaxOffset..leftMaxOffset; contentView must be
	 * set. Before onLayout, or without a menu on one side, that side's limit is 0, so the content
	 * cannot move that way.
	 */
	private void offsetContent(int dx){
		if(dx==0) return;
		int offset=contentOffset+dx;
		// When the offset crosses zero, only the menu on the side being exposed stays visible:
		// from 0 with dx 30, the offset becomes 30, which shows the left menu and hides the right
		// one.
		if(contentOffset>=0&&offset<0||contentOffset<=0&&offset>0){
			if(offset>0) {
				if(leftView!=null)leftView.setVisibility(VISIBLE);
				if(rightView!=null)rightView.setVisibility(GONE);
			}else{
				if(leftView!=null)leftView.setVisibility(GONE);
				if(rightView!=null)rightView.setVisibility(VISIBLE);
			}
		}
		// With a 200 px left menu, an offset of 250 is clamped to 200.
		if(offset>leftMaxOffset){
			offset=leftMaxOffset;
		}
		if(offset<rightMaxOffset){
			offset=rightMaxOffset;
		}
		// The delta is taken from the real left edge, not the old contentOffset.
		int diff=offset-contentView.getLeft();
		contentOffset=offset;
		if(diff!=0){
			contentView.offsetLeftAndRight(diff);
		}
		invalidate();
	}
	private boolean isClosed(){
		return menuState==MENU_CLOSED;
	}
	private void openLeft(){
		// Distance still to travel: with leftMaxOffset 200 and the content at 50, the scroller is
		// given 150.
		int diff=leftMaxOffset-contentOffset;
		setMenuState(MENU_OPEN_LEFT);
		scroller.startScroll(diff);
	}
	private void openRight(){
		int diff=rightMaxOffset-contentOffset;
		setMenuState(MENU_OPEN_RIGHT);
		scroller.startScroll(diff);
	}
	private void closeMenu(){
		int diff=-contentOffset;
		setMenuState(MENU_CLOSED);
		scroller.startScroll(diff);
	}
	public final void setLeftView(View left) {
		leftView=left;
		
		// Menus are inserted at index 0 and the content is appended, so the content is drawn above
		// them.
		addView(leftView,0);
	}

	public final void setDragEnabled(boolean left,boolean right) {
		leftDragEnabled=left;
		rightDragEnabled=right;
	}

	public final boolean isLeftOpen() {
		return menuState==MENU_OPEN_LEFT;
	}

	public final void setRightView(View right) {
		rightView=right;
		addView(rightView,0);
	}

	public final boolean isRightOpen() {
		return menuState==MENU_OPEN_RIGHT;
	}

	/**
	 * Opens the left menu when both menus are shut; if either is open, closes it. Does nothing
	 * without a left view.
	 */
	public final void toggleLeftMenu() {
		if(leftView==null)return;
		if(isClosed()){
			openLeft();
		}else if(isRightOpen()){
			closeMenu();
		}else if(isLeftOpen()){
			closeMenu();
		}
	}

	public final void setContentView(View view) {
		contentView=view;
		addView(contentView);
	}

	public final void toggleRightMenu() {
		if(rightView==null)return;
		if(isClosed()){
			openRight();
		}else if(isRightOpen()){
			closeMenu();
		}else if(isLeftOpen()){
			closeMenu();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Shadows are drawn after the children, so they lie over the exposed menu just beside the
		// content's edge.
		super.dispatchDraw(canvas);
		int offs;
		if(contentOffset>0){
			offs=contentView.getLeft();
			leftShadow.setBounds(offs-shadowWidth, 0, offs, getHeight());
			leftShadow.draw(canvas);
		}else if(contentOffset<0){
			offs=contentView.getRight();
			rightShadow.setBounds(offs, 0, offs+shadowWidth, getHeight());
			rightShadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(contentView==null)return false;
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		int x=(int)event.getX();
		int y=(int)event.getY();
		int diff=0;
		boolean drag=false;
		switch(action){
		// Records the start point. Arms a drag if the press begins within edgeSize of either side
		// while closed, or on the visible part of the content while a menu is open.
		case MotionEvent.ACTION_DOWN:
			downX=x;
			downY=y;
			if(menuState==MENU_CLOSED){
				if(dragMode==SCROLL_NONE&&(x<edgeSize||x>getWidth()-edgeSize)){
					dragArmed=true;
				}
			}else if(menuState==MENU_OPEN_LEFT){
				int view=leftView!=null?contentView.getLeft():0;
				if(x>view){
					dragArmed=true;
				}
			}else if(menuState==MENU_OPEN_RIGHT){
				int view=rightView!=null?contentView.getRight():0;
				if(x<view){
					dragArmed=true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag is claimed once horizontal travel passes touchSlop and either the press was
			// armed or the direction matches an enabled side: rightward for the left menu,
			// leftward for the right one.
			if(dragArmed||leftDragEnabled||rightDragEnabled){
				diff=x-downX;
				if (dragMode != SCROLL_DRAG &&Math.abs(diff) > touchSlop&&(dragArmed|| 
						(diff>0&&leftDragEnabled)||(diff<0&&rightDragEnabled)  )) {
					dragMode=SCROLL_DRAG;
					// The start point moves to here, so onTouchEvent's first move does not jump by
					// the slop distance.
					downX=x;
					downY=y;
					drag=true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragArmed=false;
			break;
		default:
		    break;
		}//end switch
		// True only on the move that claims the drag; from then on, events go to onTouchEvent.
		return drag;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w,h=b-t;
		if(contentView !=null){
			// The content is laid out at its current offset, so a layout keeps an open menu open.
			contentView .layout(contentOffset, 0, r-l+contentOffset,b-t);
		}
		if(leftView!=null){
			w=leftView.getMeasuredWidth();
			leftView.layout(0,0, w, h);
			leftMaxOffset=w;
		}
		if(rightView!=null){
			
			w=rightView.getMeasuredWidth();
			rightView.layout(getWidth()-w,0,getWidth(),h);
			// Stored as a negative value: the content slides left by up to the right menu's width.
			rightMaxOffset=-w;
		}	
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(leftView!=null){
			LayoutParams param=leftView.getLayoutParams();
			if(param==null){
				// Without layout params, a menu is measured with wrap_content width and full
				// height.
				param=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
			}
			int widthSpec=ViewGroup.getChildMeasureSpec(widthMeasureSpec, menuWidth, param.width);
			leftView.measure(widthSpec, heightMeasureSpec);
		}
		if(rightView!=null){
			LayoutParams param=rightView.getLayoutParams();
			if(param==null){
				param=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
			}
			int widthSpec=ViewGroup.getChildMeasureSpec(widthMeasureSpec, menuWidth, param.width);
			rightView.measure(widthSpec, heightMeasureSpec);
		}
		if(contentView!=null){
			contentView.measure(widthMeasureSpec, heightMeasureSpec);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(contentView==null)return false;
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		int x=(int)event.getX();
		int y=(int)event.getY();
		boolean drag=true;
		int diff=0;
        // The tracker is created on first use, fed every event, and recycled on release.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker .addMovement(event);		
		switch(action){
		case MotionEvent.ACTION_DOWN:
			downX=x;
			downY=y;
			// Declines the gesture by returning false when the press lands away from the edges
			// while closed, or on an exposed menu while one is open.
			if(menuState==MENU_CLOSED){
				if(dragMode==SCROLL_NONE&&downX>edgeSize&&downX<getWidth()-edgeSize){
					drag=false;
					break;
				}
			}else if(menuState==MENU_OPEN_LEFT){
				int view=leftView!=null?contentView.getLeft():0;
				if(downX<view){
					drag=false;
					break;
				}
			}else if(menuState==MENU_OPEN_RIGHT){
				int view=rightView!=null?contentView.getRight():0;
				if(downX>view){
					drag=false;
					break;
				}
			}
			drag=true;
			break;
		case MotionEvent.ACTION_MOVE:
			diff=x-downX;
			drag=true;
			// Moves the content by the distance since the previous event and makes this point the
			// new reference.
			if(dragMode==SCROLL_DRAG){
				offsetContent(diff);
				downX=x;
				downY=y;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if(dragMode==SCROLL_DRAG){
	            final VelocityTracker velocityTracker = this.velocityTracker;
	            final int pointerId = event.getPointerId(0);
	            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
	            final float xVelocity = velocityTracker.getXVelocity(pointerId);
	            final float absVelocity = Math.abs(xVelocity);
	            // On a fling, direction decides. With the left side exposed, rightwards opens and
	            // leftwards closes. With the right side exposed, leftwards opens the right menu and
	            // rightwards closes. Shut, it stays closed.
	            if (absVelocity > minFlingVelocity) {
	            	int offset;
	            	if(contentOffset>0){
	            		if(xVelocity>0){
	            			offset=leftMaxOffset-contentOffset;
	            			setMenuState(MENU_OPEN_LEFT);
	            		}else{
	            			offset=-contentOffset;
	            			setMenuState(MENU_CLOSED);
	            		}
	            	}else if(contentOffset<0&&xVelocity<0){
            			offset=rightMaxOffset-contentOffset;
            			setMenuState(MENU_OPEN_RIGHT);
	            	}else{
            			offset=-contentOffset;
            			setMenuState(MENU_CLOSED);
	            	}
					scroller.startScroll(offset);
	            }else{
	            	if(contentOffset>0){
	            		// Without a fling, the nearest state wins: with leftMaxOffset 200,
	            		// releasing at 120 opens the menu and releasing at 80 closes it. The right
	            		// side mirrors this against rightMaxOffset/2.
	            		if(contentOffset>leftMaxOffset/2){
	            			openLeft();
	            		}else{
	            			closeMenu();
	            		}
	            	}else if(contentOffset<0){
	            		if(contentOffset<rightMaxOffset/2){
	            			openRight();
	            		}else{
	            			closeMenu();
	            		}
	            	}else{
	            		// Released exactly shut: the menu is closed.
	            		setMenuState(MENU_CLOSED);
	            	}//end else 
	            }//end else
			}//end if(dragmode)
			dragArmed=false;
			dragMode=SCROLL_NONE;
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
			break;
		default:
		    break;
		}//end switch
		if(!drag)return false;
		return true;
	}

}
