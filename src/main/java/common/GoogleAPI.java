/*
 * Starts speech recognition for an address field and writes the best match into the field named by
 * the request code.
 */
package common;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import com.brisara.hk.R;

import java.util.ArrayList;

/**
 * Voice input for the two address fields of the booking form.
 */
public class GoogleAPI {

	/**
	 * requestCode selects the field: 10000 for the from address, 10001 for the to address.
	 */
	public static void startVoiceInput(Activity activity, int requestCode, String prompt) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// A cancelled or empty recognition leaves the field as it was.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		if (results == null || results.isEmpty()) {
			return;
		}
		// The first result is the recognizer's top match. Any request code other than 10000 or
		// 10001 is ignored.
		if (requestCode == 10000) {
			((TextView) activity.findViewById(R.id.from_address_textview)).setText(results.get(0));
		} else if (requestCode == 10001) {
			((TextView) activity.findViewById(R.id.to_address_textview)).setText(results.get(0));
		}
	}
}
