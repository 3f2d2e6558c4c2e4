package jp.gr.java_conf.yamato.android.uilib.slide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list row slot that holds one content view. The content always measures at its own height;
 * the slot may be given another height while rows slide, and then clips the content, pinned to
 * its top (bound mode 1) or to its bottom (bound mode 2). Bound mode 0 is a normal row.
 */
public class SlideItemView extends ViewGroup {

	private View contentView;
	private int boundMode = 0;

	public SlideItemView(Context context) {
		super(context);
	}

	/**
	 * Wraps the content in a new slot; without showContent the slot starts empty.
	 */
	public static SlideItemView wrap(View content, boolean showContent) {
		SlideItemView view = new SlideItemView(content.getContext());
		view.setContentView(content);
		if (!showContent) {
			view.reset();
		}
		return view;
	}

	public View getContentView() {
		return contentView;
	}

	public void setContentView(View view) {
		if (contentView != null) {
			removeView(contentView);
		}
		contentView = view;
		if (view != null) {
			addView(view);
		}
	}

	public int getBoundMode() {
		return boundMode;
	}

	public void setBoundMode(int mode) {
		boundMode = mode;
		requestLayout();
	}

	/**
	 * Makes the slot empty: the content is dropped, so the next bind gives it new content.
	 */
	public void reset() {
		boundMode = 0;
		setContentView(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		if (contentView != null) {
			int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
			contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = contentView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (contentView == null) {
			return;
		}
		int height = contentView.getMeasuredHeight();
		int top = boundMode == 2 ? (b - t) - getPaddingBottom() - height : getPaddingTop();
		contentView.layout(getPaddingLeft(), top,
				getPaddingLeft() + contentView.getMeasuredWidth(), top + height);
	}
}
