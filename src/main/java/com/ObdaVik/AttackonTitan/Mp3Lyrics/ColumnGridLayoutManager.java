package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * An extension of the {@link GridLayoutManager} that adjusts its span count to the width of
 * its {@link RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Cleared on detach; while empty, computeSpanCount returns the count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Kept in step with the superclass count by the setSpanCount override.
     */
    protected int spanCount;

    /**
     * Recomputes the span count once the {@link RecyclerView} has been laid out.
     */
    protected final class SpanCountLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        /**
         * Associate the given {@link RecyclerView} with the listener so the
         * {@link SpanCountLayoutListener#onGlobalLayout()} can calculate the span count
         * appropriately.
         *
         * @param view The {@link RecyclerView} to associate.
         */
        public SpanCountLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself before recomputing so it runs once per registration; the old method
            // name is needed below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(
                    computeSpanCount(spanCount));
        }
    }

    /**
     * Create a {@link ColumnGridLayoutManager} that starts from the given {@code spanCount}
     * and adjusts it as it is attached to a {@link RecyclerView}.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Remember the span count that is set.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Ensure that the {@link ColumnGridLayoutManager} spanCount is computed and set when
     * attached.
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Starts from the last count set, not necessarily the constructor's.
        setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * Ensure that the {@link ColumnGridLayoutManager} RecyclerView reference is cleared when
     * detached.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Attempts to fit the default {@code currentSpanCount} to the
     * {@link RecyclerView} bound to this {@link ColumnGridLayoutManager}.
     *
     * @param currentSpanCount The current layout manager span count to be fitted to the bound
     *                         {@link RecyclerView}.
     *
     * @return the span count whose span width is closest to the default span width.
     */
    protected final int computeSpanCount(int currentSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return currentSpanCount;
        } else {
            final int recyclerWidth = recyclerView.getWidth();
            if (recyclerWidth == 0) {
                // The width is not known yet; recompute once the view has been laid out.
                ViewTreeObserver vto = recyclerView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
                return currentSpanCount;
            }
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isLandscape(context)) {
            // Pick the span count whose span width comes closest to the default span width.
            final int width = recyclerView.getWidth();
            // Integer division; the span count must be above zero.
            final int defaultTrackWidth =
                    DisplayUtils.getScreenWidth(context)
                    / currentSpanCount;
            int previousDifference = Integer.MAX_VALUE;
            int resultCount = currentSpanCount;
            int difference = previousDifference;
            // Try up to nine span counts, starting at the current one.
            for (int i = 0; i < 9; ++i) {
                int newSpanCount = currentSpanCount + i;
                difference = Math.abs(width / newSpanCount - defaultTrackWidth);
                if (difference < previousDifference) {
                    previousDifference = difference;
                    resultCount = newSpanCount;
                }
                // Stop once the difference grows.
                else if (difference > previousDifference) {
                    break;
                }
            }
            return resultCount;
        } else {
            return currentSpanCount;
        }
    }
}
