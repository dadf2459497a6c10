/* Stand-in for the WeChat pay SDK (a billing service); it never reports a payment by itself. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	/** Hands a response carried by the intent's extras (EXTRA_RESP_TYPE, EXTRA_RESP_ERROR) to onResp. */
	String EXTRA_RESP_TYPE = "wx_resp_type";
	String EXTRA_RESP_ERROR = "wx_resp_error";

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
