/*
 * A slide-out container with a left panel, a right panel, a content view on top, and a shade layer
 * just under the content. A panel opens by scrolling the content view's contents horizontally.
 * Negative scrollX reveals the left panel, fully open at minus its width, and positive scrollX
 * reveals the right one. onInterceptTouchEvent claims a gesture once a horizontal move passes
 * touchSlop, onTouchEvent follows the finger, and release settles the content through
 * scrollContentTo, Scroller and computeScroll. leftView, rightView and contentView must all be set
 * before any touch or toggle, since those paths read them directly.
 */
package com.syvovan.iWeather;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class SlidingMenu extends RelativeLayout {
  private Context context; 
  private int touchSlop;				//判定为拖动的阈值  
  /**
   * Each ACTION_DOWN seen by onInterceptTouchEvent resets this to false; it turns true there only
   * after a qualifying horizontal move.
   */
  private boolean dragging = true;     //拖动状态  
  private float lastX,lastY;            //上次触摸点的坐标  
  private boolean leftOpened = false;			//左面板打开后的状态，初始为关闭  
  /**
   * The open flags are set only by the toggle methods and cleared when a toggle or release closes
   * that panel. They decide whether the saved slide flags get restored.
   */
  private boolean rightOpened = false;		 
  private boolean leftEnabled = true;	//允许２方向拖动滑出的标志，默认左侧允许滑出　 
  private boolean rightEnabled = false;
  private View leftView; 
  private View rightView; 
  private View contentView; 
  /**
   * A screen-sized holder for the shade view. It scrolls with the content but trails it by 20
   * pixels, so a strip of shade shows at the content edge facing the open panel.
   */
  private RelativeLayout shadeLayout;
  private Scroller scroller;  
  private int screenWidth;
  private int screenHeight;
  /**
   * The toggles capture the slide flags here when opening a panel and put them back when that
   * panel closes.
   */
  private boolean savedLeftEnabled = true;
  private boolean savedRightEnabled  = false;
  /**
   * Created lazily in onTouchEvent and fed every event that reaches it.
   */
  private VelocityTracker velocityTracker;  
  
  public SlidingMenu(Context context) { 
    super(context); 
    init(context); 
  } 
 
  public SlidingMenu(Context context, AttributeSet attrs) { 
    super(context, attrs); 
    init(context); 
  } 
 
  public SlidingMenu(Context context, AttributeSet attrs, int defStyle) { 
    super(context, attrs, defStyle); 
    init(context); 
  } 
 
  /**
   * The context is cast to Activity to read the display size, so this view needs an Activity
   * context; any other context throws ClassCastException.
   */
  private void init(Context context) { 
    this.context = context;    
    shadeLayout = new RelativeLayout(context);
    scroller = new Scroller(getContext());
 
    ViewConfiguration conf = ViewConfiguration.get(getContext()); 
    touchSlop = conf.getScaledTouchSlop(); 
    
    Display d = ((Activity)context).getWindow().getWindowManager().getDefaultDisplay();
    screenWidth = d.getWidth(); 
    screenHeight = d.getHeight();
    LayoutParams lp = new LayoutParams(screenWidth, screenHeight);  
	lp.addRule(RelativeLayout.CENTER_IN_PARENT);  
	shadeLayout.setLayoutParams(lp);	
	
   
  } 
  
  // 获取左右侧面板的宽度 
  private int getLeftWidth() { return leftView == null ? 0 : leftView.getWidth(); } 
  /**
   * Both getters return zero when that side is unset, so the clamps and settle rules still work
   * with only one panel.
   */
  private int getRightWidth() { return rightView == null ? 0 : rightView.getWidth(); } 

  
  /**
   * The panel is added with WRAP_CONTENT width, so its measured width sets how far the content
   * slides to open it.
   */
  public final void setLeftMenu(View view) { 
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( 
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT); 
    addView(view, lp); 
    leftView = view; 
  } 
  
  /**
   * Aligned to the parent's right edge so that a positive content scroll reveals it.
   */
  public final void setRightMenu(View view) { 
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( 
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT); 
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
    addView(view, lp); 
    rightView = view; 
  } 
  
  /**
   * Should be called after the panel setters: the shade layer and then the content are added on
   * top, and bringToFront keeps the content uppermost. The shade uses the screen size read in
   * init.
   */
  public final void setContentMenu(View view) { 
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( 
        ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT
       ); 
    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(screenWidth,screenHeight);    
    lp2.addRule(RelativeLayout.CENTER_IN_PARENT); 
    View shade = new View(context);   
    
    shade.setBackgroundDrawable(getResources().getDrawable(R.drawable.shade_bg));
    shadeLayout.addView(shade,lp2);
    addView(shadeLayout,lp2);
    addView(view, lp); 
    contentView = view; 
    contentView.bringToFront();
  } 
  
  // 设置是否可滑出 
  public final void setSlideEnabled(boolean leftEnable,boolean rightEnable) {
    leftEnabled = leftEnable;   
    rightEnabled = rightEnable; 
  } 
  
  // 判断左右侧面版是否可见 
  public final boolean isLeftMenuOpen() { 
    // Only an exact match counts, so a panel caught mid-drag or mid-animation reports as closed.
    int scrollx = contentView.getScrollX(); 
    return scrollx == -leftView.getWidth(); 
  } 

  public final boolean isRightMenuOpen() { 
    int scrollx = contentView.getScrollX(); 
    return scrollx == rightView.getWidth(); 
  } 
  
  // 按Scroller的进度滚动内容视图和阴影层  
  @Override  
  public void computeScroll() {  
      // invalidate keeps asking for frames until the Scroller finishes. The same 20-pixel shade
      // offset is used in onTouchEvent.
      if(!scroller.isFinished()){  
          if(scroller.computeScrollOffset()){
        	  int oldX = contentView.getScrollX();  
   	          int oldY = contentView.getScrollY();  
  	          int x = scroller.getCurrX();  
  	          int y = scroller.getCurrY(); 

  	       if(oldX != x || oldY != y) {
  	    	  if (contentView != null) {
  	    		contentView.scrollTo(x, y);	
  	    		if (x<0) shadeLayout.scrollTo(x+20, y);
  	    		else shadeLayout.scrollTo(x-20, y);
  	    	  }   
  	       }
         }  
         invalidate();  
      }
  }  
  
  // 平滑缓慢地将内容视图移动x距离  
  private void scrollContentTo(int x){  
       // startScroll takes a distance, not a target, so x is added to the current scroll. For
       // example, scrollX −120 with x −80 ends at −200. The animation lasts 500 ms.
       scroller.startScroll(contentView.getScrollX(), contentView.getScrollY(),  
       x, contentView.getScrollY(), 500);  
       invalidate();  
  }
  
  
  // 平滑地打开或关闭左右侧面板 
  public final void toggleLeftMenu() { 
    // Acts only when the content is fully closed (0) or fully open (minus the width); at any other
    // scroll, such as mid-animation, the call does nothing. Opening saves the slide flags and
    // allows only left sliding; closing scrolls by +width back to 0 and restores the flags.
    int right = leftView.getWidth(); 
    int scrollx = contentView.getScrollX(); 
    if (scrollx == 0){ 
      leftView.setVisibility(View.VISIBLE); 
      rightView.setVisibility(View.INVISIBLE); 
      scrollContentTo(-right); 
      savedLeftEnabled = leftEnabled;
      savedRightEnabled = rightEnabled;
      leftOpened = true;      
      setSlideEnabled(true,false);
    } else if (scrollx == -right){ 
      scrollContentTo(right);
      if(leftOpened) {
    	leftOpened = false;
    	setSlideEnabled(savedLeftEnabled, savedRightEnabled);
      }
    } 
  } 
  /**
   * Mirrors toggleLeftMenu. From 0 it scrolls by +width to open; from +width it scrolls by −width
   * to close.
   */
  public final void toggleRightMenu() { 
    int right = rightView.getWidth(); 
    int scrollx = contentView.getScrollX(); 
    if (scrollx == 0){ 
      leftView.setVisibility(View.INVISIBLE); 
      rightView.setVisibility(View.VISIBLE); 
      scrollContentTo(right); 
      savedLeftEnabled = leftEnabled;
      savedRightEnabled = rightEnabled;
      rightOpened = true;      
      setSlideEnabled(false,true);
    } else if (scrollx == right){ 
      scrollContentTo(-right);
      if(rightOpened) {
    	rightOpened = false;
    	setSlideEnabled(savedLeftEnabled, savedRightEnabled);
      }
    } 
  } 
  
  @Override  
  public boolean onInterceptTouchEvent(MotionEvent event) {  
      // Returning true sends the rest of the gesture to onTouchEvent instead of the child views,
      // which happens once dragging is set.
      int action = event.getAction();  
      float x = event.getX();   
      float y = event.getY();   
   
      switch(action) {  
      case MotionEvent.ACTION_DOWN:  
          lastX = x;    
          lastY = y;  
          dragging = false;  
         
          if(leftEnabled){
        	  leftView.setVisibility(View.VISIBLE);
              rightView.setVisibility(View.INVISIBLE); 
          }
          // When both sides are enabled, this block runs last, so the right menu ends up visible
          // until a drag in onTouchEvent shows the side it reveals.
          if(rightEnabled){
        	  leftView.setVisibility(View.INVISIBLE);
              rightView.setVisibility(View.VISIBLE); 
          }
          break;    
      case MotionEvent.ACTION_MOVE:  
          // A move counts only if its horizontal distance exceeds touchSlop and the vertical
          // distance. For example, with a slop of 16, 30 right and 10 down qualifies, but 30 right
          // and 40 down does not. A drag then starts on a move toward the enabled side, or on any
          // move while that panel is partly open. lastX is reset so onTouchEvent measures from
          // that point.
          if (touchSlop < Math.abs(x - lastX) && Math.abs(x - lastX) > Math.abs(y -lastY)) {
            if (leftEnabled){
            	if(contentView.getScrollX() < 0) {
            		dragging = true;
            		lastX = x;
            	}
            	else if (x - lastX > 0){
            	  dragging = true;
            	  lastX = x;
            	} 
            } 
            if(rightEnabled){
            	if(contentView.getScrollX() > 0) {            		
            		dragging = true;
                	lastX = x;
            	}
            	else if (x - lastX < 0){
                	  dragging = true;
                	  lastX = x;
                	}
            	
            }
                  
          }  
          break;  
      }  
   
      return dragging;  
  }  
  
  
    
  @Override  
  public boolean onTouchEvent(MotionEvent event) {
   if(velocityTracker == null){
	velocityTracker = VelocityTracker.obtain();	
   }
   // Every event, including the down, feeds the tracker so the release velocity covers the whole
   // drag.
   velocityTracker.addMovement(event);

   int action = event.getAction();  
   float x = event.getX();   
   float y = event.getY();   
   // 活动坐标  
   float scrollByX = 0.0f;              
   switch(action) {  
   case MotionEvent.ACTION_DOWN:  
	   // A new touch stops any running settle animation, so the drag starts from wherever the
	   // content is now.
	   if(!scroller.isFinished()) {
	       scroller.abortAnimation();              
       }              
       lastX = x;  
       lastY = y;
       // While a menu is open, a touch landing on the menu is refused so the menu itself
       // gets the events.
       if (contentView.getScrollX()==-getLeftWidth() && lastX < getLeftWidth()) 
    	   return false;
       if (contentView.getScrollX()==getRightWidth() && lastX > getWidth() - getRightWidth()) 
    	   return false;
       
      break;  
       
   case MotionEvent.ACTION_MOVE:  
      if(dragging) {
        // A leftward finger move makes scrollByX positive, which raises scrollX toward the right
        // panel.
        scrollByX = lastX - x;      //上次到现在为止应该位移的大小  
        lastX = x;  
   
        // 计算新的滚动位置并限制在面板范围内     
        float newScrollX = contentView.getScrollX() + scrollByX;  
        // With only one side enabled, scrolling past 0 toward the other side stops at 0. When the
        // content is already on one side and keeps moving that way, the scroll is held between 0
        // and that panel's width. For example, with a left width of 200, scrollX −50 and a finger
        // move 180 right give −230, which is clamped to −200.
        if (leftEnabled && !rightEnabled && newScrollX > 0) newScrollX = 0;
        if (rightEnabled && !leftEnabled && newScrollX<0) newScrollX = 0;
        if(scrollByX < 0 && contentView.getScrollX() < 0) {
        	if (newScrollX > 0) {
        		newScrollX = 0;
        	}
        	else if(newScrollX < -getLeftWidth()) {
        		newScrollX = -getLeftWidth();
        	}
        }
        else if(scrollByX > 0 && contentView.getScrollX() > 0) {
        	if (newScrollX < 0) {
        		newScrollX = 0;
        	}
        	else if(newScrollX > getRightWidth()) {
        		newScrollX = getRightWidth();
        	}        	
        }
        // With both sides enabled, the visible panel follows the sign of the scroll and replaces
        // the choice made at ACTION_DOWN.
        if (leftEnabled && rightEnabled) {
        	leftView.setVisibility(newScrollX < 0 ? View.VISIBLE : View.INVISIBLE);
        	rightView.setVisibility(newScrollX > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if (contentView != null) {
        	 contentView.scrollTo((int)newScrollX, contentView.getScrollY()); 
        	 if (newScrollX<0) shadeLayout.scrollTo((int)newScrollX+20, contentView.getScrollY()); 
        	 else shadeLayout.scrollTo((int)newScrollX-20, contentView.getScrollY()); 
        }       
      }		   
      break;  
        
   case MotionEvent.ACTION_UP:  
   case MotionEvent.ACTION_CANCEL: 
        if(dragging) {  
            VelocityTracker tracker = velocityTracker;  
            // Velocity is in pixels per 100 ms. Beyond ±50, a fling decides open or closed;
            // otherwise the half-width rule does. For example, with a left width of 200 and a slow
            // release at −120, −120 is past −100, so deltaX is −80 and the panel opens fully.
            tracker.computeCurrentVelocity(100);  
            // 返回速度的水平分量  
            float xVelocity = tracker.getXVelocity();  
            // 去得当前的容器位移  
            int scrollX = contentView.getScrollX();  
            // 需要继续滚动的距离  
            int deltaX;
   
            // 左菜单的判定    
            if(scrollX <= 0 && leftEnabled){  
                // A positive velocity is a rightward fling, which opens the left panel. A leftward
                // fling closes it and restores the saved flags if a toggle opened it.
                if(xVelocity > 50.0f) {  
                    deltaX = -getLeftWidth() - scrollX;  
                } else if(xVelocity < -50.0f) {  
                    deltaX = - scrollX;  
                    if(leftOpened) {
                	  leftOpened = false;
                	  setSlideEnabled(savedLeftEnabled,savedRightEnabled);           	  
                    }                    
                } else {  
                    if(scrollX < -getLeftWidth() / 2) {       //若超过菜单一半则显示菜单，否则关闭菜单  
                        deltaX = -getLeftWidth() - scrollX;  
                    } else if(scrollX >= -getLeftWidth() / 2) {  
                        deltaX = - scrollX;  
                        if(leftOpened) {
                      	  leftOpened = false;
                      	  setSlideEnabled(savedLeftEnabled, savedRightEnabled);                	  
                        }                         
                    } else {  
                        deltaX = 0;  
                    }  
                }  
   
            } else {  
                // At scrollX 0 with both sides enabled, the right-side block below also runs, and
                // its deltaX replaces the one set here.
                deltaX = 0;  
            }  
   
            // 右菜单的判定    
            if(scrollX >= 0 && rightEnabled){  
                if(xVelocity < -50.0f) {  
                    deltaX = getRightWidth() - scrollX;  
                } else if(xVelocity > 50.0f) {  
                    deltaX = -scrollX;  
                    if(rightOpened) {
                  	  rightOpened = false;
                  	  setSlideEnabled(savedLeftEnabled,savedRightEnabled);                 	  
                    }                    
                } else {  
                    if(scrollX > getRightWidth() / 2) {       //若超过菜单一半则显示菜单，否则关闭菜单  
                        deltaX = getRightWidth() - scrollX;  
                    } else if(scrollX <= getRightWidth() / 2) {  
                        deltaX = - scrollX;	
                        if(rightOpened) {
                      	  rightOpened = false;
                      	  setSlideEnabled(savedLeftEnabled,savedRightEnabled);
                        }                         
                    } 
                }  
   
            }  
   
            // Settles by deltaX from the current scroll through the Scroller. A deltaX of 0 still
            // starts a zero-length scroll.
            scrollContentTo(deltaX);
        }  
   
        break;     
   }  
      // Apart from the early false returns on ACTION_DOWN, every event is claimed so the rest of
      // the gesture keeps arriving here.
      return true; 
  }
  
  
  @Override  
  public void scrollTo(int x, int y) {  
      // Queues a redraw after each scroll of this layout itself; scrolls of contentView go through
      // contentView's own scrollTo instead.
      super.scrollTo(x, y);  
      postInvalidate();  
  }  
   
}
