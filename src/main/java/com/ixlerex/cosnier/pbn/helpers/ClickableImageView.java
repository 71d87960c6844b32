package com.ixlerex.cosnier.pbn.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.OverScroller;

import androidx.core.view.ViewCompat;

public class ClickableImageView extends ImageView {
    /**
     * Coordinate click listener.
     *
     * Interface definition for a callback to be invoked
     * when the image view is clicked.
     */

    public interface OnCoordClickListener {
        void onCoordClick( View view, float x, float y );
    }

    /**
     * Click listener instance.
     */

    private OnCoordClickListener clickListener;
    public void setOnClickCoordListener( OnCoordClickListener l ) { clickListener = l; }

    /**
     * Content rectangle where image could be placed.
     * Typically it is equal to view frame rectangle without padding insets.
     */

    private RectF contentRect = new RectF();

    /**
     * Current image size, in pixels.
     */

    private PointF imageSize = new PointF(0, 0);

    /**
     * Current image scroll offset, in pixels.
     */

    public float offsetX, offsetY;

    /**
     * Current image zooming value.
     */

    public float zoom;

    /**
     * Flag which indicates that view is in scrolling state now.
     */

    private boolean scrollActive = false;

    /**
     * Point used to temporary store scroller offset during scrolling operation.
     */
    private PointF lastScrollPoint = new PointF(0, 0);

    /**
     * 'Magnifier' rectangle highlights current visible portion.
     */

    private RectF magnifierRect = new RectF();

    /**
     * Thumbnail rectangle where is image placed.
     */

    private RectF thumbRect = new RectF();
    private Rect thumbSourceRect = new Rect();

    /**
     * Minimum zooming value. Set to the zoom that fits the image into the view.
     */

    private float minZoom = 1.0f;

    /**
     * Zooming limit. Used for user interaction.
     */

    private float zoomLimit = 8;

    /**
     * The maximum zooming value, relative to the fit-to-view zoom.
     */

    private float maxZoom = 8;
    public float getMaxZoom() { return maxZoom; }
    /**
     * Only fitToSize reads maxZoom. A new value changes zoomLimit at the next fit, when an image
     * is set or the size changes, not immediately.
     */
    public void setMaxZoom( float maxZoom ) {
        this.maxZoom = maxZoom;
    }

    /**
     * Screen density ratio.
     */

    private float density = 1.0f;

    /**
     * Scale factor value used for keyboard (+), (-) and mouse wheel zooming.
     */

    private float zoomStep = (float)Math.sqrt(2.0);

    /**
     * Showing cursor flag.
     */

    private boolean showCursor = false;
    public boolean getShowCursor() { return showCursor; }
    public void setShowCursor( boolean show ) {
        showCursor = show;
    }

    /**
     * Current cursor location.
     */

    private PointF cursorLocation = new PointF(0, 0);

    /**
     * Picture source.
     */

    private Bitmap image;

    /**
     * Brush and pen.
     */

    private Paint paint = null;

    /**
     * Clamp image panning values.
     */

    private void clampPan() {
        // A zero width is replaced by 1 only for the aspect ratios below, to avoid dividing by
        // zero. minX and minY still use the real sizes.
        float contentWidth = contentRect.width();
        float contentHeight = contentRect.height();

        if ( contentWidth == 0 ) {
            contentWidth = contentHeight = 1;
        }

        float boundsWidth = imageSize.x;
        float boundsHeight = imageSize.y;

        if ( boundsWidth == 0 ) {
            boundsWidth = boundsHeight = 1;
        }

        float contentAspect = contentHeight / contentWidth;
        float imageAspect = boundsHeight / boundsWidth;
        float minX = contentRect.width() - boundsWidth * zoom;
        float minY = contentRect.height() - boundsHeight * zoom;

        // On the axis the image fills at fit zoom, the offset stays within [min, 0]. On the other
        // axis, an image smaller than the view is centred. For example, view height 1920 and an
        // image 400 px tall at zoom 2.16 give minY 1056 and offsetY 528.
        if ( contentAspect > imageAspect ) {
            if ( offsetX < minX ) {
                offsetX = minX;
            } else if ( offsetX > 0 ) {
                offsetX = 0;
            }

            if ( minY > 0 ) {
                offsetY = minY / 2;
            } else if ( offsetY > 0 ) {
                offsetY = 0;
            } else if ( offsetY < minY ) {
                offsetY = minY;
            }
        } else {
            if ( offsetY < minY ) {
                offsetY = minY;
            } else if ( offsetY > 0 ) {
                offsetY = 0;
            }

            if ( minX > 0 ) {
                offsetX = minX / 2;
            } else if ( offsetX > 0 ) {
                offsetX = 0;
            } else if ( offsetX < minX ) {
                offsetX = minX;
            }
        }
    }

