/*
 * ListView that wraps its adapter in a SlideListAdapter and drives slide gestures from touch
 * input. Every touch event goes to ActionWatcher, whose state code selects one action: start a
 * slide, move it, hold it, remove the row under a fling's start point, or fall through to
 * double-tap detection and normal ListView handling. setAdapter creates the adapter wrapper and
 * the ListViewScroller those slide states use, so it must run before any slide state is reached or
 * scroll speed is configured. Choice modes other than none are rejected.
 */
package jp.gr.java_conf.yamato.android.uilib.slide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import app.share.BitmapDecoder;
import app.gesture.ActionWatcher;
import app.gesture.FlingInfo;
import app.scroll.ListViewScroller;
import app.scroll.ScreenPositionScroller;
import app.shadow.DragShadow;
import app.shadow.ShadowView;

/**
 * スライドアニメーションするListView
 *
 */
public class SlideListView extends ListView {

	/**
	 * Last state code from ActionWatcher; 1, 2 and 4 make onInterceptTouchEvent take the touch
	 * stream from the children.
	 */
	private int touchState;
	/** スライドの制御クラス */
	private ActionWatcher slideController;
	/** スライドアニメーションに関わるダミーView */
	private DragShadow actionFrame;
	private SlideListAdapter adapterWrapper;
	// スクロール速度制御
	private ScreenPositionScroller scrollSpeedController;
	/**
	 * While true, every requestLayout call on this list is dropped.
	 */
	private boolean blockLayoutRequests = false;
	private OnItemDoubleTapListener doubleTapListener;

	private GestureDetector doubleTapDetector =
			new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// The hit test uses raw screen coordinates and yields an index among attached
			// children, not an adapter position.
			int pos = BitmapDecoder.getChildIndexAt(SlideListView.this,
					(int)e.getRawX(), (int)e.getRawY());
			if (pos < 0) {
				return false;
			}
			View child = getChildAt(pos);
			// Subtracting the header count turns the list position into a wrapper position; a tap
			// on a header gives a negative value that is rejected below.
			int firstVisiblePosition = getFirstVisiblePosition()
					- getHeaderViewsCount();
			int position = firstVisiblePosition + pos;
			if (position < 0 || position >= adapterWrapper.getCount()) {
				return false;
			}

