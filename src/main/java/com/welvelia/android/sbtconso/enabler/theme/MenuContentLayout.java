package com.welvelia.android.sbtconso.enabler.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.sbtconso.StyleableIds;

import java.util.ArrayList;

/**
 * MenuContentLayout<br>
 * Lays out the visible children in rows of equal height, spreading them as
 * evenly as possible over the rows and adding rows until every child fits in
 * the width of its cell.
 *
 */
public final class MenuContentLayout extends ViewGroup {


    /**
     * LayoutParams for children of a {@link MenuContentLayout}.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {


        /**
         * desiredWidth caches the measured text width; a value of 0 or less forces a new
         * measurement. span is the largest cell count per row this child's text fits into. The
         * edges are set in layoutCells() and applied in onLayout().
         */
        int desiredWidth = 0;
        int bottom;
        int top;
        int right;
        int left;
        int span;

        public LayoutParams(final Context c, final AttributeSet attrs) {
            super(c, attrs);

        }

        public LayoutParams(final ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Keeps the index of the focused child, or -1 when no child has focus.
     */
    private static class SavedState extends BaseSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
        int selectedIndex;

        protected SavedState(final Parcel in) {
            super(in);
            selectedIndex = in.readInt();
        }

        public SavedState(final Parcelable state, final int selectedIndex) {
            super(state);
            this.selectedIndex = selectedIndex;
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedIndex);
        }
    }

    private int rowHeight;

    private int maxRows;
    private int maxSpan;
    private Drawable rowDivider;
    private int rowDividerHeight;
    private Drawable columnDivider;
    private int columnDividerWidth;
    /**
     * Entry i holds the number of cells in row i. Only the first rowCount entries are valid.
     */
    private int[] rowSizes;

    private ArrayList<Rect> rowDividerRects;
    private ArrayList<Rect> columnDividerRects;
    /**
     * Number of rows currently laid out; it never exceeds maxRows.
     */
    private int rowCount;

    public MenuContentLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context
                .obtainStyledAttributes(attrs, StyleableIds.Styleable.MenuContentLayout, 0, 0);

        // Defaults: rows of 64 px, 5 rows at most, 10 cells per row at most.
        rowHeight = a.getDimensionPixelSize(StyleableIds.Styleable.MenuContentLayout_mcl_rowHeight, 64);
        maxRows = a.getInt(StyleableIds.Styleable.MenuContentLayout_mcl_maxRows, 5);
        maxSpan = a.getInt(StyleableIds.Styleable.MenuContentLayout_mcl_maxItemsPerRow, 10);

        rowDivider = a.getDrawable(StyleableIds.Styleable.MenuContentLayout_mcl_horizontalDivider);
        rowDividerRects = new ArrayList<Rect>();
        columnDivider = a.getDrawable(StyleableIds.Styleable.MenuContentLayout_mcl_verticalDivider);
        columnDividerRects = new ArrayList<Rect>();

        a.recycle();

        if (rowDivider != null) {
            rowDividerHeight = rowDivider.getIntrinsicHeight();
            // A drawable with no intrinsic size reports -1; it is drawn as a 1 px line instead.
            if (rowDividerHeight == -1) {
                rowDividerHeight = 1;
            }
        }
        if (columnDivider != null) {
            columnDividerWidth = columnDivider.getIntrinsicWidth();
            if (columnDividerWidth == -1) {
                columnDividerWidth = 1;
            }
        }

        // Pre-allocate an array that will be large enough to hold
        // the maximum possible row count. We'll use just the part
        // needed later.
        rowSizes = new int[maxRows];

        // A ViewGroup skips onDraw() by default, and the dividers are drawn there.
        setWillNotDraw(false);

        // For keyboard navigation.
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    @Override
    protected boolean checkLayoutParams(final android.view.ViewGroup.LayoutParams p) {
        // Every child's params are cast to this type during measuring and layout.
        return p instanceof MenuContentLayout.LayoutParams;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Takes focus as soon as it is attached so keyboard navigation starts here.
        requestFocus();
    }

    /**
     * Draws the divider rectangles collected by the last layoutCells() pass.
     */
    @Override
    protected void onDraw(final Canvas canvas) {


        if (rowDivider != null) {


            final ArrayList<Rect> dividerRects = rowDividerRects;
            for (int index = dividerRects.size() - 1; index >= 0; index--) {
                rowDivider.setBounds(dividerRects.get(index));
                rowDivider.draw(canvas);
            }
        }

        if (columnDivider != null) {


            final ArrayList<Rect> dividerRects = columnDividerRects;
            for (int index = dividerRects.size() - 1; index >= 0; index--) {
                columnDivider.setBounds(dividerRects.get(index));
                columnDivider.draw(canvas);
            }

        }

    }

    private int visibleCount = 0;

    /**
     * Only applies the bounds stored during onMeasure(); nothing is computed here.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {

        // Position the children based on the locations computed during
        // measurement.


        for (int childIndex = getChildCount() - 1; childIndex >= 0; childIndex--) {

            final View child = getChildAt(childIndex);
            final LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

            child.layout(layoutParams.left, layoutParams.top, layoutParams.right, layoutParams.bottom);


        }

    }


    /**
     * Counts visible children and gives each a span: the largest n ≤ maxSpan with desiredWidth <
     * measureWidth / n. For example, width 480 and text 100 px: 480/5 = 96 fails and 480/4 = 120
     * fits, so the span is 4. Text too wide for any cell keeps span 1. Every visible child must be
     * a TextView.
     */
    private void computeSpans(final int measureWidth) {

        int maxSpanLocal = maxSpan;

        visibleCount = 0;
        final int childCount = getChildCount();

        for (int childIndex = 0; childIndex < childCount; childIndex++) {

            final View childView = getChildAt(childIndex);

            if (childView.getVisibility() == VISIBLE) {

                visibleCount++;
                final LayoutParams layoutParams = (LayoutParams) childView.getLayoutParams();
                if (layoutParams.desiredWidth <= 0) {

                    layoutParams.desiredWidth = (int) Layout.getDesiredWidth(((TextView) childView).getText(),
                            ((TextView) childView).getPaint());
                }
                layoutParams.span = 1;

                for (int viewSpan = maxSpanLocal; viewSpan > 0; viewSpan--) {
                    if (layoutParams.desiredWidth < measureWidth / viewSpan) {
                        layoutParams.span = viewSpan;
                        break;
                    }
                }

            }
        }
    }

    /**
     * Walks the rows in child order, hidden children taking no cell. A row of n cells fits only if
     * each visible child in it has a span of at least n. Rows of one cell always fit.
     */
    private boolean allSpansFit() {
        // Every visible view in a row of n cells must have a span of at
        // least n.

        final int[] rowSizesLocal = rowSizes;

        final int rowCountLocal = rowCount;
        int viewIndex = 0;
        for (int rowIndex = 0; rowIndex < rowCountLocal; rowIndex++) {
            final int span = rowSizesLocal[rowIndex];
            if (span != 1) {
                int remaining = span;
                while (remaining > 0) {

                    final View view = getChildAt(viewIndex++);

                    if (view.getVisibility() == VISIBLE) {


                        final LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

                        if (layoutParams.span < span) {
                            return false;
                        }
                        remaining--;
                    }

                }
            } else {
                // the row's one cell is the next visible child
                while (getChildAt(viewIndex).getVisibility() != VISIBLE) {
                    viewIndex++;
                }
                viewIndex++;
            }
        }
        return true;
    }

    /**
     * Example: 7 items over 3 rows gives a base of 2 and a remainder of 1, so slop is 2 and the
     * rows hold 2, 2, 3. min must not exceed maxRows, the length of rowSizes.
     */
    private void distributeItems(final int min, final int total) {

        // Spread the items over the rows as evenly as possible; the extra
        // items go to the last rows.
        if (min == 0) {
            rowCount = 0;
        } else {
            final int baseItemsPerRow = total / min;
            final int remainder = total % min;
            final int[] rowSizesLocal = rowSizes;
            int rowIndex = 0;

            final int slop = min - remainder;

            while (rowIndex < min) {
                rowSizesLocal[rowIndex] = baseItemsPerRow;
                if (rowIndex >= slop) {
                    rowSizesLocal[rowIndex]++;
                }

                rowIndex++;
            }
            rowCount = min;
        }

    }

    /**
     * Starts at ceil(visible / maxSpan) rows, capped at maxRows, and adds rows until every span
     * fits or each item has its own row. If nothing fits, the split over maxRows rows is kept.
     */
    private void chooseRowCount(final int availableWidth) {

        final int spans = visibleCount;
        // Float division so that 12 items with maxSpan 10 give 2 rows, not 1.
        final int minRows = (int) Math.ceil(((float) spans) / maxSpan);

        int startRows = Math.min(minRows, maxRows);


        int rows = startRows;


        while (rows <= maxRows) {

            distributeItems(rows, spans);
            if (rows >= spans) {
                break;
            }
            // Will all child views' span values fit in the current row
            // configuration?
            if (!allSpansFit()) {
                rows++;
                continue;

            } else {
                break;
            }
        }
    }

    /**
     * Children are measured and positioned here, so onLayout() only has to apply the stored
     * bounds.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // Takes the full width the parent offers; an UNSPECIFIED spec would give
        // Integer.MAX_VALUE.
        final int widthSize = resolveSize(Integer.MAX_VALUE, widthMeasureSpec);
        computeSpans(widthSize);
        chooseRowCount(widthSize);
        // Height is rows × (rowHeight + divider) minus one divider: 3 rows of 64 px with a 1 px
        // divider give 194, and no rows give 0.
        setMeasuredDimension(widthSize, resolveSize(Math.max(0, rowCount * (rowHeight + rowDividerHeight) - rowDividerHeight),
                heightMeasureSpec));
        layoutCells(getMeasuredWidth(), getMeasuredHeight());

    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // Assumes the state was produced by onSaveInstanceState() below.
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // An index of -1 passes this check; getChildAt() then returns null and nothing is focused.
        if (savedState.selectedIndex < getChildCount()) {

            final View tile = getChildAt(savedState.selectedIndex);
            if (tile != null) {
                tile.requestFocus();

            }

        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final View focusedChild = getFocusedChild();

        for (int index = getChildCount() - 1; index >= 0; index--) {
            if (getChildAt(index) == focusedChild) {
                return (new SavedState(superState, index));
            }
        }
        return new SavedState(superState, -1);
    }

    /**
     * Row height is (height - row dividers) / rows. Cells in a row share the width minus column
     * dividers: 480 px with 3 cells and 1 px dividers gives (480 - 2) / 3 ≈ 159.33. Edges are kept
     * as floats and truncated one by one.
     */
    private void layoutCells(final int width, final int height) {

        if (rowDivider != null) {
            rowDividerRects.clear();
        }
        if (columnDivider != null) {
            columnDividerRects.clear();
        }

        final int[] rowSizesLocal = rowSizes;
        final int rowCountLocal = rowCount;
        final int rowDividerHeightTransient = rowDividerHeight;
        final int columnDividerWidthTransient = columnDividerWidth;
        final float itemHeight = (float) (height - rowDividerHeightTransient * (rowCountLocal - 1)) / rowCountLocal;

        int viewIndex = 0;
        float top = 0;
        final int last = rowCountLocal - 1;
        LayoutParams layoutParams = null;
        for (int rowIndex = 0; rowIndex < rowCountLocal; rowIndex++) {

            float left = 0;

            final float columnWidth = (float) (width - columnDividerWidthTransient * (rowSizesLocal[rowIndex] - 1)) / rowSizesLocal[rowIndex];


            for (int childIndex = 0; childIndex < rowSizesLocal[rowIndex]; childIndex++) {

                View child = getChildAt(viewIndex);

                if (child.getVisibility() != VISIBLE) {
                    // hidden children do not take a cell
                    childIndex--;
                    viewIndex++;
                    continue;
                }

                child.measure(MeasureSpec.makeMeasureSpec((int) columnWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) itemHeight, MeasureSpec.EXACTLY));

                layoutParams = (LayoutParams) child.getLayoutParams();

                layoutParams.left = (int) left;
                layoutParams.right = (int) (left + columnWidth);
                layoutParams.top = (int) top;
                layoutParams.bottom = (int) (top + itemHeight);

                left += columnWidth;
                viewIndex++;

                if (columnDivider != null) {

                    columnDividerRects.add(new Rect((int) left, (int) top, (int) (left + columnDividerWidthTransient), (int) (top + itemHeight)));
                }
                left += columnDividerWidthTransient;

            }
            // Stretches the last cell to the right edge so truncated float widths leave no gap.
            if (layoutParams != null) {
                layoutParams.right = width;
            }

            top += itemHeight;
            // No divider goes below the last row.
            if (rowDivider != null && rowIndex < last) {
                rowDividerRects.add(new Rect(0, (int) top, width, (int) (top + rowDividerHeightTransient)));
                top += rowDividerHeightTransient;
            }

        }

    }

    public MenuContentLayout.LayoutParams createLayoutParams(final AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public android.view.ViewGroup.LayoutParams generateLayoutParams(final AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    // A child added from code without params of this type gets them here.
    @Override
    protected android.view.ViewGroup.LayoutParams generateLayoutParams(final android.view.ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

}