    /**
     * Keep focus location (corresponding to camera movement to user finger).
     */

    private void keepFocusPoint( float centerX, float centerY, float oldZoom ) {
        // Same as offset = center - (center - offset) * zoom / oldZoom, which keeps the image
        // point under the center fixed. For example, center 100, offset 0 and zoom going from 1 to
        // 2 give offset -100. The image point stays at (100 - 0) / 1 = (100 + 100) / 2 = 100.
        float dx = centerX - offsetX;
        offsetX = dx + offsetX - dx * zoom / oldZoom;
        float dy = centerY - offsetY;
        offsetY = dy + offsetY - dy * zoom / oldZoom;
    }

    /**
     * Clamp current zoom value to be inside allowed bounds.
     */

    private void clampZoom() {
        // If zoomLimit were below minZoom, Math.max makes minZoom win.
        zoom = Math.max(minZoom, Math.min(zoom, zoomLimit));
    }

    /**
     * Fit picture to size by given dimensions. Calculate corresponding zoom and offsets.
     */

    private void fitToSize( float width, float height )
    {
        // Does nothing while the image or the target size is empty, so zoom and offsets stay as
        // they were.
        if ( imageSize.x > 0 && imageSize.y > 0 && width > 0 && height > 0 ) {
            float newOffsetX = 0;
            float newOffsetY = 0;
            float viewAspect = height / width;
            float boundsAspect = imageSize.y / imageSize.x;

            // Fits the axis on which the image is relatively wider and centres along the other.
            // For example, a 1080x1920 view and a 500x400 image give zoom 2.16 and offsetY (1920 -
            // 864) / 2 = 528.
            if ( viewAspect > boundsAspect ) {
                zoom = width / imageSize.x;    // fit to width
                newOffsetY = ( height - imageSize.y * zoom ) / 2;
            }
            else {
                zoom = height / imageSize.y;   // fit to height
                newOffsetX = ( width - imageSize.x * zoom ) / 2;
            }

            // The fit zoom becomes the lower bound, and the limit is maxZoom times it: 2.16 * 8
            // gives 17.28.
            minZoom = zoom;
            zoomLimit = zoom * maxZoom;

            offsetX = newOffsetX;
            offsetY = newOffsetY;
        }
    }

    /**
     * Fit picture to fit current content rectangle.
     */

    public void fitToView()
    {
        fitToSize( contentRect.width(), contentRect.height() );
    }

    /**
     * Scroll image content by given parameters considering zoom.
     */

    public void scrollBy( float dx, float dy ) {
        // Offsets move opposite to the scroll distance, so the image follows the finger.
        offsetX -= dx;
        offsetY -= dy;

        clampZoom();
        clampPan();
        invalidate();
    }

    /**
     * Change the current cursor location.
     */

    public void setCursorLocation( float x, float y ) {
        cursorLocation.set( x, y );
    }

    /**
     * Computing the scrolling.
     */

    @Override
    public void computeScroll() {
        // Scroller positions are negated offsets (see onFling). Their increase is passed to
        // scrollBy, which subtracts it from the offsets.
        boolean scroll = scroller.computeScrollOffset();

        if ( scroll ) {
            // On the first frame of an animation, the start position seeds lastScrollPoint. The
            // first delta is then measured from where the fling began, not from an earlier
            // animation.
            if ( !scrollActive ) {
                lastScrollPoint.x = scroller.getStartX();
                lastScrollPoint.y = scroller.getStartY();
            }

            float dx = scroller.getCurrX() - lastScrollPoint.x;
            float dy = scroller.getCurrY() - lastScrollPoint.y;

            lastScrollPoint.x = scroller.getCurrX();
            lastScrollPoint.y = scroller.getCurrY();

            scrollBy(dx, dy);
        }

        // Remembered so the next frame knows whether the animation was already running.
        scrollActive = scroll;
    }

    /**
     * Scroller to implement scrolling animation.
     */

    private OverScroller scroller;

    /**
     * Get the cursor location in the painting.
     * @return point with coordinates.
     */

    public PointF getCursorLocation() { return cursorLocation; }

    /**
     * Pinch detector to handle zooming.
     */

    private ScaleGestureDetector scaleDetector;

    /**
     * Gesture detector to handle scrolling, detail zooming, etc.
     */

    private GestureDetector gestureDetector;

    public ClickableImageView( Context context, AttributeSet attrs )
    {
        super(context, attrs);

        initView(context);
    }

    public ClickableImageView( Context context )
    {
        super( context );

        initView(context);
    }

    /**
     * Initialize view. Use context for detecting metrics.
     */

