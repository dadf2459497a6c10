/* Stand-in for Firebase push (Google's server cannot be reached here). */
package com.google.firebase.iid;

import java.util.UUID;

/** One push token for this install of the app. */
public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public String getToken() {
		return token;
	}
}
