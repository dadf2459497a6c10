package common;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands the list under key to onSuccess(List), which hands its first item, if there is one, to
 * onSuccess(HashMap). Callers override the level they need. Every failure (no answer, an error
 * status, a body that is not JSON) reaches onFailure(int, Header[], Throwable, JSONArray).
 */
public class ListHttpResponseHandler extends JsonHttpResponseHandler {
	private final String key;

	public ListHttpResponseHandler(String key) {
		super();
		this.key = key;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		onSuccess(Utils.getData(response, key));
	}

	public void onSuccess(List<HashMap<String, Object>> list) {
		if (!list.isEmpty()) {
			onSuccess(list.get(0));
		}
	}

	public void onSuccess(HashMap<String, Object> map) {
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		onFailure(statusCode, headers, throwable, (JSONArray) null);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		onFailure(statusCode, headers, throwable, (JSONArray) null);
	}
}
