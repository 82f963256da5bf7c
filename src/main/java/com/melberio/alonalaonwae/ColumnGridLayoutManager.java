package com.melberio.alonalaonwae;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 *  GridLayoutManager for variable number of columns, such that
 *  (column_width within grid) is proportional to the screen width.
 *  In other words, the width of the column layout varies with the screen
 *  size, while the width of the column within the layout varies with the
 *  number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     *  Special listener to handle RecyclerView size after LayoutManager.onAttachedToWindow(),
     *  where recyclerView.getWidth() would have returned 0.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * A strong reference, but the listener removes itself on the first layout pass, which ends
         * that hold.
         */
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed first so it fires once; setSpanCount calls computeSpanCount
            // again, which could add another listener if the width were still 0.
            removeGlobalLayoutListener(recyclerView, this);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }

        /**
         * Removes layout listener depending on SDK version
         * @param v View to remove OnGlobalLayoutListener from
         * @param listener Listener that should be removed
         */
        @SuppressWarnings("deprecation")
        private void removeGlobalLayoutListener(final View v, final ViewTreeObserver.OnGlobalLayoutListener listener) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
            } else {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }
        }
    }

    /**
     * Initializes an instance of {@link ColumnGridLayoutManager} that uses a vertical
     * {@link LinearLayoutManager#VERTICAL} layout orientation.
     * @param context Current context, will be passed trough
     * @param cellsOnMinWidth target number of cells on min width
     *                          (the actual number interval is defined in **computeSpanCount**)
     */
    public ColumnGridLayoutManager(final Context context, final int cellsOnMinWidth) {
        super(context, cellsOnMinWidth);
    }

    /**
     * A weak reference so the layout manager does not keep a detached RecyclerView alive; it
     * starts empty and is cleared again on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    protected int spanCount;

    /**
     *  Centralizes span_count logic used widely before
     */
    protected final int computeSpanCount(int minSpanCount) {

        final RecyclerView recyclerView = recyclerViewRef.get();
        if(null == recyclerView) {
            // Without an attached view the requested count is returned unchanged.
            return minSpanCount;
        } else {
            // Problem when RecyclerView is not yet given due to onLayout not executed
            //
            // See onAttachedToWindow below to understand if valid RecyclerView width is not zero
            if(recyclerView.getWidth() == 0) {

                // Width 0 means layout has not run yet; the listener repeats the computation after
                // the first layout.
                final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));

                return minSpanCount;
            } else {
                final Context context = recyclerView.getContext();

                if (ScreenUtils.isLandscape(context)) {
                    // try to get same width as in portrait mode
                    final int width = recyclerView.getWidth();

                    // Target column width is the portrait width split into minSpanCount columns.
                    final int columnWidth = ScreenUtils.getPortraitWidth(context) / minSpanCount;

                    int bestColumnCorrection = Integer.MAX_VALUE;
                    int bestSpanCount = minSpanCount;

                    int lastColumnCorrection = Integer.MAX_VALUE;

                    // Tries minSpanCount up to minSpanCount + 8 columns. Example: portrait width
                    // 1080 with 2 spans gives a target of 540; a landscape width of 1920 gives 960
                    // for 2, 640 for 3, 480 for 4 and 384 for 5, so 4 wins, being 60 away.
                    for (int i = 0; i < 9; i++) {
                        final int v = minSpanCount + i;
                        final int actColumnWidth = width / v;
                        final int actColumnCorrection = Math.abs(actColumnWidth - columnWidth);
                        if (actColumnCorrection < bestColumnCorrection) {
                            bestColumnCorrection = actColumnCorrection;
                            bestSpanCount = v;
                        } else if (actColumnCorrection > lastColumnCorrection) {
                            break;
                        }
                        lastColumnCorrection = actColumnCorrection;
                    }

                    return bestSpanCount;
                } else {
                    // just use min_span_count
                    return minSpanCount;
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The current spanCount is the minimum count for the computation, as the constructor
        // stored it through setSpanCount.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int value) {
        super.setSpanCount(value);
        // The constructor's count is kept here as the minimum for later computations; computed
        // landscape results are not stored, so they never become the next minimum.
        if (spanCount == 0)
            spanCount = value;
    }
}
