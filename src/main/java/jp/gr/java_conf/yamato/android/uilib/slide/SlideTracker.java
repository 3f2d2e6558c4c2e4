/*
 * Tracks one drag gesture over a parent ViewGroup's children along one axis. It finds the child
 * under the touch, picks the neighbour in the drag direction and computes how far content should
 * shift. updateTouch runs on each move and caches the parent's window-to-screen offset once. It
 * returns 1 when a swipe starts, 0 while swiping, 20 while swiping with no direction, 10 or 11
 * when no item or neighbour is found and 12 while a layout is pending. clearState drops the
 * per-swipe fields but keeps the cached geometry and anchor offset, which only initState resets.
 */
package jp.gr.java_conf.yamato.android.uilib.slide;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class SlideTracker {

	// コンテキスト
	final ViewGroup parent;
	final boolean horizontal;
	final float density;

	// 基準データ（clearStateではリセットされない）
	boolean initialized;
	/**
	 * Parent's screen position minus its window position, added to global visible rects so they
	 * compare with raw touch coordinates.
	 */
	int[] offsetInWindow;
	Rect parentRect;

	// タッチ状態
	float touchX, touchY;   // 最新のタッチ位置（生スクリーン座標）
	float eventX, eventY;   // 最新のタッチ位置（View内座標）
	/**
	 * Set once after initState, guarded by anchorSet, and kept by clearState, so later hit tests
	 * still subtract the first grab offset.
	 */
	float anchorOffset = 0;  // eventXY - anchorPos
	boolean anchorSet;

	// 子要素状態 (リセットされる)
	int childIndex = -1;
	ChildBounds fromChild;  // swipe前の子要素
	ChildBounds toChild;    // swipe_to先の子要素
	View childView;         // 移動先の子要素のコンテンツView
	int offsetAccum = 0;    // レイアウトオフセットの累積
	int gapSize = 0;        // 間隔サイズ
	int totalSize = 0;      // トータルサイズ(w, h)
	int shiftAmount = 0;    // swipe時viewを動かす量
	float anchorPos = 0;    // 子要素基準アンカー（ジェスチャ時にいったん固定）(anchor)
	float anchorTarget = 0; // anchorPos + anchorOffset
	float dragDelta = 0;    // ドラッグ距離差分
	int swipeDirection = 0; // 0=none, 1=right/bottom, 2=left/top
	float swipeRatio = 0;   // 1.0 = 満席分スライド
	boolean swiping = false;

	/**
	 * Snapshot of an item's size and margins when it is made; later layout changes are not
	 * reflected, and layout params without margins count as zero.
	 */
	class ChildBounds {
		final SlideItemView view;
		final int width;
		final int height;
		final int marginLeft;
		final int marginTop;
		final int marginRight;
		final int marginBottom;

		ChildBounds(SlideItemView view) {
			this.view = view;
			width = view.getWidth();
			height = view.getHeight();

			ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
				marginLeft = mlp.leftMargin;
				marginTop = mlp.topMargin;
				marginRight = mlp.rightMargin;
				marginBottom = mlp.bottomMargin;
			} else {
				marginLeft = marginTop = marginRight = marginBottom = 0;
			}
		}
	}

	SlideTracker(ViewGroup view, boolean horizontal) {
		density = view.getContext().getResources().getDisplayMetrics().density;
		parent = view;
		this.horizontal = horizontal;
		initState();
	}

	/**
	 * タッチ位置を更新してスライド状態を計算する
	 * @return 更新結果コード
	 */
	int updateTouch(float rawX, float rawY, float eventX, float eventY) {
		touchX = rawX;
		touchY = rawY;
		this.eventX = eventX;
		this.eventY = eventY;

		// While swiping, both children stay fixed and only delta, direction, ratio and shift are
		// recomputed; if the direction drops to 0 the shift becomes 0 and 20 is returned.
		if (swiping) {
			updateDragDelta();
			updateDirection();
			updateSwipeRatio();
			updateShiftAmount();

			// The layout check comes after the updates, so state is current even when 12 is
			// returned.
			if (parent.isLayoutRequested()) {
				return 12;
			}
			if (swipeDirection == 0) {
				return 20;
			}
			return 0;
		}

		// --- 新しいジェスチャ開始 ---
		if (parent.isLayoutRequested()) {
			return 12;
		}

		// Computed only once, so it stays valid only while the parent does not move on screen;
		// only initState clears it.
		if (!initialized) {
			int[] inWin = new int[2];
			int[] onScr = new int[2];
			int[] outXY = offsetInWindow = new int[2];

			parent.getLocationInWindow(inWin);
			parent.getLocationOnScreen(onScr);
			outXY[0] = onScr[0] - inWin[0];
			outXY[1] = onScr[1] - inWin[1];

			parentRect = new Rect();
			parent.getGlobalVisibleRect(parentRect);
			parentRect.offset(offsetInWindow[0], offsetInWindow[1]);
			initialized = true;
		}
		// fromChild persists between calls, so the hit test runs only until an item is found.
		if (fromChild == null) {
			// 子要素がまだ特定できていない
			// タッチ位置にヒットする子要素を探す ----

			if (horizontal) {
				// Subtracting anchorOffset tests where the item's anchor would be; if that point
				// falls outside the parent, the raw touch is used.
				int posX = (int) (touchX - anchorOffset);
				if (posX > parentRect.right || posX < parentRect.left) {
					posX = (int) touchX;
				}
				for (int i = 0; i < parent.getChildCount(); i++) {
					View child = parent.getChildAt(i);
					Rect childRect = new Rect();

					// スクリーン座標へ補正する
					if (child.getGlobalVisibleRect(childRect)) {
						childRect.offset(offsetInWindow[0], offsetInWindow[1]);
						// Only the x coordinate is tested; the child's own top stands in for y.
						if (childRect.contains(posX, childRect.top)) {
							// はまったインデックスを取得
							childIndex = i;
							break;
						}
					}
				}
			} else {
				// Vertical
				int posY = (int) (touchY - anchorOffset);
				if (posY > parentRect.bottom || posY < parentRect.top) {
					posY = (int) touchY;
				}
				for (int i = 0; i < parent.getChildCount(); i++) {
					View child = parent.getChildAt(i);
					Rect childRect = new Rect();

					if (child.getGlobalVisibleRect(childRect)) {
						childRect.offset(offsetInWindow[0], offsetInWindow[1]);
						if (childRect.contains(childRect.left, posY)) {
							// はまったインデックスを取得
							childIndex = i;
							break;
						}
					}
				}
			}
			// --------------------------------------------

			// either slide view or null(base of header view)
			View childView = parent.getChildAt(childIndex);
			SlideItemView itemView = childView instanceof  SlideItemView ? (SlideItemView) childView : null;

			if (itemView == null) {
				return 10;
			}

			fromChild = new ChildBounds(itemView);

			// The anchor is the item's center along the axis in parent coordinates: left 100 and
			// width 200 give 200.
			float anchorPos = horizontal ? itemView.getLeft() + itemView.getWidth() / 2f
					: itemView.getTop() + itemView.getHeight() /2f;
			this.anchorPos = anchorPos;

			if (!anchorSet) {
				// Example: eventX 230 with anchor 200 gives offset 30 and anchorTarget 230, so
				// dragDelta starts at 0.
				anchorOffset = horizontal ? eventX - anchorPos : eventY - anchorPos;
				anchorSet = true;
			}

			this.anchorTarget = anchorPos + anchorOffset;
		}
		updateDragDelta();
		updateDirection();

		if (swipeDirection != 0) {
			// Direction 1 takes the next child (right or below), direction 2 the previous one.
			View targetView = swipeDirection == 1 ? parent.getChildAt(childIndex + 1) : swipeDirection == 2 ? parent.getChildAt(childIndex - 1) : null;
			SlideItemView targetItem = targetView instanceof SlideItemView ? (SlideItemView) targetView : null;
			if (targetItem != null) {
				this.toChild = new ChildBounds(targetItem);
			}
		}

		// Until a neighbour exists, swiping stays false and each move repeats this search.
		if (toChild == null) {
			swipeDirection = 0;
			return 11;
		}

		updateSwipeRatio();

		// gapSize
		if (horizontal) {
			// The gap is the two facing margins: fromChild marginRight 8 and toChild marginLeft 8
			// give 16 for direction 1.
			int left = swipeDirection == 1 ? fromChild.marginRight : swipeDirection == 2 ? fromChild.marginLeft : 0;
			int right = swipeDirection == 1 ? toChild.marginLeft : swipeDirection == 2 ? toChild.marginRight : 0;
			if (swipeDirection == 1 || swipeDirection == 2) {
				gapSize = left + right;
			}
			totalSize = fromChild.width + toChild.width + gapSize;
		} else {
			int top = swipeDirection == 1 ? fromChild.marginBottom : swipeDirection == 2 ? fromChild.marginTop : 0;
			int bottom = swipeDirection == 1 ? toChild.marginTop : swipeDirection == 2 ? toChild.marginBottom : 0;
			if (swipeDirection == 1 || swipeDirection == 2) {
				gapSize = top + bottom;
			}
			totalSize = fromChild.height + toChild.height + gapSize;
		}

		childView = toChild.view.getContentView();
		if (childView == null) {
			return 10;
		}

		updateShiftAmount();

		swiping = true;
		return 1;
	}

	/**
	 * オフセット付きタッチ更新（レイアウトオフセット累積）
	 */
	int updateTouchWithOffset(float rawX, float rawY, float eventX, float eventY, int layoutOffset) {
		// Layout shifts are accumulated only once a swipe is under way; earlier shifts are not
		// counted.
		if (swiping) {
			offsetAccum += layoutOffset;
		}
		return updateTouch(rawX, rawY, eventX, eventY);
	}

	// ================================================================
	// 状態リセット

	/** 全リセット（基準データ含む） */
	void initState() {
		initialized = false;
		offsetInWindow = null;
		parentRect = null;
		touchX = 0;
		touchY = 0;
		eventX = 0;
		eventY = 0;
		anchorOffset = 0;
		anchorSet = false;
		childIndex = -1;
		fromChild = null;
		toChild = null;
		childView = null;
		offsetAccum = 0;
		gapSize = 0;
		totalSize = 0;
		shiftAmount = 0;
		anchorPos = 0;
		anchorTarget = 0;
		dragDelta = 0;
		swipeDirection = 0;
		swipeRatio = 0;
		swiping = false;
	}

	/** スライド状態のみリセットする */
	void clearState() {
		childIndex = -1;
		fromChild = null;
		toChild = null;
		childView = null;
		offsetAccum = 0;
		gapSize = 0;
		totalSize = 0;
		shiftAmount = 0;
		anchorPos = 0;
		anchorTarget = 0;
		dragDelta = 0;
		swipeDirection = 0;
		swipeRatio = 0;
		swiping = false;
	}

	// ================================================================

	void updateShiftAmount() {
		int size = horizontal ? fromChild.width : fromChild.height;
		// The shift scales with fromChild's size, while swipeRatio divides by toChild's size.
		float scale = size + gapSize;

		if (swipeDirection == 1) {
			float ratio = swipeRatio;
			// Example: width 200 and gap 16 give scale 216; ratio 0.5 shifts 108, ratio 1.3 is
			// clamped to 216, and direction 2 with ratio -0.5 shifts -108.
			shiftAmount = ratio <= 0 ? 0 : ratio >= 1f ? (int)scale : (int)(scale * ratio);
		} else if (swipeDirection == 2) {
			float ratio = swipeRatio;
			shiftAmount = ratio >= 0 ? 0 : ratio <= -1 ? (int)-scale : (int) (scale * ratio);
		} else {
			shiftAmount = 0;
		}
	}

	void updateDirection() {
		// 方向決定と遷移状態チェック
		if (swipeDirection == 0) {
			// 方向決定
			if (dragDelta > 0) {
				swipeDirection = 1;
			} else if (dragDelta < 0) {
				swipeDirection = 2;
			}
		} else if ((swipeDirection == 1 && dragDelta < -(10f * density))
				|| (swipeDirection == 2 && dragDelta > (10f * density))) {
			// 逆方向へ10dp以上戻ったら方向を解除
			swipeDirection = 0;
		}
	}

	void updateDragDelta() {
		// ドラッグ差分を計算
		float anchorFrom = horizontal ? eventX : eventY;
		// Adding offsetAccum keeps the delta tied to the content when the layout moves items under
		// the finger.
		dragDelta = anchorFrom + offsetAccum - anchorTarget;
	}

	void updateSwipeRatio() {
		swipeRatio = (horizontal ? dragDelta / (toChild.width + gapSize) : dragDelta / (toChild.height + gapSize));
	}
}
