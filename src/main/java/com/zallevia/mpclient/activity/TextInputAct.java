/*
 * Small activity that edits one string and returns it to the caller as the activity result.
 * Callers start it with startWithText or startWithTitle and a request code. The initial text
 * arrives in the text extra, and the edited text returns in the same extra with RESULT_OK, while
 * any other exit yields RESULT_CANCELED.
 */
package com.zallevia.mpclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zallevia.mpclient.AppResources;

public class TextInputAct extends Activity {
	private EditText inputField = null;
	private TextView titleView = null;
	private Button submitButton;
	private Button cancelButton;
	
	public static void startWithText(Activity act,int requestCode,String text) {
		Intent intent = new Intent(act,TextInputAct.class);
		intent.putExtra("text", text);
		act.startActivityForResult(intent, requestCode);
	}
	
	public static void startWithTitle(Activity act,int requestCode,String title,String text) {
		Intent intent = new Intent(act,TextInputAct.class);
		intent.putExtra("text", text);
		intent.putExtra("title",title);
		act.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(AppResources.Layouts.textinput);
		// This is set before anything else, so leaving through back, or any path that skips the
		// buttons, reports a cancel with no data.
		setResult(RESULT_CANCELED);
		
		Intent i = getIntent();
		String text = i.getStringExtra("text");
		String title = i.getStringExtra("title");
		
		titleView = (TextView)findViewById(AppResources.Ids.txt_title);
		submitButton = (Button)findViewById(AppResources.Ids.btn_submit);
		cancelButton = (Button)findViewById(AppResources.Ids.btn_cancel);
		inputField = (EditText)findViewById(AppResources.Ids.edit_text_input);
		if (text!=null)
			inputField.setText(text);
		// This depends only on whether the layout contains the view, not on whether a title extra
		// was passed.
		if (titleView!=null) {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				// The field is read at click time, so the result carries the user's edits.
				result.putExtra("text", inputField.getText().toString());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