			long id = adapterWrapper.getItemId(position);
			if (doubleTapListener != null) {
				doubleTapListener.onItemDoubleTap(SlideListView.this, child, position, id);
				return true;
			}
			// Returning false with no listener set reports the double tap as not handled.
			return false;
		}
	});

	public SlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
	}

	private void removeItemAtTouch() {
		int type = slideController.getFlickType();
		// Only flick type 0 removes a row, and the fling's start point, not its end, picks the
		// row.
		if (type == 0) {
			FlingInfo info = slideController.getLastFling();
			int position = findPositionAt((int)info.startRawX, (int)info.startRawY);
			// findPositionAt gives -1 when no attached child lies under the point.
			if (position >= 0) {
				adapterWrapper.removeItem(position);
			}
		}
	}

	private int findPositionAt(int x, int y) {
		int pos = BitmapDecoder.getChildIndexAt(this, x, y);
		if (pos >= 0) {
			return getFirstVisiblePosition() - getHeaderViewsCount() + pos;
		}
		return -1;
	}

	private void initViews() {
		actionFrame = new ShadowView(getContext());
		actionFrame.setAnchorMode(-1, -1);

		slideController = new ActionWatcher(getContext());
		// Type 0 also installs a long-click listener that consumes long clicks, as set in
		// setStartActionType.
		setStartActionType(0);
	}

	private void resetTouchState() {
		slideController.reset();
		touchState = 0;
	}

	public boolean getRemoveActionEnabled() {
		return slideController.isFlickEnabled();
	}

	public View getShadowFrameView() {
		return adapterWrapper.getShadow().getView();
	}

	public int getStartActionType() {
		return slideController.getMode();
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
	}

	@Override
	public boolean onInterceptTouchEvent(@NonNull MotionEvent ev) {
		// While a slide is starting, moving or held, the list intercepts touches so child views
		// stop getting them.
		boolean ret = touchState == 1
				|| touchState == 2
				|| touchState == 4;

		ret |= super.onInterceptTouchEvent(ev);
		return ret;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(@NonNull MotionEvent ev) {

		// updateState runs on every event, the fall-through ones included, so the watcher sees the
		// whole gesture.
		touchState = slideController.updateState(ev);
		switch (touchState) {
		case 1: {
			// タッチを追従させるスライドを開始する
			adapterWrapper.startSlide();
			scrollSpeedController.setEnabled(true);
			return true;
		}

		case 2: {
			adapterWrapper.onMove(ev.getRawX(), ev.getRawY(), ev.getX(), ev.getY());
			scrollSpeedController.onTouchMove(ev.getRawX(), ev.getRawY());
			return true;
		}

		case 4: {
			// スライドを寸止めする
			adapterWrapper.waitForLayout();
			scrollSpeedController.setEnabled(false);
			// Resetting after the hold returns the watcher and touchState to 0, so the next
			// gesture starts fresh.
			resetTouchState();
			return true;
		}

		// After a remove, the state is reset so the following events do not act on the removed
		// row.
		case 10: {
			removeItemAtTouch();
			resetTouchState();
			return true;
		}

		default: {
			// Only events not consumed by a slide state reach the double-tap detector and then
			// ListView's own scrolling and clicks.
			doubleTapDetector.onTouchEvent(ev);
		} break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void requestLayout() {
		if (!blockLayoutRequests) {
			super.requestLayout();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {

		adapterWrapper = new SlideListAdapter(adapter, this, actionFrame);
		// The callback is an empty implementation that overrides nothing.
		adapterWrapper.setCallback(new SlideListAdapter.Callback() {
		});
		// The scroller is given the wrapper and this list; the slow, medium and fast ratios are
		// 0.1, 0.4 and 0.6.
		scrollSpeedController = new ListViewScroller(this, false, adapterWrapper);
		scrollSpeedController.setParentView(this);
		scrollSpeedController.setSlowRatio(0.1f);
		scrollSpeedController.setMediumRatio(0.4f);
		scrollSpeedController.setFastRatio(0.6f);

		// ListView is given only the wrapper, so its adapter calls go through SlideListAdapter and
		// not the adapter passed in.
		super.setAdapter(adapterWrapper);
	}

	public void setBlockLayoutRequests(boolean block) {
		blockLayoutRequests = block;
	}

	/**
	 * 選択モードは設定不可とするChoicemodeNoneのみに対応
	 */
	@Override
	public void setChoiceMode(int choiceMode) {
		if (choiceMode == CHOICE_MODE_NONE) {
			super.setChoiceMode(choiceMode);
		} else {
			throw new UnsupportedOperationException("Choice mode must be CHOICE_MODE_NONE");
		}
	}

	public void setOnItemDoubleTapListener(OnItemDoubleTapListener l) {
		doubleTapListener = l;
	}

	/**
	 * リムーブスライドアクションの有効無効を設定する<br/>
	 *
	 * @param enabled
	 */
	public void setRemoveActionEnabled(boolean enabled) {
		// Before setAdapter the wrapper is null, and only the flick flag is changed.
		if (adapterWrapper != null && adapterWrapper.isSliding()) {
			// 先に寸止め
			adapterWrapper.waitForLayout();
		}
		slideController.setFlickEnabled(enabled);
	}

	public void setScrollSpeedControlEnabled(boolean enabled) {
		if (scrollSpeedController == null) {
			throw new IllegalStateException("use after setAdapter.");
		}
		scrollSpeedController.setAccelerate(enabled);
	}

	/**
	 * タッチ操作の開始種類を設定する<br/>
	 *
	 * @param type
	 */
	public void setStartActionType(int type) {
		slideController.setMode(type);

		// スライド時はロングクリックを無視する
		if (type == 0) {
			// Returning true consumes every long click. Setting another type later does not remove
			// this listener.
			setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					return true;
				}
			});
		}
	}

	public interface OnItemDoubleTapListener {
		void onItemDoubleTap(AdapterView<?> parent, View view, int position,
				long id);
	}
}
