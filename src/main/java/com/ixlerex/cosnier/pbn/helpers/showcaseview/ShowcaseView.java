package com.ixlerex.cosnier.pbn.helpers.showcaseview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlerex.cosnier.pbn.helpers.showcaseview.targets.Target;

/**
 * A help overlay: dims the window except for a circle around the target, and shows a title, a
 * text and one button. It starts hidden; show() makes it visible.
 */
public class ShowcaseView extends RelativeLayout {
    private final TextView titleView;
    private final TextView textView;
    private final Button button;
    private final LinearLayout card;

    private final float density;
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path overlayPath = new Path();
    private final int[] location = new int[2];

    private Target target = Target.NONE;
    private boolean blocksTouches = true;
    private boolean hideOnTouchOutside;

    private ShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;

        overlayPaint.setColor(0xB4000000);
        overlayPath.setFillType(Path.FillType.EVEN_ODD);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setColor(0xCCFFFFFF);

        titleView = new TextView(context);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);

        textView = new TextView(context);
        textView.setTextColor(0xFFEEEEEE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setPadding(0, dp(8), 0, 0);

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(24), dp(24), dp(24), dp(24));
        card.addView(titleView);
        card.addView(textView);
        addView(card);
        placeCard();

        button = new Button(context);
        button.setText(android.R.string.ok);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.setMargins(dp(16), dp(16), dp(16), dp(16));
        addView(button, lp);

        setVisibility(GONE);
    }

    public static class Builder {
        private boolean hideOnTouchOutside;
        private View.OnClickListener onClickListener;

        /**
         * Both are ignored: the showcase goes into the window of the root it is built over, and
         * there is only one style.
         */
        public Builder(Activity activity, boolean useNewStyle) {
        }

        public Builder hideOnTouchOutside() {
            hideOnTouchOutside = true;
            return this;
        }

        /**
         * Runs when the user presses the showcase's button.
         */
        public Builder setOnClickListener(View.OnClickListener listener) {
            onClickListener = listener;
            return this;
        }

        /**
         * Adds a hidden showcase covering root, in the window's decor view so that root's own
         * layout is left alone; a root not yet in its window gets it once it is.
         */
        public ShowcaseView buildOverFragmentDialog(ViewGroup root) {
            ShowcaseView view = new ShowcaseView(root.getContext());
            view.setHideOnTouchOutside(hideOnTouchOutside);
            view.button.setOnClickListener(onClickListener);
            Runnable addOverRoot = () -> ((ViewGroup) root.getRootView()).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (root.isAttachedToWindow()) {
                addOverRoot.run();
            } else {
                root.post(addOverRoot);
            }
            return view;
        }
    }

    public void setTarget(Target target) {
        setShowcase(target, false);
    }

    /**
     * animate is ignored; the circle moves at once.
     */
    public void setShowcase(Target target, boolean animate) {
        this.target = target != null ? target : Target.NONE;
        placeCard();
        invalidate();
    }

    public void setContentTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setContentText(CharSequence text) {
        textView.setText(text);
    }

    public void setButtonText(CharSequence text) {
        button.setText(text);
    }

    public void setButtonPosition(LayoutParams lp) {
        button.setLayoutParams(lp);
    }

    /**
     * Whether touches outside the button are kept from the views below.
     */
    public void setBlocksTouches(boolean blocksTouches) {
        this.blocksTouches = blocksTouches;
    }

    public void setHideOnTouchOutside(boolean hideOnTouchOutside) {
        this.hideOnTouchOutside = hideOnTouchOutside;
    }

    public void show() {
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Asks for no room of its own unless the size is exact, so a wrap_content dialog keeps the
        // size of its content. The decor view then measures its match_parent children again with
        // exact sizes.
        boolean exactWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        boolean exactHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
        if (!exactWidth || !exactHeight) {
            setMeasuredDimension(exactWidth ? getMeasuredWidth() : 0, exactHeight ? getMeasuredHeight() : 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Point p = localPoint();
        float radius = 40 * density;

        overlayPath.reset();
        overlayPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (p != null) {
            // Even-odd filling leaves the circle undimmed.
            overlayPath.addCircle(p.x, p.y, radius, Path.Direction.CW);
        }
        canvas.drawPath(overlayPath, overlayPaint);

        if (p != null) {
            canvas.drawCircle(p.x, p.y, radius, ringPaint);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        boolean onButton = button.getVisibility() == VISIBLE
                && x >= button.getLeft() && x < button.getRight() && y >= button.getTop() && y < button.getBottom();

        // Without blocking, the gesture goes on below and no ACTION_UP comes here, so it hides on
        // ACTION_DOWN instead.
        if (hideOnTouchOutside && !onButton
                && (action == MotionEvent.ACTION_UP || (action == MotionEvent.ACTION_DOWN && !blocksTouches))) {
            hide();
        }
        return blocksTouches;
    }

    /**
     * The target's point in this view's coordinates, or null for none.
     */
    private Point localPoint() {
        Point p = target.getPoint();
        if (p == null) {
            return null;
        }
        getLocationOnScreen(location);
        return new Point(p.x - location[0], p.y - location[1]);
    }

    /**
     * Puts the text in the half away from the target, or in the middle when there is none.
     */
    private void placeCard() {
        Point p = localPoint();
        int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (p == null) {
            lp.addRule(CENTER_VERTICAL);
        } else if (p.y < height / 2) {
            lp.addRule(ALIGN_PARENT_BOTTOM);
            // Keeps clear of the button in its default bottom corner.
            lp.bottomMargin = dp(64);
        } else {
            lp.addRule(ALIGN_PARENT_TOP);
        }
        card.setLayoutParams(lp);
    }

    private int dp(int value) {
        return Math.round(value * density);
    }
}