    private void initView( Context context ) {
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // density is assigned here, before onDraw uses it; the stroke is 1 dp wide.
        paint.setStrokeWidth( 1 * (density = getResources().getDisplayMetrics().density));
        paint.setDither(true);
        paint.setAntiAlias(true);

        // No padding, so the content rectangle set in onSizeChanged covers the whole view.
        setPadding( 0, 0, 0, 0 );

        scroller = new OverScroller( context );

        scaleDetector = new ScaleGestureDetector( context, new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScale( ScaleGestureDetector scaleGestureDetector ) {
                float centerX = scaleGestureDetector.getFocusX();
                float centerY = scaleGestureDetector.getFocusY();

                float zoomFactor = scaleGestureDetector.getScaleFactor();
                float prevZoom = zoom;
                // Zoom is clamped before the focus is kept, so the offset correction uses the zoom
                // actually applied.
                zoom *= zoomFactor;

                clampZoom();
                keepFocusPoint( centerX, centerY, prevZoom );
                clampPan();

                invalidate();

                return true;
            }

            @Override
            public boolean onScaleBegin( ScaleGestureDetector scaleGestureDetector ) { return true; }

            @Override
            public void onScaleEnd( ScaleGestureDetector scaleGestureDetector ) { }
        });

        gestureDetector = new GestureDetector( context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown( MotionEvent e ) {
                // A new touch stops any running fling, so the image does not keep moving under the
                // finger.
                scroller.forceFinished( true );

                ViewCompat.postInvalidateOnAnimation( ClickableImageView.this);

                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float minX = contentRect.width() - imageSize.x * zoom;
                float minY = contentRect.height() - imageSize.y * zoom;

                scroller.forceFinished( true );
                // Scroller coordinates are negated offsets, so the range 0..-minX corresponds to
                // offsets from 0 down to minX.
                scroller.fling( - (int)offsetX, - (int)offsetY, (int)-velocityX, (int)-velocityY,
                                0, - (int)minX, 0, - (int)minY );

                ViewCompat.postInvalidateOnAnimation( ClickableImageView.this);

                return true;
            }

            @Override
            public boolean onDoubleTap( MotionEvent e ) {
                float centerX = e.getX();
                float centerY = e.getY();

                float prevZoom = zoom;
                // Doubling past the limit jumps back to the fitted zoom, and clampPan then
                // restores the fitted position.
                zoom *= 2;
                if ( zoom > zoomLimit ) {
                    zoom = minZoom;
                } else {
                    clampZoom();
                    keepFocusPoint( centerX, centerY, prevZoom );
                }

                clampPan();
                invalidate();

                return true;
            }

            @Override
            public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
                scrollBy(distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed( MotionEvent e ) {
                if ( clickListener != null ) {
                    // Maps view coordinates to image pixels. A tap at x 300 with offsetX -100 and
                    // zoom 2 reports x 200.
                    float x = ( e.getX() - offsetX ) / zoom;
                    float y = ( e.getY() - offsetY ) / zoom;

                    clickListener.onCoordClick( ClickableImageView.this, x, y );
                }

                return super.onSingleTapConfirmed( e );
            }
        });

        // Focusable, so that key events reach onKeyUp.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Draw the view with it's components.
     */

    @Override
    public void onDraw( Canvas canvas ) {
        // The transform applies only to the drawable. It is restored before the cursor and
        // thumbnail are drawn, so those stay in view coordinates.
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(zoom, zoom);

        Drawable drawable = getDrawable();

        if ( drawable != null ) {
            drawable.draw( canvas );
        }

        canvas.restore();

        // Draws four 10 dp ticks with a 2 dp gap around a 2 dp circle, at the cursor's image
        // position mapped into the view.
        if ( showCursor ) {
            paint.setColor( Color.RED );

            float x = cursorLocation.x * zoom + offsetX;
            float y = cursorLocation.y * zoom + offsetY;
            float size = 2 * density;
            float length = 10 * density;

            canvas.drawLine( x, y - size - length, x, y - size, paint );
            canvas.drawLine( x - size - length, y, x - size, y, paint );
            canvas.drawLine( x, y + size + length, x, y + size, paint );
            canvas.drawLine( x + size + length, y, x + size, y, paint );
            canvas.drawCircle( x, y, size, paint );
        }

        // The thumbnail and magnifier appear only when zoomed in beyond the fitted view.
        if ( zoom > minZoom ) {
            paint.setColor( Color.RED );

            // scale makes the image's longer side 20% of the matching content side. For example,
            // content width 1080 and a 500x400 image give scale 0.432. The thumbnail is then 216 x
            // 172.8, inset 10 dp from the bottom right corner.
            float fitScale = ( imageSize.x > imageSize.y ) ? contentRect.width() / imageSize.x
                    : contentRect.height() / imageSize.y;

            float scale = fitScale * 0.2f;
            float dx = density * 10;
            float dy = density * 10;

            thumbRect.set(  contentRect.right - dx - imageSize.x * scale,
                    contentRect.bottom - dy - imageSize.y * scale,
                    contentRect.right - dx,
                    contentRect.bottom - dy );

            canvas.drawRect( thumbRect, paint );

            thumbSourceRect.set( 0, 0, (int)imageSize.x, (int)imageSize.y );

            if ( image != null ) {
                canvas.drawBitmap( image, thumbSourceRect, thumbRect, paint );
            }

            // The visible area in image pixels, from -offset / zoom to (content - offset) / zoom,
            // is mapped into the thumbnail with the same scale.
            magnifierRect.set(  thumbRect.left + ( -offsetX / zoom ) * scale,
                    thumbRect.top + ( -offsetY / zoom ) * scale,
                    thumbRect.left + ( contentRect.width() - offsetX ) * scale / zoom,
                    thumbRect.top + ( contentRect.height() - offsetY ) * scale / zoom );

            canvas.drawRect( magnifierRect, paint );
        }
    }

