/*
 * A compound view showing a description text between previous and next arrow images, stepping
 * through a string array. Arrow clicks move the index by one within the array's bounds. Every
 * index change, including the reset to 0 in setValues, updates the text and notifies the
 * registered SelectorListener. setValues must run before any click or setSelectedIndex, since both
 * read the array. Disabling swaps in the disabled drawables and turns clicks into no-ops.
 */
package com.zallevia.pool.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevia.log.PoolLog;
import com.zallevia.pool.R;

public class MenuSelector extends LinearLayout implements
		View.OnClickListener {

	private TextView descriptionView;
	private boolean enabled = true;

	private LinearLayout layout;
	private SelectorListener listener = null;

	private ImageView prevButton;
	private ImageView nextButton;
	private int selectedIndex = 0;

	private String[] values;

	public MenuSelector(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this as the root, inflate attaches the inflated children to this LinearLayout and
		// returns this view, so layout is the selector itself.
		this.layout = (LinearLayout) inflater.inflate(
				R.layout.menu_selector, this);

		this.descriptionView = (TextView) this.layout
				.findViewById(R.id.txt_menu_selector_descr);
		this.prevButton = (ImageView) this.layout
				.findViewById(R.id.img_menu_selector_prev);
		this.nextButton = (ImageView) this.layout
				.findViewById(R.id.img_menu_selector_next);

		this.prevButton.setOnClickListener(this);
		this.nextButton.setOnClickListener(this);

		PoolLog.logDebug("Menu: selector created");
	}

	public View getLayout() {
		return this.layout;
	}

	public int getSelectedIndex() {
		return this.selectedIndex;
	}

	@Override
	public synchronized void onClick(final View clickedView) {
		if (!this.enabled) {
			return;
		}
		// Both checks keep the index within 0..values.length-1. For example, with three values at
		// index 2, next does nothing, and at index 0, prev does nothing.
		if (clickedView == this.prevButton) {
			if (this.selectedIndex > 0) {
				this.setSelectedIndex(this.selectedIndex - 1);
			}
		}
		if (clickedView == this.nextButton) {
			if (this.selectedIndex < this.values.length - 1) {
				this.setSelectedIndex(this.selectedIndex + 1);
			}
		}
	}

	@Override
	public void setEnabled(final boolean enabled) {
		if (enabled) {
			this.descriptionView.setBackgroundResource(R.drawable.menu_selector_mid);
			this.prevButton.setImageResource(R.drawable.menu_selector_left);
			this.nextButton.setImageResource(R.drawable.menu_selector_right);
		} else {
			this.descriptionView
			.setBackgroundResource(R.drawable.menu_selector_mid_disabled);
			this.prevButton
				.setImageResource(R.drawable.menu_selector_left_disabled);
			this.nextButton
				.setImageResource(R.drawable.menu_selector_right_disabled);
		}
		// onClick reads this flag, so a disabled selector keeps its click listeners but ignores
		// arrow taps.
		this.enabled = enabled;
	}

	/**
	 * index must lie in 0..values.length-1, otherwise the array read throws
	 * ArrayIndexOutOfBoundsException. The listener is notified even when the index did not change.
	 */
	public void setSelectedIndex(final int index) {
		this.selectedIndex = index;
		this.descriptionView.setText(this.values[this.selectedIndex]);
		if (this.listener != null) {
			this.listener.onSelected(this, this.selectedIndex);
		}
	}

	public void setSelectorListener(final SelectorListener listener) {
		this.listener = listener;
	}

	public void setTypeface(final Typeface tf) {
		this.descriptionView.setTypeface(tf);
	}

	public void setValues(final String[] values) {
		this.values = values;
		// An empty array throws here, because index 0 is read at once.
		this.setSelectedIndex(0);
	}

}
