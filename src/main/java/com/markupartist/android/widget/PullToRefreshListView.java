/*
 * Adds a tappable header to a ListView and tracks a vertical drag that starts while the list is at
 * its top. The drag's distance picks the pull or release label, and lifting past the header's
 * height calls doFresh, as a tap does. doFresh and onRefreshComplete bracket a refresh through
 * mRefreshing: the owner must call onRefreshComplete when its rows arrive, or the header stays
 * loading and ignores further pulls and taps.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnelor.iticketnet.R;

import java.util.Date;

/**
 * A ListView with a header that asks for more rows: tapping it, or pulling it down past its
 * height and releasing, calls the OnRefreshListener.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener mOnRefreshListener;
	/**
	 * Kept so onRefreshComplete can tell the adapter its data changed; adapters other than
	 * BaseAdapter are not notified.
	 */
	private ListAdapter mAdapter;

	private final View mHeader;
	private final ProgressBar mProgress;
	private final ImageView mImage;
	private final TextView mText;
	private final TextView mUpdatedAt;

	/**
	 * True from doFresh until onRefreshComplete; blocks repeat refreshes and touch tracking
	 * meanwhile.
	 */
	private boolean mRefreshing;
	private boolean mReleaseToRefresh;
	/**
	 * Y of the last touch-down, the point the drag distance is measured from.
	 */
	private float mDownY;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mProgress = (ProgressBar) mHeader.findViewById(R.id.pull_to_refresh_progress);
		mImage = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
		mText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mUpdatedAt = (TextView) mHeader.findViewById(R.id.pull_to_refresh_updated_at);
		mText.setText(R.string.pull_to_refresh_tap_label);
		mHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doFresh();
			}
		});
		addHeaderView(mHeader);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		mAdapter = adapter;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * Starts a refresh now: the header shows that it is loading and the listener is called.
	 */
	public void doFresh() {
		if (mRefreshing) {
			return;
		}
		// Set before calling the listener, so a listener that calls onRefreshComplete inside
		// onRefresh leaves the header reset.
		mRefreshing = true;
		mImage.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		mText.setText(R.string.pull_to_refresh_refreshing_label);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	/**
	 * The refresh is over: the new rows are shown and the header asks for a tap again.
	 */
	public void onRefreshComplete() {
		mRefreshing = false;
		mProgress.setVisibility(View.GONE);
		mImage.setVisibility(View.VISIBLE);
		mText.setText(R.string.pull_to_refresh_tap_label);
		mUpdatedAt.setText(DateFormat.format("yyyy-MM-dd kk:mm", new Date()));
		mUpdatedAt.setVisibility(View.VISIBLE);
		if (mAdapter instanceof BaseAdapter) {
			((BaseAdapter) mAdapter).notifyDataSetChanged();
		}
	}

	/**
	 * No more pages: the header goes, and list positions then match the adapter's.
	 */
	public void removeHeader() {
		removeHeaderView(mHeader);
	}

	/**
	 * Leaves the progress spinner as it is, so call it after onRefreshComplete, which would
	 * otherwise put the tap label back.
	 */
	public void resetHeaderNoResult(String text) {
		mImage.setVisibility(View.GONE);
		mText.setText(text);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Tracking stops once the header is removed or while a refresh runs; the event always
		// reaches ListView afterwards, so scrolling still works.
		if (!mRefreshing && getHeaderViewsCount() > 0 && getFirstVisiblePosition() == 0) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// For a header 60 pixels high, a drag from y 100 to 170 moves 70 and asks for
				// release; back at 150 it moves 50 and asks to pull again.
				mReleaseToRefresh = event.getY() - mDownY > mHeader.getHeight();
				mText.setText(mReleaseToRefresh ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label);
				break;
			case MotionEvent.ACTION_UP:
				if (mReleaseToRefresh) {
					mReleaseToRefresh = false;
					doFresh();
				} else {
					mText.setText(R.string.pull_to_refresh_tap_label);
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}
}
