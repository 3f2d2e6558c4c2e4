/*
 * Caps a LinearLayout's measured width and height at optional maximums, read from layout
 * attributes or set at runtime. onMeasure rewrites each incoming MeasureSpec before LinearLayout
 * measures. AT_MOST bounds wider than the cap are narrowed, EXACTLY specs pass unchanged, and
 * UNSPECIFIED becomes AT_MOST the cap. A negative value, including the -1 default when an
 * attribute is absent, turns the cap off for that axis.
 */
package jp.gr.java_conf.yamato.android.uilib.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.share.AttrIds;

public class MaxSizeLinearLayout extends LinearLayout {

	private int maxWidth;
	private int maxHeight;
	private boolean hasMaxWidth;
	private boolean hasMaxHeight;

	public MaxSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		readAttributes(context, attrs, 0, 0);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle, int attrId) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				AttrIds.MAX_SIZE_ATTRS, defStyle, attrId);
		try {
			// The -1 default marks a missing attribute, while 0 is kept as a real cap of zero
			// pixels.
			maxWidth = a.getDimensionPixelSize(AttrIds.MAX_WIDTH_INDEX, -1);
			hasMaxWidth = maxWidth >= 0;
			maxHeight = a.getDimensionPixelSize(AttrIds.MAX_HEIGHT_INDEX, -1);
			hasMaxHeight = maxHeight >= 0;
		} finally {
			// Recycling in finally returns the TypedArray even if a read throws.
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int size = MeasureSpec.getSize(widthMeasureSpec);
		switch (mode) {
		case MeasureSpec.AT_MOST: {
			// Example: the parent allows AT_MOST 800 and maxWidth is 600, so the layout is
			// measured against AT_MOST 600; with maxWidth 900 the parent's 800 is kept.
			if (hasMaxWidth && maxWidth < size) {
				// このView自身は許可する幅より子が大きい場合も
				// MeasureSpec自身が負う状態のみ変更
				widthMeasureSpec = 
					MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
			}
		} break;
		case MeasureSpec.EXACTLY: {
			// ママ
		} break;
		case MeasureSpec.UNSPECIFIED: {
			if (hasMaxWidth) {
				widthMeasureSpec = 
					MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
			}
		} break;
		}

		mode = MeasureSpec.getMode(heightMeasureSpec);
		size = MeasureSpec.getSize(heightMeasureSpec);
		switch (mode) {
		case MeasureSpec.AT_MOST: {
			if (hasMaxHeight && maxHeight < size) {
				// このView自身は許可する高さより子が大きい場合も
				// MeasureSpec自身が負う状態のみ変更
				heightMeasureSpec = 
					MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
			}
		} break;
		case MeasureSpec.EXACTLY: {
			// ママ
		} break;
		case MeasureSpec.UNSPECIFIED: {
			if (hasMaxHeight) {
				// 上限値とする
				heightMeasureSpec = 
						MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
			}
		} break;
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * No requestLayout is issued here, so a new cap applies only from the next measure pass.
	 */
	public void setMaxHeightExternal(int maxHeight) {
		this.maxHeight = maxHeight;
		hasMaxHeight = maxHeight >= 0;
	}

	public void setMaxWidthExternal(int maxWidth) {
		this.maxWidth = maxWidth;
		hasMaxWidth = maxWidth >= 0;
	}


}
