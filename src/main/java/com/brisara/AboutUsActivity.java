package com.brisara;

import android.os.Bundle;
import android.widget.TextView;

import com.brisara.hk.R;

/**
 * A plain screen with the title bar and a text from the resources.
 */
public class AboutUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_activity);
		((TextView) findViewById(R.id.title_textview)).setText(getTitleRes());
		((TextView) findViewById(R.id.message_textview)).setText(getTextRes());
		initButton();
	}

	public int getTitleRes() {
		return R.string.title_about_us;
	}

	public int getTextRes() {
		return R.string.about_us;
	}
}
