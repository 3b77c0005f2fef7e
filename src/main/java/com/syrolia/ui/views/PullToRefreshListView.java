/*
 * The list keeps a small state machine in state. TAP_TO_REFRESH is idle, PULL_TO_REFRESH and
 * RELEASE_TO_REFRESH follow a drag, and REFRESHING blocks further pulls and header taps until
 * onRefreshComplete calls resetHeader. dispatchTouchEvent moves between the drag states and
 * stretches the header by raising its top padding. The header and footer click listeners hand
 * control to the OnRefreshListener. The footer can be removed and added again, and bottomShown
 * keeps addFooterView and removeFooterView from running twice.
 */
package com.syrolia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.ui.util.Utils;

import java.util.Date;

/**
 * A ListView with a refresh header (list position 0) and a "more" footer. Pulling the header
 * down past its height and letting go, or tapping it, calls onRefresh; tapping the footer calls
 * onClickMore. onRefreshComplete and onMoreComplete put them back.
 */
public class PullToRefreshListView extends ListView {

	public static interface OnRefreshListener {
		public void onRefresh();

		public void onClickMore();
	}

	/**
	 * Only touch handling and the header tap change these states, except REFRESHING, which lasts
	 * until a caller runs onRefreshComplete.
	 */
	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private OnRefreshListener onRefreshListener;

	private View headerView;
	private TextView headerText;
	private View headerImage;
	private View headerProgress;
	private TextView headerUpdatedAt;
	/**
	 * This padding is read once from the inflated layout. Every pull and every reset is measured
	 * from it, so the layout's own padding survives.
	 */
	private int headerPaddingTop;

	private View bottomView;
	private TextView moreText;
	private View moreProgress;
	private boolean bottomShown;

	private int state = TAP_TO_REFRESH;
	/**
	 * This is the Y of the ACTION_DOWN that may start a pull, or -1 when the current gesture must
	 * not move the header.
	 */
	private float downY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The header is inflated against the list without being attached, so its layout params
		// suit the list; addHeaderView attaches it.
		headerView = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		headerImage = headerView.findViewById(R.id.pull_to_refresh_image);
		headerProgress = headerView.findViewById(R.id.pull_to_refresh_progress);
		headerUpdatedAt = (TextView) headerView.findViewById(R.id.pull_to_refresh_updated_at);
		headerPaddingTop = headerView.getPaddingTop();
		headerView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (state != REFRESHING) {
					prepareForRefresh();
					if (onRefreshListener != null)
						onRefreshListener.onRefresh();
				}
			}
		});
		// The header is added as not selectable, so the list gives it no item clicks and only its
		// own click listener reacts.
		addHeaderView(headerView, null, false);

		bottomView = inflater.inflate(R.layout.pull_to_refresh_bottom, this, false);
		moreText = (TextView) bottomView.findViewById(R.id.pull_to_refresh_more_text);
		moreProgress = bottomView.findViewById(R.id.pull_to_refresh_more_progress);
		bottomView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				moreProgress.setVisibility(View.VISIBLE);
				moreText.setText("加载中...");
				if (onRefreshListener != null)
					onRefreshListener.onClickMore();
			}
		});
		addFooterView(bottomView, null, false);
		bottomShown = true;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/** Shows the header as refreshing, at the top of the list. */
	public void prepareForRefresh() {
		state = REFRESHING;
		// This restores the base padding in case a drag left the header stretched; setSelection(0)
		// then scrolls the header into view.
		setHeaderPadding(headerPaddingTop);
		headerImage.setVisibility(View.GONE);
		headerProgress.setVisibility(View.VISIBLE);
		headerText.setText(R.string.pull_to_refresh_refreshing_label);
		setSelection(0);
	}

	public void onRefreshComplete() {
		// The update time first appears after a refresh finishes and stays visible from then on.
		headerUpdatedAt.setText("更新于 " + Utils.dateToString(new Date(), "HH:mm:ss"));
		headerUpdatedAt.setVisibility(View.VISIBLE);
		resetHeader();
	}

	public void onMoreComplete() {
		moreProgress.setVisibility(View.GONE);
		moreText.setText("更多");
	}

	public void showBottomView() {
		if (!bottomShown) {
			addFooterView(bottomView, null, false);
			bottomShown = true;
		}
	}

	public void hiddenBottomView() {
		if (bottomShown) {
			removeFooterView(bottomView);
			bottomShown = false;
		}
	}

	/**
	 * Follows a drag that starts with the header in full view: the header grows by half the drag
	 * and, once grown past its own height, refreshes on release.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull may start only when no refresh is running and the header's top edge is fully
			// visible.
			downY = (state != REFRESHING && isHeaderAtTop()) ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY >= 0 && state != REFRESHING) {
				// Halving the drag gives the pull resistance. A finger moving 200 px stretches the
				// header by 100 px, which passes a 60 px header's height and so arms the refresh.
				int pull = (int) ((ev.getY() - downY) / 2);
				if (pull > 0) {
					setHeaderPadding(headerPaddingTop + pull);
					setState(pull > headerView.getHeight() ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				} else if (state != TAP_TO_REFRESH) {
					resetHeader();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			downY = -1;
			// On release, only a pull past the header's height refreshes; a shorter pull springs
			// back.
			if (state == RELEASE_TO_REFRESH) {
				prepareForRefresh();
				if (onRefreshListener != null)
					onRefreshListener.onRefresh();
			} else if (state == PULL_TO_REFRESH) {
				resetHeader();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			if (state == RELEASE_TO_REFRESH || state == PULL_TO_REFRESH)
				resetHeader();
			break;
		}
		// The list still receives every event, so scrolling and clicks work as usual during a
		// pull.
		return super.dispatchTouchEvent(ev);
	}

	private boolean isHeaderAtTop() {
		// An empty list counts as being at the top; otherwise the first child must not be scrolled
		// above the list's edge.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	private void setState(int newState) {
		// Returning early on a repeated state keeps every move event from rewriting the label and
		// the arrow.
		if (state == newState)
			return;
		state = newState;
		headerText.setText(newState == RELEASE_TO_REFRESH ? R.string.pull_to_refresh_release_label
				: R.string.pull_to_refresh_pull_label);
		headerImage.setRotation(newState == RELEASE_TO_REFRESH ? 180 : 0);
	}

	private void resetHeader() {
		state = TAP_TO_REFRESH;
		setHeaderPadding(headerPaddingTop);
		headerProgress.setVisibility(View.GONE);
		headerImage.setVisibility(View.VISIBLE);
		headerImage.setRotation(0);
		headerText.setText(R.string.pull_to_refresh_tap_label);
	}

	private void setHeaderPadding(int top) {
		headerView.setPadding(headerView.getPaddingLeft(), top, headerView.getPaddingRight(),
				headerView.getPaddingBottom());
	}
}
