/*
 * Hosts a center page (the PageView child) and up to two side panels laid out at the left and
 * right edges, where a horizontal drag pulls the page aside to reveal a panel.
 * onInterceptTouchEvent and onTouchEvent turn drags into moveBy calls. moveBy clamps the shared
 * offset (positive reveals the left panel, negative the right), updates panel visibility and
 * z-order, and derives curlWidth and curlShift. While offset is nonzero and a snapshot exists,
 * drawChild paints that snapshot, taken by captureBitmap when a drag starts, instead of the live
 * page, and adds a mirrored curl strip and gradient shadows. On release the remaining distance is
 * handed to scroller.
 */
package com.taltador.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 从一侧移入视图，手势左右切换，中心界面带卷边效果
 */
public class CurlMenuView extends ViewGroup {

    /**
     * Position of the last handled touch event; reset on each applied move, so the next dx is
     * relative to the previous event, not to the initial press.
     */
    private int downX = 0;
    private int downY = 0;
    /**
     * Settled page: 0 center, 1 left panel open, 2 right panel open; chosen on release and used by
     * moveBy to pick clamping bounds.
     */
    private int page = 0;
    /**
     * 1 once a drag has passed touchSlop and this view is moving the page; reset to 0 on up or
     * cancel in onTouchEvent.
     */
    private int dragMode = 0;
    /**
     * Horizontal displacement of the page in pixels, from minOffset (right panel fully shown) to
     * maxOffset (left panel fully shown); 0 means closed.
     */
    int offset = 0;
    /**
     * Edge the current gesture started from: 1 left edge, 2 right edge, 0 when closing an open
     * panel.
     */
    private int direction = 0;
    boolean tracking = false;
    /**
     * Share of the absolute offset drawn as the curl strip; the rest becomes curlShift, so below
     * the cap curlWidth plus curlShift equals the offset.
     */
    float curlRatio = 0.8F;
    PageScroller scroller = new PageScroller(this);
    boolean isAnimating = false;
    boolean isLocked = false;
    private VelocityTracker velocityTracker;
    private int maxFlingVelocity;
    private int minFlingVelocity;
    private float density;
    private int viewMargin;
    private int shadeWidth;
    private int touchWidth;
    private int touchSlop;
    private PageView pageView; // 中心Content界面
    private View leftView; // 左侧Content界面
    private View rightView; // 右侧Content界面
    private Bitmap pageBitmap;
    int maxCurlWidth;
    private Drawable shadowLeft;
    private Drawable shadowRight;
    private Drawable curlShadowLeft;
    private Drawable curlShadowRight;
    private int frontView = 0; // 当前显示的View (0 中心, 1 左侧, 2 右侧)
    int curlWidth;
    int maxOffset; // 左视图Offset偏移最大值
    int minOffset; // 右视图Offset偏移最大值
    int curlShift;