    /**
     * Set new image to be displayed.
     *
     * @param bm Bitmap source image should be fit to display.
     */

    @Override
    public void setImageBitmap( Bitmap bm ) {
        // imageSize must be set before fitToView. A null bitmap keeps the previous size and zoom.
        if ( bm != null ) {
            imageSize.x = bm.getWidth();
            imageSize.y = bm.getHeight();

            fitToView();
        }

        // Kept for drawing the thumbnail.
        image = bm;

        super.setImageBitmap( bm );
    }

    /**
     * Assign size of the view and fit picture to.
     *
     * @param w Width of the content rectangle.
     * @param h Height of the content rectangle.
     * @param oldw Old width.
     * @param oldh Old height.
     */

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        super.onSizeChanged( w, h, oldw, oldh );

        // contentRect is updated first. Every size change refits the image and drops the current
        // zoom and pan.
        contentRect.set( 0, 0, w, h );
        fitToSize( w, h );
    }

    /**
     * Handle touch events.
     *
     * @param e A touch screen event.
     * @return Value signaling that event had been handled.
     */

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent( MotionEvent e )
    {
        // Both detectors see every event: the gesture detector is called before the ||, so
        // short-circuiting cannot skip it.
        boolean handled = scaleDetector.onTouchEvent( e );
        handled = gestureDetector.onTouchEvent( e ) || handled;

        return handled || super.onTouchEvent( e );
    }

    /**
     * Handle generic events (mostly mouse events) caused by mouse gestures (zooming).
     * @param e A motion event.
     * @return Value signaling that event had been handled.
     */

    @Override
    public boolean onGenericMotionEvent( MotionEvent e )
    {
        if ( ( e.getSource() & InputDevice.SOURCE_CLASS_POINTER ) != 0 )
        {
            switch ( e.getAction() ) {
                case MotionEvent.ACTION_SCROLL:
                    float factor = 1; float value = e.getAxisValue( MotionEvent.AXIS_VSCROLL );

                    // Wheel up zooms in and wheel down zooms out by sqrt(2), so two notches double
                    // or halve the zoom. A zero axis value is consumed without change.
                    if ( value > 0 ) {
                        factor = zoomStep;
                    } else if ( value < 0 ) {
                        factor = 1 / zoomStep;
                    } else {
                        return true;
                    }

                    zoomAt( factor, e.getX(), e.getY() );
                    return true;
            }
        }

        return super.onGenericMotionEvent( e );
    }

    /**
     * Handle keyboard key-up events.
     *
     * @param keyCode The number of pressed key.
     * @param e A key event.
     * @return Value signaling that event had been handled.
     */

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent e )
    {
        char c = (char)e.getUnicodeChar();
        float factor = 1;

        if ( c == '+' ) {
            factor = zoomStep;
        } else if ( c == '-' ) {
            factor = 1 / zoomStep;
        } else {
            return super.onKeyUp( keyCode, e );
        }

        // Keyboard zoom is centred on the middle of the view.
        zoomAt( factor, getWidth() / 2f, getHeight() / 2f );
        return true;
    }

    /**
     * Zoom image by given scale factor and center point.
     *
     * @param factor Zooming factor value.
     * @param centerX X-coordinate of the center point.
     * @param centerY Y-coordinate of the center point.
     */

    private void zoomAt( float factor, float centerX, float centerY )
    {
        float prevZoom = zoom;
        zoom = prevZoom * factor;

        // At a bound, zoom snaps to the limit and the focus point is not kept; only clampPan
        // repositions the image.
        if ( zoom > zoomLimit ) {
            zoom = zoomLimit;
        } else if ( zoom < minZoom ) {
            zoom = minZoom;
        } else {
            clampZoom();
            keepFocusPoint( centerX, centerY, prevZoom );
        }

        clampPan();
        invalidate();
    }
}
