package com.lorrolia.lagunussadanraramp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager with a dynamic number of columns depending on the overall
 * recycler view size: on tablets the column number is adjusted to the width
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * last span count set: used as the reference column count
	 * when computing an adapted span count
	 */
    protected int spanCount;

    /**
     * weak reference to the recyclerView, avoids memory-leak
     */
    protected WeakReference<RecyclerView> recyclerRef  = new WeakReference<>(null);

    /**
     * Listener for layout events
     */
    protected final class RecyclerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public RecyclerLayoutListener(RecyclerView view) {
            this.recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so that it runs only once. The older removal
            // method applies below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

				//noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            } else {

                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Recalculate the span now that the view has a width
            GridLayoutManager gridLayoutManager =
					(GridLayoutManager) recyclerView.getLayoutManager();
            // Through the override, setSpanCount also updates the reference spanCount.
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

	/**
	 * Initialize

	 * @param context current context
	 * @param spanCount number of columns of the grid
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {

		super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {

        super.setSpanCount(spanCount);

        this.spanCount = spanCount;    // save actual span count
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {

        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<>(view); // get reference to saved view

        // setSpanCount stores the adapted value, so later computations start from it rather than
        // from the constructor's count.
        setSpanCount(computeSpanCount(spanCount));  // here at startup, calculate actual span count
    }

	@Override
	public void onDetachedFromWindow(RecyclerView view,
									 RecyclerView.Recycler recycler) {

		super.onDetachedFromWindow(view, recycler);

		// Once detached, computeSpanCount returns the suggested count unchanged.
		recyclerRef = new WeakReference<>(null); // delete reference to saved view
	}

	/**
	 * Compute the span count adapted to the current recycler view width
	 * @param suggestedSpanCount reference span count
	 */
	protected final int computeSpanCount(int suggestedSpanCount) {

		RecyclerView recyclerView = recyclerRef.get();   // get reference to saved view
		// With no attached view there is no width to adapt to.
		if (recyclerView == null) {

			return suggestedSpanCount;

		} else if (recyclerView.getWidth() == 0) {

			// not laid out yet: recompute once the width is known
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new RecyclerLayoutListener(recyclerView));

			return suggestedSpanCount;

		} else {

			Context context = recyclerView.getContext();
			// Non-tablet devices always keep the suggested count.
			if (DisplayUtils.isTablet(context)) {

				// finite loop comparing the desired column width with the column width
				// obtained by adding columns, looking for the minimum difference

				int tablePixelWidth = recyclerView.getWidth(),
						desiredColWidth = (DisplayUtils.getScreenWidth(context) /
						suggestedSpanCount),
						adaptColWidth,
						adaptColDiff,
						candSpanCount,
						lastAdaptColDiff = Integer.MAX_VALUE,
						adaptSpanCount = suggestedSpanCount,
						adaptMinDiff = Integer.MAX_VALUE,
						adaptQuickStop = 9,
						adaptIndex = 0;
				// Tries suggestedSpanCount up to suggestedSpanCount + 8 columns and keeps the
				// count whose column width is closest to the desired width. Example: a screen
				// width of 1200 with 3 suggested columns gives a desired width of 400. A 1000 px
				// view gives 333 for 3 columns (diff 67), then 250 for 4 columns (diff 150). The
				// difference grows, so the loop stops and 3 is kept.
				while (adaptIndex < adaptQuickStop) {

					candSpanCount = suggestedSpanCount + adaptIndex;

					// Integer division, so the column width is floored.
					adaptColWidth = tablePixelWidth / candSpanCount;  // floor because considering pixels as the base unit!

					adaptColDiff = Math.abs(adaptColWidth - desiredColWidth);
					if (adaptColDiff < adaptMinDiff){

						adaptMinDiff = adaptColDiff;
						adaptSpanCount = candSpanCount;

						// -- check if passed the optimum: may exit...
					} else if (adaptColDiff > lastAdaptColDiff) {

						// -- we went past the optimum while increasing columns
						break;
					}

					lastAdaptColDiff = adaptColDiff;     // for next computation iteration
					adaptIndex++;
				}

				return adaptSpanCount;
			}

			return suggestedSpanCount;
		}
	}

}
