/*
 * A ListView that asks a listener for more rows when the user scrolls to the end, showing a
 * progress bar in a footer while it waits. It installs itself as its own scroll listener and
 * forwards every scroll event to any listener the caller sets, so callers still receive them. A
 * loading flag blocks repeat requests until the caller calls finishLoading after appending rows.
 */
package com.tormetro.kahani.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tormetro.kahani.R;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Set when a load is triggered and cleared only by finishLoading; while it is true, no further
	 * onLoadMore calls go out.
	 */
	private boolean loading = false;

	private OnLoadMoreListener loadMoreListener;
	/**
	 * Holds the caller's listener. setOnScrollListener stores it here rather than replacing this
	 * view as the real listener.
	 */
	private OnScrollListener scrollListener;
	/**
	 * Last state from onScrollStateChanged. It starts at 0, which is SCROLL_STATE_IDLE, so no load
	 * fires before the first scroll.
	 */
	private int scrollState;
	private LayoutInflater inflater;
	private RelativeLayout footer;

	private ProgressBar progressBar;

	public LoadMoreListView(Context context) {
		super(context);
		initView(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footer = (RelativeLayout) inflater.inflate(R.layout.load_more_footer, this, false);
		progressBar = (ProgressBar) footer.findViewById(R.id.load_more_progressBar);
		// The footer is counted in totalItemCount, so reaching the end means the footer row is on
		// screen.
		addFooterView(footer);
		// Calls super because this class's own override only stores the listener.
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		setSelection(1);
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		this.scrollListener = listener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		if (loadMoreListener != null) {
			// When every row, footer included, fits on screen there is nothing to scroll to, so
			// the spinner is hidden and no load is requested.
			if (visibleItemCount == totalItemCount) {
				progressBar.setVisibility(View.GONE);
			} else {
				// Example: first visible 10 plus 6 visible gives 16, which is at least a total of
				// 16, so the end is reached.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
				// Requiring a non-idle scroll state means only user scrolling or flinging triggers
				// a load, not layout passes that also call onScroll.
				if (!loading && (loadMore) && scrollState != SCROLL_STATE_IDLE) {
					progressBar.setVisibility(View.VISIBLE);
					loading = true;
					loadMore();
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public void loadMore() {
		Log.d("LoadMoreListView", "onLoadMore");
		if (loadMoreListener != null) {
			loadMoreListener.onLoadMore();
		}
	}

	/**
	 * Must be called once each load ends; until then loading stays true and no further load fires.
	 * It does not hide the progress bar.
	 */
	public void finishLoading() {
		loading = false;
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}
}
