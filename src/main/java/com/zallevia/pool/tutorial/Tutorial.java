/*
 * A full-screen activity that walks through pages whose ids arrive as an int array under the
 * "tutid" extra. Each Continue press calls advance, which shows the page for the current position
 * and moves on. Once the ids run out, it finishes with RESULT_OK; leaving any other way keeps the
 * RESULT_CANCELED set in onCreate. Page 0 shows the terms asset and keeps Continue disabled until
 * the acceptance box is checked. Page 1 shows the changelog asset. The static helpers read those
 * assets and can be called from any activity.
 */
package com.zallevia.pool.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevia.mpclient.activity.lobby.HeaderFragment;
import com.zallevia.pool.PoolContext;
import com.zallevia.pool.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Tutorial extends FragmentActivity {

	public static String readChangelog(final Activity act) {
		// Returned unchanged if the asset cannot be opened or read. Lines are rejoined with '\n',
		// so the last line always ends with one.
		String changelog = "Error";

		BufferedReader reader = null;
		try {
			final InputStream is = act.getAssets().open("changes.txt");
			reader = new BufferedReader(new InputStreamReader(is));
			final StringBuilder all = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
			    all.append(line).append('\n');
			}
			changelog = all.toString();
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			// reader is null when open failed, so only an opened stream is closed. Closing the
			// BufferedReader also closes the wrapped reader and the asset stream.
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		return changelog;
	}

	/**
	 * The ids are page numbers understood by showPage (0 to 3). An unknown id inflates nothing and
	 * leaves the previous page on screen.
	 */
	public static boolean startTutorial(final Activity act,
			final int[] tutorialIds) {
		final Intent intent = new Intent(act, Tutorial.class);
		intent.putExtra("tutid", tutorialIds);
		act.startActivity(intent);
		return true;
	}

	public static String readTerms(final Activity act) {
		String eula = "Error";
		BufferedReader reader = null;
		StringBuilder builder = null;
		try {
			final InputStream is = act.getAssets().open("TOS.txt");
			reader = new BufferedReader(new InputStreamReader(is));

			// builder is created only after the asset opens, so a failed open leaves it null and
			// the placeholder step is skipped. A read failure after this keeps the lines read so
			// far.
			builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append('\n');
			}
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		// fill in the placeholders of the terms template
		if (builder != null) {
			eula = builder.toString();
			eula = eula.replace("{PRODUCTNAME}", "Example Pool");
			eula = eula.replace("{COMPANY}", "Example Studio");
			eula = eula.replace("{TYPE}", "Android application");
			eula = eula.replace("{COUNTRY}", "Germany");
		}
		return eula;
	}

	private int[] tutorialIds;

	private Button continueButton;
	private PoolContext poolContext;
	private int pageIndex = 0;

	private LayoutInflater inflater;

	private LinearLayout container;

	private void showPage(final int page) {
		switch (page) {
		case 0:
			this.setLayout(R.layout.tutorial_tos);
			// Only this page disables Continue, so the button stays enabled on every later page.
			this.continueButton.setEnabled(false);
			final String eula = Tutorial.readTerms(this);
			((TextView) this.findViewById(R.id.txt_tut_eula))
					.setText(eula);
			((CheckBox) this.findViewById(R.id.cb_tutorial_eula_accep))
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(final CompoundButton buttonView,
								final boolean isChecked) {
							if (isChecked) {
								Tutorial.this.continueButton.setEnabled(true);
							} else {
								Tutorial.this.continueButton.setEnabled(false);
							}
						}
					});
			break;
		case 1:
			this.setLayout(R.layout.tutorial_changelog);
			((TextView) this.findViewById(R.id.txt_tut_changelog))
					.setText(Tutorial.readChangelog(this));
			break;
		case 2:
			this.setLayout(R.layout.tutorial_aim);
			break;
		case 3:
			this.setLayout(R.layout.tutorial_shoot);
			break;
		}
	}

	private void setLayout(final int layoutId) {
		// Clearing first keeps exactly one page in the container. Inflating with a root attaches
		// the new views to it.
		this.container.removeAllViews();
		this.inflater.inflate(layoutId, this.container);
	}

	private void advance() {
		// With ids {0,2}: onCreate shows page 0 and pageIndex becomes 1; the first press shows
		// page 2; the second press finishes with RESULT_OK. An empty array finishes at once, and a
		// missing extra makes tutorialIds null, so this throws.
		if (this.pageIndex >= this.tutorialIds.length) {
			this.setResult(RESULT_OK);
			this.finish();
		} else {
			this.showPage(this.tutorialIds[this.pageIndex]);
		}
		this.pageIndex++;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order matters.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.tutorial);

		this.tutorialIds = this.getIntent().getIntArrayExtra("tutid");
		// The cast requires the application object to be a PoolContext.
		this.poolContext = (PoolContext) this
				.getApplicationContext();
		((HeaderFragment) getSupportFragmentManager()
				.findFragmentById(R.id.frag_header))
				.setTitle("Welcome");

		this.inflater = (LayoutInflater) this.poolContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.container = (LinearLayout) this
				.findViewById(R.id.lay_tutorial_contain);

		this.continueButton = (Button) this
				.findViewById(R.id.btn_tutorial_continue);
		this.continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Tutorial.this.advance();
			}
		});
		// Replaced by RESULT_OK only when advance runs past the last id.
		this.setResult(RESULT_CANCELED);

		// Shows the first page immediately, so the first Continue press goes to the second id.
		this.advance();
	}

	// the back key is ignored while the tutorial is shown
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Returning true consumes BACK before super sees it; every other key gets the default
		// handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
