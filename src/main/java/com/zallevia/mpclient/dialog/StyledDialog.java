/*
 * Builds a dialog that cannot be cancelled, on top of the shared dialog_base layout. The
 * constructors and setters only store the title, message and button texts, and onCreate applies
 * them when the dialog is first shown. Taps on the two buttons reach onClick, which calls the
 * abstract callbacks that each subclass supplies.
 */
package com.zallevia.mpclient.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevia.pool.R;

public abstract class StyledDialog extends AlertDialog implements View.OnClickListener {
	public Activity activity;
	public Context context;
	
	private Button positiveButton = null;
	private Button negativeButton = null;
	private TextView messageView = null;
	private TextView titleView = null;
	private FrameLayout container = null;
	
	/**
	 * A negative value means there is no custom content, and onCreate inflates into the container
	 * only when this is zero or more.
	 */
	private int layoutResId = -1;
	
	private String title = null;
	private String message = null;
	private String positiveText = null;
	private String negativeText = null;
	
	protected StyledDialog(Activity activity, String title) {
		super(activity);
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.title = title;
		
		// With both set to false, tapping outside the dialog or pressing back does not close it.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}
	
	protected StyledDialog(Activity activity, String title, String message) {
		this(activity, title);
		this.message = message;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_base, null);
		setContentView(layout);

		// Clears the built-in AlertDialog title, so the only title shown is the one in titleView.
		setTitle(null);
		positiveButton = (Button) layout.findViewById(R.id.btn_positive);
		negativeButton = (Button) layout.findViewById(R.id.btn_negative);
		container = (FrameLayout) layout.findViewById(R.id.container);
		messageView = (TextView) layout.findViewById(R.id.text);
		titleView = (TextView) layout.findViewById(R.id.title);
		
		if(title != null)
			titleView.setText(title);
		
		// Each optional part is shown only when its value was set; otherwise it keeps the
		// visibility that dialog_base gives it.
		if(message != null) {
			messageView.setText(message);
			messageView.setVisibility(View.VISIBLE);
		}
		
		if(layoutResId >= 0) {
			inflater.inflate(layoutResId, container);
			container.setVisibility(View.VISIBLE);
		}
		
		if(positiveText != null) {
			positiveButton.setText(positiveText);
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setOnClickListener(this);
		}
		
		if(negativeText != null) {
			negativeButton.setText(negativeText);
			negativeButton.setVisibility(View.VISIBLE);
			negativeButton.setOnClickListener(this);
		}
	}
	
	public final void setMessage(String message) {
		this.message = message;
		// messageView stays null until onCreate runs, and at that point onCreate applies the
		// stored message.
		if(messageView != null)
			messageView.setText(message);
	}
	
	@Override
	public void onClick(View view) {
		// These buttons are custom views, so the dialog stays open after either callback unless
		// the subclass closes it.
		if(view == positiveButton)
			onPositiveClick();
		if(view == negativeButton)
			onNegativeClick();
	}
	
	/**
	 * The text is read only in onCreate, so a call after the dialog is first shown does not change
	 * the button.
	 */
	public final void setPositiveText(String positiveText) {
		this.positiveText = positiveText;
	}
		
	public final void setNegativeText(String negativeText) {
		this.negativeText = negativeText;
	}
		
	public abstract void onPositiveClick();
	public abstract void onNegativeClick();
}
