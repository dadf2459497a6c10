package com.brisara;

import android.content.Context;

import com.brisara.hk.R;

/**
 * Two-button confirm dialog whose layout also has the EditText message1_textview for the code
 * sent by SMS.
 */
public abstract class VerificationCodeConfirmDialog extends CustomConfirmDialog {

	public VerificationCodeConfirmDialog(Context context) {
		super(context);
	}

	@Override
	public int getLayoutRes() {
		return R.layout.verification_code_dialog;
	}
}
