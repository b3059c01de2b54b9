/*
 * Shows a message with an optional title and an OK button. OK sends the result code taken from the
 * "result" extra back with the launching intent, then closes the screen. onKeyDown returns true
 * for every key, so the back key cannot dismiss it.
 */
package com.fendavio.androidapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogActivity extends Activity implements View.OnClickListener {
	private int result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.translucent_background);
		String msg = getIntent().getStringExtra("MSG");
		String title = getIntent().getStringExtra("title");
		// If the caller passes no "result" extra, OK replies with code 1250.
		this.result = getIntent().getIntExtra("result", 1250);
		((TextView) findViewById(R.id.text)).setText(msg);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;

		// Callers must pass a "title" extra. An empty string hides the title view instead of
		// showing a blank heading.
		if (!title.equals("")) {
			((TextView) findViewById(R.id.msg_title)).setText(title);
		} else {
			findViewById(R.id.msg_title).setVisibility(View.GONE);
		}
		Button btn = ((Button) findViewById(R.id.dialog_ok));
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Sends back the launching intent unchanged, so the caller gets its own extras along with
		// the code.
		setResult(this.result, getIntent());
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

}
