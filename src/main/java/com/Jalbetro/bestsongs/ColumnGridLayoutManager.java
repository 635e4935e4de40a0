package com.Jalbetro.bestsongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * An extension of RecyclerView's GridLayoutManager that adjusts the
 * the number of columns in the grid to suit the RecyclerView's width.<br><br>
 * This is done by overriding the {@link #onAttachedToWindow(RecyclerView recyclerView)}
 * method.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /** Keeps the layout manager's spanCount for recalculating column count */
    protected int spanCount;
    /**
     * Weak reference to the attached RecyclerView, so that it can still be
     * garbage collected.
     */
    protected WeakReference<RecyclerView> recyclerRef
            = new WeakReference<RecyclerView>(null);
    /**
     * Constructor
     * @param context the context
     * @param currentSpanCount the spanCount passed to GridLayoutManager's constructor
     */
    public ColumnGridLayoutManager(Context context, int currentSpanCount) {
        // The spanCount field has no initializer, so only setSpanCount ever writes it.
        super(context, currentSpanCount);
    }
    /**
     * A {@link android.view.ViewTreeObserver.OnGlobalLayoutListener} that removes
     * itself after its first call.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        /**
         * Constructor
         * @param recyclerView the host
         */
        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        /**
         * Adjusts the layout manager's column count
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once. Without this, the relayout
            // that setSpanCount causes would fire it again.
            // removeOnGlobalLayoutListener exists only from JELLY_BEAN on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Get the column count best suited to current dimensions: 
            final int columnCount = calculateSpanCount(spanCount);
            ColumnGridLayoutManager.super.setSpanCount(columnCount);
        }
    }
    /**
     * @see android.support.v7.widget.GridLayoutManager#onAttachedToWindow(RecyclerView)
     */
    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        // This method is called when RecyclerView is attached to window:
        super.onAttachedToWindow(recyclerView);
        // The reference is stored before calculating, because calculateSpanCount reads it.
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        // Get the column count best suited to current dimensions:
        final int columnCount = calculateSpanCount(spanCount);
        super.setSpanCount(columnCount);
    }
    /**
     * @see android.support.v7.widget.GridLayoutManager#onDetachedFromWindow(RecyclerView, RecyclerView.Recycler)
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clear the reference to the RecyclerView:
        recyclerRef = new WeakReference<RecyclerView>(null);
    }
    /**
     * Keeps track of the layout manager's spanCount, so as to allow the column count
     * to be adjusted in onAttachedToWindow
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The counts calculated from it are applied through super.setSpanCount, so every
        // recalculation starts from the count set here, not from the last count applied.
        this.spanCount = spanCount;
    }
    /**
     * Estimates how many columns would be best to use based on the
     * RecyclerView's width.
     * @return An estimated number of columns for the RecyclerView's width.
     */
    protected final int calculateSpanCount(int columnCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            // Could not get the hosting RecyclerView instance,
            // so use the baseline number of columns:
            return columnCount;
        }
        // Zero width means the view has not been measured, and dividing by it would give
        // meaningless column widths.
        if (recyclerView.getWidth() == 0) {
            // Width is zero because view hasn't been laid out yet,
            // so register a listener to re-calculate column count
            // once the view HAS been laid out:
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return columnCount;
        }
        final Context context = recyclerView.getContext();
        // Without a known window width, the count passed in is kept.
        if (ThemeUtils.hasWindowWidth(context)) {
            final int recyclerWidth = recyclerView.getWidth();
            int previousDiff = Integer.MAX_VALUE;
            // The estimated best number of columns:
            int estimatedColumnCount = columnCount;
            int bestDiff = previousDiff;
            // The estimated width of a column:
            // the window width divided by the given number of columns.
            int estimatedColumnWidth = ThemeUtils.getWindowWidth(context) / columnCount;

            // columnCount must be positive, because a 0 throws ArithmeticException in the division
            // above. The result lies between columnCount and columnCount + 8. Example: a window
            // 1080 wide with count 2 gives a target of 540. A view 1600 wide then gives 800 (diff
            // 260), 533 (diff 7) and 400 (diff 140, stop), so 3 is chosen.
            for (int j = 0; j < 9; j++) {
                // Loop through a range of column counts,
                // incrementally increasing how many columns we use, until
                // we get a 'good enough' estimate:
                final int count = columnCount + j;
                // The column width for this column count:
                final int countWidth = recyclerWidth / count;
                final int diff = Math.abs(countWidth - estimatedColumnWidth);

                if (diff < bestDiff) { // A better estimate than previous was
                    bestDiff = diff;
                    estimatedColumnCount = count;
                }
                else if (diff > previousDiff) { // Closest estimate suffices
                    break;
                }
                previousDiff = diff;
            }
            return estimatedColumnCount;
        }
        else {
            return columnCount;
        }
    }
}
