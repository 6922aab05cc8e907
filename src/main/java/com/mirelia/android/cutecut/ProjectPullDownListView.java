/*
 * Adds a pull-down header above a sticky-header list. The header starts hidden behind a negative
 * top padding equal to its measured height. While the list shows its first row, a downward drag
 * reveals the header at one third of the finger's travel. On release, changeHeaderViewByState
 * starts a Timer that ticks every 10 ms; each tick posts to handler, which raises the padding by
 * step pixels until the header is hidden again and the timer is cancelled. The touch listener
 * never consumes events, so the list keeps scrolling under a pull.
 */
package com.mirelia.android.cutecut;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ProjectPullDownListView extends StickyListHeadersListView implements AbsListView.OnScrollListener {

	private RelativeLayout headerView;
	private int headerContentHeight;
	private int startY;
	private boolean isRefreshable;
	private boolean pulling;
	private final static int RATIO = 3;
	private int currentPadding;
	private Timer timer;
	private int step = 10;

	public ProjectPullDownListView(Context context) {
		super(context);
		init(context);
	}

	public ProjectPullDownListView(Context context, AttributeSet set) {
		super(context, set);
		init(context);
	}

	/**
	 * Restarts the slide-back from whatever padding the header has when the finger lifts.
	 */
	private void changeHeaderViewByState() {
		currentPadding = headerView.getPaddingTop();

		// A slide still running from an earlier release stops; this one goes on from here.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		TimerTask timeTask = new TimerTask() {
			@Override
			public void run() {
				// The task runs on the Timer's own thread, so it only posts message 1, and handler
				// changes the padding on the thread whose looper it was created with.
				Message msg = Message.obtain();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		};
		timer.schedule(timeTask, 10, 10);
	}

	private void init(Context context) {

		// Inflated without a parent, so its layout params are null and measureView uses
		// match-parent width and wrap-content height.
		headerView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.project_logo_header, null);
		try {
			measureView(headerView);
		} catch (Exception e) {
			Log.d("CC-Project", "Measure view exception: " + e.getMessage()); 
		}

		headerContentHeight = headerView.getMeasuredHeight();
		// If measuring yields nothing, 100 px is used so the hiding padding still has a size.
		if (headerContentHeight == 0)
			headerContentHeight = 100;

		headerView.setPadding(0, -1 * headerContentHeight, 0, 0);
		headerView.invalidate();

		// Added as a non-selectable header with no data object.
		addHeaderView(headerView, null, false);
		setOnScrollListener(this);

		isRefreshable = false;

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent ev) {
				if (isRefreshable) {
					switch (ev.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (!pulling) {
								pulling = true;
								startY = (int) ev.getY();
							}
							break;

						case MotionEvent.ACTION_UP:
							changeHeaderViewByState();
							pulling = false;
							break;

						case MotionEvent.ACTION_MOVE:
							int tempY = (int) ev.getY();
							if (!pulling) {
								pulling = true;
								startY = tempY;
							}
							// Example: with a 100 px header, a 150 px drag gives 150/3 - 100 =
							// -50, so half the header shows. At 300 px it is fully shown, and
							// beyond that the padding turns positive and adds space above it.
							int topPadding = (tempY - startY) / RATIO - headerContentHeight;
							// Dragging back above the start point keeps the header at its hidden
							// position instead of going more negative.
							if ((tempY - startY) <= 0)
								headerView.setPadding(0, -1 * headerContentHeight, 0, 0);
							else
								headerView.setPadding(0, topPadding, 0, 0);
							break;
					}
				}
				// A release away from the top ends the pull too, so the next one starts afresh.
				if (ev.getAction() == MotionEvent.ACTION_UP)
					pulling = false;
				return false;
			}

		});

	}

	/**
	 * Measures the header before layout. A positive fixed height is measured exactly; otherwise
	 * the height is left unspecified so the content decides.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only with the first row visible does a drag pull the header.
		if (firstVisibleItem == 0)
			isRefreshable = true;
		else
			isRefreshable = false;
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Ticks still queued after the timer was nulled are ignored.
			if (msg.what == 1 && timer != null) {
				boolean isTimerEnd = false;

				// Example: from padding 0 with step 10, about ten ticks hide a 100 px header, and
				// the last step is clamped to exactly minus the height.
				currentPadding = currentPadding - step;

				if (currentPadding < headerContentHeight * -1) {
					currentPadding = headerContentHeight * -1;
					isTimerEnd = true;
				}

				headerView.setPadding(0, currentPadding, 0, 0);

				if (isTimerEnd) {
					timer.cancel();
					timer = null;
				}
			}
			super.handleMessage(msg);
		}

	};

}