    public CurlMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Converts dp sizes to pixels with +0.5 rounding, e.g. density 2 gives shadeWidth 16 and
     * maxCurlWidth 80.
     */
    public CurlMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        viewMargin = (int)(50.0F * density + 0.5F);
        shadeWidth = (int)(8.0F * density + 0.5F);
        touchWidth = (int)(8.0F * density + 0.5F);
        maxCurlWidth = (int)(40.0F * density + 0.5F);
        Log.d("CurlMenuView", (new StringBuilder("int  mViewMargin = ")).append(viewMargin).append(", mShadeWidth = ").append(shadeWidth).append(", mTouchWidth = ").append(touchWidth).toString());
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        // One color array serves both edge shadows; only the gradient orientation is mirrored
        // between them.
        int colors1[] = {0, 1140850688, -2013265920};
        shadowLeft = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors1);
        shadowRight = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors1);
        // The curl gradients repeat the same color at both ends, so they read the same from either
        // side of the strip.
        int colors2[] = {-2013265920, 0, -2013265920};
        curlShadowLeft = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors2);
        curlShadowRight = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors2);
    }

    /**
     * 取布局中的子视图: PageView 为中心界面，其余依次为左侧、右侧界面
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first non-PageView child becomes leftView and any later one replaces rightView, so
        // with more than three children the last one wins.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof PageView)
                pageView = (PageView) child;
            else if (leftView == null)
                leftView = child;
            else
                rightView = child;
        }
    }

    /**
     * Clamps a child width to the parent size minus marginSize and builds an exact spec; negative
     * layout widths also fall back to that maximum. Example: parent 1080, margin 540, layout width
     * 600 gives 540.
     */
    private static int measureSpecFor(int parentMeasureSpec, int marginSize, int layoutDimen) {
        int parentDimen = MeasureSpec.getSize(parentMeasureSpec);
        int max = Math.max(0, parentDimen - marginSize);
        if (layoutDimen > max || layoutDimen < 0)
            layoutDimen = max;
        return MeasureSpec.makeMeasureSpec(layoutDimen, 0x40000000);
    }

    /**
     * 截取pageView的快照
     */
    private void captureBitmap() {
        // After recycleBitmap pageBitmap is null, so each drag start takes a fresh snapshot of the
        // page as it currently looks.
        recycleBitmap();
        if (pageBitmap != null)
            return;
        View view = pageView;
        // Focus and pressed state are cleared first so that highlight states are not baked into
        // the snapshot.
        view.clearFocus();
        view.setPressed(false);
        boolean willNotCache = view.willNotCacheDrawing();
        view.setWillNotCacheDrawing(false);
        int color = view.getDrawingCacheBackgroundColor();
        view.setDrawingCacheBackgroundColor(0);
        // A cache built earlier with a nonzero background color is discarded so the rebuild uses
        // the zero color set above.
        if (color != 0)
            view.destroyDrawingCache();
        view.buildDrawingCache();
        Bitmap cacheBitmap = view.getDrawingCache();
        Bitmap bitmap;
        if (cacheBitmap == null) {
            bitmap = null;
            Log.e("BitmapUtils", (new StringBuilder("failed getViewBitmap(")).append(view).append(")").toString(), new RuntimeException());
        } else {
            // The cache bitmap is copied before the cache is destroyed, because drawChild keeps
            // drawing pageBitmap after this method returns.
            bitmap = Bitmap.createBitmap(cacheBitmap);
            view.destroyDrawingCache();
            view.setWillNotCacheDrawing(willNotCache);
            view.setDrawingCacheBackgroundColor(color);
        }
        // On failure pageBitmap stays null, and drawChild then draws the live page without any
        // curl.
        pageBitmap = bitmap;
    }

    /**
     * 切换页面. 0: 中间Content, 1: 左侧界面, 2: 右侧界面
     *
     * @param currentPage int
     */
    private void setPage(int currentPage) {
        if (page != currentPage) {
            page = currentPage;
        }
    }

    /**
     * 释放缓存Bitmap
     */
    private void recycleBitmap() {
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
    }

    /**
     * 设置当前显示的视图到前台显示优先级最高. 0: 中心内容, 1: 左侧界面, 2: 右侧界面
     *
     * @param frontView int
     */
    private synchronized void setFrontView(int frontView) {
        // Acts only on a change; bringToFront moves the chosen child to the end of the child list,
        // so it draws above its siblings.
        if (this.frontView != frontView) {
            switch (frontView) {
                case 0: // 0: 中心内容
                    if (pageView != null)
                        pageView.bringToFront();
                    break;
                case 1: // 1: 左侧界面
                    if (leftView != null)
                        leftView.bringToFront();
                    break;
                case 2: // 2: 右侧界面
                    if (rightView != null)
                        rightView.bringToFront();
                    break;
                default:
                    break;
            }
            this.frontView = frontView;
        }
    }

    /**
     * 复位中间Content界面
     */
    private void snapBack() {
        // Sets the settled page to center and asks scroller to travel the whole remaining offset
        // back to 0.
        int delta = -offset;
        setPage(0);
        scroller.startScroll(delta);
    }

    final void moveBy(int delta) {
        if (delta == 0)
            return; //没有位移
        // The new offset is clamped before anything else so visibility, z-order and curl sizes
        // below are all computed from the bounded value.
        int currentOffset = offset;
        currentOffset += delta;
        // 限定偏移边界
        if (direction == 1 && page == 0 || page == 1 && direction == 0) { // 左边滑入滑出
            if (currentOffset > maxOffset)
                currentOffset = maxOffset;
            if (currentOffset < 0)
                currentOffset = 0;
        } else if (direction == 2 && page == 0 || page == 2 && direction == 0) { // 右边滑入滑出
            if (currentOffset < minOffset)
                currentOffset = minOffset;
            if (currentOffset > 0)
                currentOffset = 0;
        } else { // 其他情况
            if (currentOffset > maxOffset)
                currentOffset = maxOffset;
            if (currentOffset < minOffset)
                currentOffset = minOffset;
        }
        // 显示或隐藏左右界面
        if ((offset >= 0 && currentOffset < 0) || (offset <= 0 && currentOffset > 0)) {
            if (currentOffset < 0) {
                if (leftView != null)
                    leftView.setVisibility(View.GONE);
                if (rightView != null)
                    rightView.setVisibility(View.VISIBLE);
            } else {
                if (leftView != null)
                    leftView.setVisibility(View.VISIBLE);
                if (rightView != null)
                    rightView.setVisibility(View.GONE);
            }
        }
        if (currentOffset == 0) {
            if (leftView != null)
                leftView.setVisibility(View.GONE);
            if (rightView != null)
                rightView.setVisibility(View.GONE);
        }
        // 当前对用户显示上最顶层的View
        if (currentOffset >= maxOffset) {
            setFrontView(1); //左侧界面
        } else if (currentOffset <= minOffset) {
            setFrontView(2); //右侧界面
        } else {
            setFrontView(0); //中间
        }
        // 设置卷边宽度和平移位置
        curlWidth = (int)((float)Math.abs(currentOffset) * curlRatio + 0.5F);
        if (curlWidth > maxCurlWidth) {
            curlWidth = maxCurlWidth;
            curlShift = (int)((1.0F - curlRatio) / curlRatio * (float)Math.abs(maxCurlWidth) + 0.5F);
        } else {
            curlShift = (int)((float)Math.abs(currentOffset) * (1.0F - curlRatio) + 0.5F);
        }
        // The field is written last because the crossing test above compares the old offset with
        // the new one.
        offset = currentOffset;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        System.currentTimeMillis();
        super.dispatchDraw(canvas);
        // 画投影
        int offset = this.offset;
        // Draws a shadow just outside the page edge at page left plus offset, or page right plus
        // offset, drawn after all children.
        if (offset != 0) {
            // The shadow is placed against the page's edge, in this view's own coordinates,
            // shifted by offset.
            int paddingLeft = pageView.getLeft();
            int width = pageView.getRight();
            if (this.offset > 0) {
                offset += paddingLeft;
                shadowLeft.setBounds(offset - shadeWidth, 0, offset, getHeight());
                shadowLeft.draw(canvas);
            } else if (this.offset < 0) {
                offset += width;
                shadowRight.setBounds(offset, 0, offset + shadeWidth, getHeight());
                shadowRight.draw(canvas);
            }
        }
        System.currentTimeMillis();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        return super.dispatchTouchEvent(ev);}

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Only the center page is replaced by its snapshot; side panels draw normally.
        if (child == pageView) {
            if (offset != 0 && pageBitmap != null) {
                // Live drawing of the page is switched off while the snapshot stands in for it,
                // and switched back on in the branch that draws the page normally.
                pageView.setDrawingEnabled(false);
                int offset = this.offset;
                Bitmap pageBitmap = this.pageBitmap;
                Rect clipRect = new Rect();
                int left = child.getLeft();
                int right = child.getRight();
                // The flat part of the page: for a positive offset the columns left of left+offset
                // are hidden, so the panel underneath shows through.
                if (offset > 0) {
                    clipRect.set(left + offset, child.getTop(), right, child.getBottom());
                } else {
                    clipRect.set(left, child.getTop(), offset + right, child.getBottom());
                }
                canvas.save();
                canvas.clipRect(clipRect);
                canvas.drawBitmap(pageBitmap, 0.0F, 0.0F, null);
                canvas.restore();
                //画卷边
                offset = this.offset;
                pageBitmap = this.pageBitmap;
                clipRect = new Rect();
                left = child.getLeft();
                right = child.getRight();
                int tx;
                if (offset > 0) {
                    // The mirror maps x to width-x, then tx shifts it, so a screen column X shows
                    // bitmap column 2*offset-curlShift-X. Example: offset 50, curlShift 10,
                    // curlWidth 40 make the strip 50..90 show columns 40 down to 0 reversed, like
                    // a folded-back page.
                    tx = offset * 2 - curlShift - child.getWidth();
                    offset += left;
                    clipRect.set(offset, child.getTop(), curlWidth + offset, child.getBottom());
                } else {
                    tx = offset * 2 + curlShift + child.getWidth();
                    offset += right;
                    clipRect.set(offset - curlWidth, child.getTop(), offset, child.getBottom());
                }
                int width = this.pageBitmap.getWidth();
                int height = this.pageBitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.preScale(-1F, 1.0F, width / 2, height / 2);
                matrix.postTranslate(tx, 0.0F);
                canvas.save();
                canvas.clipRect(clipRect);
                canvas.drawBitmap(pageBitmap, matrix, null);
                // Overlays the curl strip with a fixed color, and the clip limits it to the strip.
                canvas.drawColor(-1711276033);
                // tx is reused as a width threshold: with maxCurlWidth 80 it is 53, and narrower
                // curls get the plain edge gradient instead of the curl gradient.
                tx = maxCurlWidth * 2 / 3;
                if (this.offset > 0) {
                    if (curlWidth < tx) {
                        shadowRight.setBounds(clipRect);
                        shadowRight.draw(canvas);
                    } else {
                        curlShadowRight.setBounds(clipRect);
                        curlShadowRight.draw(canvas);
                    }
                } else if (curlWidth < tx) {
                    shadowLeft.setBounds(clipRect);
                    shadowLeft.draw(canvas);
                } else {
                    curlShadowLeft.setBounds(clipRect);
                    curlShadowLeft.draw(canvas);
                }
                canvas.restore();
                // 画边部投影
                offset = this.offset;
                left = child.getLeft();
                right = child.getRight();
                // Adds an edge shadow just past the curl's outer edge, at page edge plus offset
                // plus or minus curlWidth.
                if (this.offset > 0) {
                    offset += left + curlWidth;
                    shadowRight.setBounds(offset, 0, offset + shadeWidth, getHeight());
                    shadowRight.draw(canvas);
                } else if (this.offset < 0) {
                    offset += right - curlWidth;
                    shadowLeft.setBounds(offset - shadeWidth, 0, offset, getHeight());
                    shadowLeft.draw(canvas);
                }
                // Returning true reports this frame as drawn without calling super, so the page's
                // own drawing is skipped.
                return true;
            } else {
                pageView.setDrawingEnabled(true);
                return super.drawChild(canvas, child, drawingTime);
            }
        } else {
            return super.drawChild(canvas, child, drawingTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Frees the snapshot's pixel memory when the view leaves the window.
        recycleBitmap();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (pageView == null)
            return false;
        boolean isIntercepted = false;
        int action = event.getAction() & 0xff;
        int x = (int)event.getX();
        int y = (int)event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN: // 手指刚触摸屏幕
                this.downX = x;
                this.downY = y;
                // From the center page, only a press within touchWidth of either edge arms
                // tracking, and the edge sets the direction.
                if (page == 0) {
                    if (dragMode == 0 && (x < touchWidth || x > getWidth() - touchWidth)) {
                        if (x < touchWidth) {
                            direction = 1;
                        } else {
                            direction = 2;
                        }
                        tracking = true;
                    }
                } else if (page == 1) {
                    // With the left panel open the exposed page lies right of x = offset; a press
                    // there arms tracking to close, while presses on the panel go to the panel.
                    int px = 0;
                    if (leftView != null) {
                        px = offset;
                    }
                    if (x > px) {
                        direction = 0;
                        tracking = true;
                    }
                } else if (page == 2) {
                    // With the right panel open the exposed page lies left of getWidth()+offset,
                    // so only presses there arm tracking.
                    int px = 0;
                    if (rightView != null) {
                        px = getWidth() + offset;
                    }
                    if (x < px) {
                        direction = 0;
                        tracking = true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL: // 手势取消
            case MotionEvent.ACTION_UP: // 手指离开屏幕
                tracking = false;
                break;

            case MotionEvent.ACTION_MOVE: // 手指在屏幕上移动
                if (tracking) {
                    int dx = x - downX;
                    if (dragMode != 1) { // 不是用户控制拖拉状态
                        // Only the horizontal distance is tested. Past touchSlop the snapshot is
                        // taken and the gesture is stolen from the children; onTouchEvent then
                        // receives the following events.
                        if (Math.abs(dx) > touchSlop) { // 拖拉滑出手势
                            dragMode = 1;
                            downX = x;
                            downY = y;
                            captureBitmap();// 获取中心界面的快照
                            isIntercepted = true;
                        }
                    } else {
                        isIntercepted = true;
                    }
                }
                break;
            default:
                break;
        }
        return isIntercepted;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The page fills this view; the side panels take their measured widths at the matching
        // edges, and those widths become the offset bounds used by moveBy.
        int paddingRight = right - left;
        int paddingBottom = bottom - top;
        if (pageView != null)
            pageView.layout(0, 0, paddingRight, paddingBottom);
        if (leftView != null) {
            paddingRight = leftView.getMeasuredWidth();
            leftView.layout(0, 0, paddingRight, paddingBottom);
            maxOffset = paddingRight;
        }
        if (rightView != null) {
            paddingRight = rightView.getMeasuredWidth();
            rightView.layout(getWidth() - paddingRight, 0, getWidth(), paddingBottom);
            minOffset = -paddingRight;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (pageView != null)
            pageView.measure(widthMeasureSpec, heightMeasureSpec);
        // Passing half the width as marginSize caps each side panel at half this view's width,
        // e.g. 540 px out of 1080.
        int halfWidthSize = widthSize / 2;
        if (leftView != null) {
            ViewGroup.LayoutParams layoutParams = leftView.getLayoutParams();
            if (layoutParams == null)
                layoutParams = new ViewGroup.LayoutParams(-2, -1);
            int widthMeasureSpec2 = measureSpecFor(widthMeasureSpec, halfWidthSize, layoutParams.width);
            leftView.measure(widthMeasureSpec2, heightMeasureSpec);
        }
        if (rightView != null) {
            ViewGroup.LayoutParams layoutParams = rightView.getLayoutParams();
            if (layoutParams == null)
                layoutParams = new ViewGroup.LayoutParams(-2, -1);
            int rightMeasureSpec = measureSpecFor(widthMeasureSpec, halfWidthSize, layoutParams.width);
            rightView.measure(rightMeasureSpec, heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker is obtained lazily and fed every event, including the down, so the release
        // velocity covers the whole gesture.
        if (pageView == null)
            return false;
        int x, action, dx;
        action = event.getAction() & 0xFF;
        x = (int) event.getX();
        int y = (int) event.getY();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: // 手指刚触摸屏幕
                downX = x;
                downY = y;
                if (page == 0) { // 中心界面
                    if (dragMode == 0) { //没有拖动操作
                        // Returning false on the down for a center-page press away from the edges
                        // declines the gesture, so this view receives no more of it.
                        if (x > touchWidth && x < getWidth() - touchWidth) {
                            return false; // 不在左、右边缘，由子组件处理
                        }
                        if (x < touchWidth) {
                            direction = 1;
                        } else {
                            direction = 2;
                        }
                    }
                } else if (page == 1) { // 左侧界面
                    int px = 0;
                    if (leftView != null) {
                        px = offset;
                    }
                    if (x < px) {
                        return false; // 不拦截，由子组件处理
                    }
                    direction = 0;
                } else if (page == 2) { // 右侧界面
                    int px = 0;
                    if (rightView != null) {
                        px = getWidth() + offset;
                    }
                    if (x > px) {
                        return false; // 不拦截，由子组件处理
                    }
                    direction = 0;
                }
                break;
            case MotionEvent.ACTION_CANCEL: // 手势取消
            case MotionEvent.ACTION_UP: // 手指离开屏幕
                if (dragMode == 1) { // 用户控制的惯性拖动
                    final VelocityTracker v = velocityTracker;
                    final int pointerId = event.getPointerId(0);
                    // Velocity is in pixels per second and capped at maxFlingVelocity; a fling's
                    // sign picks opening or closing regardless of how far the page has moved.
                    v.computeCurrentVelocity(1000, maxFlingVelocity);
                    float vel = v.getXVelocity(pointerId);
                    if (Math.abs(vel) > minFlingVelocity) {
                        int delta;
                        if (offset > 0) { //左侧界面
                            if (vel > 0) { // 向右快滑动
                                delta = maxOffset - offset;
                                setPage(1);
                            } else { // 向左快滑动
                                delta = -offset;
                                setPage(0);
                            }
                        } else if (offset < 0) { // 右侧界面
                            if (vel < 0) { // 向左快滑动
                                delta = minOffset - offset;
                                setPage(2);
                            } else { // 向右快滑动
                                delta = -offset;
                                setPage(0);
                            }
                        } else { // 已复位
                            delta = 0;
                            setPage(0);
                        }
                        scroller.startScroll(delta);
                    } else {
                        // A slow release settles by the halfway rule. Example: maxOffset 400 and
                        // offset 250 is past 200, so 150 more opens the left panel; offset 150
                        // snaps back by -150.
                        if (offset > 0) { // 左侧界面
                            if (offset > maxOffset / 2) {
                                int relDx = maxOffset - offset;
                                setPage(1);
                                scroller.startScroll(relDx);
                            } else {
                                snapBack();
                            }
                        } else if (offset < 0) { // 右侧界面
                            if (offset < minOffset / 2) {
                                int relDx = minOffset - offset;
                                setPage(2);
                                scroller.startScroll(relDx);
                            } else {
                                snapBack();
                            }
                        } else { // 已复位
                            setPage(0);
                        }
                    }
                }
                // Reset for every up or cancel, whether or not a drag happened, so the next press
                // starts from a clean state.
                tracking = false;
                dragMode = 0; // 切换到无操作动作
                direction = 0;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_MOVE: // 手指在屏幕上移动
                dx = x - downX;
                // Each move applies only the change since the previous event, and moveBy clamps
                // it.
                if (dragMode == 1) { // 用户控制中
                    moveBy(dx);
                    downX = x;
                    downY = y;
                } else { // 不是用户控制拖拉状态
                    // The slop distance itself is not applied: downX is reset here, so the page
                    // starts moving from the point where the drag was recognized.
                    if (Math.abs(dx) > touchSlop) { // 拖拉滑出手势
                        dragMode = 1;
                        downX = x;
                        downY = y;
                        captureBitmap();
                        return true;
                    }
                }
                break;
        }
        return true;
    }
}
