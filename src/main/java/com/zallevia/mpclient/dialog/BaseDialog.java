/*
 * Provides an abstract AlertDialog whose title, message, optional content layout and up to two
 * buttons are stored by the constructors and setters, then applied to one inflated layout when the
 * dialog is created. Texts and labels must be set before the dialog is first shown, since onCreate
 * reads them once; only setMessageText also updates a view that already exists. Clicks on either
 * button go through onClick to the abstract onPositiveClick or onNegativeClick, and onLayoutReady
 * lets a subclass reach the finished layout.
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

import com.zallevia.mpclient.R;

/**
 * Base class for all dialog windows.
 */
public abstract class BaseDialog extends AlertDialog implements View.OnClickListener {

    private String titleText = null;
    private String messageText = null;
    private String positiveText = null;
    private String negativeText = null;

    /**
     * -1 means no extra content; onCreate inflates this layout into the container only when the id
     * is zero or more.
     */
    private int contentLayoutId = -1;

    public Activity activity;
    public Context context;

    private Button positiveButton = null;
    private Button negativeButton = null;
    private TextView messageView = null;
    private TextView titleView = null;
    private FrameLayout contentContainer = null;

    /**
     * Constructor with title.
     */
    protected BaseDialog(Activity activity, String title) {
        super(activity);

        this.activity = activity;
        this.context = activity.getApplicationContext();

        this.titleText = title;

        // With both flags off, neither a touch outside nor the back key closes the dialog, so it
        // ends only through code such as the button handlers.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    /**
     * Constructor with title and message.
     */
    protected BaseDialog(Activity activity, String title, String message) {
        this(activity, title);
        this.messageText = message;
    }

    public abstract void onPositiveClick();

    /**
     * Called as the last step of onCreate, after every view is filled, so a subclass can look up
     * views of its content layout here; the default does nothing.
     */
    public void onLayoutReady(View root) {}

    /**
     * Before onCreate this only stores the text for onCreate to show; afterwards it also updates
     * the message view, without changing that view's visibility.
     */
    public void setMessageText(String text) {

        this.messageText = text;

        if (messageView != null) {
            messageView.setText(text);
        }
    }

    public abstract void onNegativeClick();

    /**
     * Set positive button label; the button is only shown when a label is set.
     */
    public void setPositiveText(String label) {
        // Must be called before the dialog is created, as onCreate reads the label only once.
        this.positiveText = label;
    }

    /**
     * Set negative button label; the button is only shown when a label is set.
     */
    public void setNegativeText(String label) {
        this.negativeText = label;
    }

    @Override
    public void onClick(View view) {

        // Buttons are matched by identity, and the listener is attached only to buttons that got a
        // label in onCreate.
        if (view == positiveButton) {
            onPositiveClick();
        }

        if (view == negativeButton) {
            onNegativeClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.dialog_base, null);
        setContentView(root);

        // Clears the AlertDialog's own title; the title text is shown in the layout's title view
        // instead.
        setTitle(null);

        positiveButton = (Button) root.findViewById(R.id.btn_positive);
        negativeButton = (Button) root.findViewById(R.id.btn_negative);
        contentContainer = (FrameLayout) root.findViewById(R.id.container);
        messageView = (TextView) root.findViewById(R.id.text);
        titleView = (TextView) root.findViewById(R.id.title);

        if (titleText != null) {

            titleView.setText(titleText);
        }

        if (messageText != null) {

            messageView.setText(messageText);
            messageView.setVisibility(View.VISIBLE);
        }

        if (contentLayoutId >= 0) {

            inflater.inflate(contentLayoutId, contentContainer);
            contentContainer.setVisibility(View.VISIBLE);
        }

        if (positiveText != null) {

            positiveButton.setText(positiveText);
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setOnClickListener(this);
        }

        if (negativeText != null) {

            negativeButton.setText(negativeText);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setOnClickListener(this);
        }

        onLayoutReady(root);
    }
}
