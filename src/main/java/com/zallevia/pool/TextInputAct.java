/*
 * A small text entry screen started for a result. start passes the initial text as the "text"
 * extra; onCreate fills the field with it and attaches the submit and cancel listeners, with the
 * result preset to canceled.
 */
package com.zallevia.pool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

/**
 * This activity implements a text submitter.
 */
public class TextInputAct extends Activity{
	
	private Button submitButton;
	private Button cancelButton;
	EditText textField;
	
	/**
	 * The caller gets the outcome in onActivityResult under requestCode.
	 */
	public static void start(Activity source, int requestCode, String text){
		Intent intent = new Intent(source, TextInputAct.class);
		intent.putExtra("text", text);
		source.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.textinput);
		// Leaving the screen without submitting, such as with the back key, reports canceled.
		setResult(Activity.RESULT_CANCELED);
		
		// Get current message
		String text = getIntent().getStringExtra("text");
		
		submitButton = (Button) findViewById(R.id.btn_textinput_submit);
		cancelButton = (Button) findViewById(R.id.btn_textinput_cancel);
		
		textField = (EditText) findViewById(R.id.edit_text_input);
		
		// A missing extra leaves the field as the layout defines it.
		if (text != null)
			textField.setText(text);
		
		// Set event handlers
		submitButton.setOnClickListener(new TextSubmitClickListener(this));
		cancelButton = (Button) findViewById(R.id.btn_textinput_cancel);
		cancelButton.setOnClickListener(new TextCancelClickListener(this));
	}
}
