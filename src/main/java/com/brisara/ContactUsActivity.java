/*
 * Reuses the about screen's layout and title bar, swapping in the contact title and text.
 */
package com.brisara;

import com.brisara.hk.R;

public class ContactUsActivity extends AboutUsActivity {

	@Override
	public int getTitleRes() {
		return R.string.title_contact_us;
	}

	@Override
	public int getTextRes() {
		return R.string.contact_us;
	}
}
