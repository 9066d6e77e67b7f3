/*
 * Draws one dot per adapter item in a horizontal row, centered in the view's width, with the
 * selected item's dot in a second color. It is meant to be registered as an AdapterView's
 * item-selected listener. Each selection callback copies the position and adapter count into its
 * state and invalidates, and onDraw paints from that state. Sizes and colors come from styled
 * attributes at construction, and the height is measured to a single dot.
 */
package com.welvelia.android.sbtconso.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.welvelia.android.sbtconso.StyleableIds;

public class DotIndicatorsView extends View implements AdapterView.OnItemSelectedListener {
    protected static final String TAG = DotIndicatorsView.class.getSimpleName();

    float dotSize = 10.0f;
    float dotSpacing = 30.0f;

    /**
     * The default colors have no alpha byte; onDraw forces alpha to 255 so they still render
     * opaque.
     */
    int inactiveColor = 0x888888;
    int activeColor = 0;

    int itemCount = 0;
    /**
     * -1 matches no dot index, so no dot is highlighted.
     */
    int selectedIndex = -1;

    public DotIndicatorsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotIndicatorsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        TypedArray array = context.obtainStyledAttributes(attrs, StyleableIds.Styleable.DotIndicatorView, defStyleAttr, 0);
        try {
            inactiveColor = array.getColor(StyleableIds.Styleable.DotIndicatorView_dotNeutralColor, 0x888888);
            activeColor = array.getColor(StyleableIds.Styleable.DotIndicatorView_dotSelectionColor, 0);
            // When an attribute is missing, these fallbacks (5 and 10 px) replace the field
            // initializers; the initializers only remain if reading throws.
            dotSize = array.getDimensionPixelSize(StyleableIds.Styleable.DotIndicatorView_dotSize, 5);
            dotSpacing = array.getDimensionPixelSize(StyleableIds.Styleable.DotIndicatorView_dotSpacing, 10);
        } catch (Exception e) {
            // Keep the values read so far
        } finally {
            array.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final Paint dotPaint = new Paint();
        dotPaint.setAntiAlias(true);

        // Example: 3 items, 10 px dots and 30 px spacing in a 200 px view give a total of 90, a
        // first left edge of 55, and centers at 60, 100 and 140. With 0 items the loop draws
        // nothing.
        float totalSizeRequired = (itemCount * dotSize) + (itemCount - 1) * dotSpacing;
        // Center horizontally
        for (int i = 0; i < itemCount; i++) {
            float leftChildPos = (getWidth() - totalSizeRequired) / 2 + i * (dotSize + dotSpacing);
            float cx = leftChildPos + dotSize / 2;
            // Dots sit at the top edge, which matches the height set in onMeasure.
            float cy = dotSize / 2;

            dotPaint.setColor(i == selectedIndex ? activeColor : inactiveColor);
            dotPaint.setAlpha(255);

            canvas.drawCircle(cx, cy, dotSize / 2, dotPaint);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;

        // The parent must have an adapter set. itemCount follows the adapter size, and the dots are
        // drawn again.
        int count = parent.getAdapter().getCount();
        if (count != itemCount) {
            itemCount = count;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);

        int desiredHeight = (int) Math.ceil(dotSize);

        setMeasuredDimension(width, desiredHeight);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        selectedIndex = -1;

        int count = parent.getAdapter().getCount();
        if (count != itemCount) {
            itemCount = count;
        }
        invalidate();
    }
}
