// Stand-in for Google Play services' GoogleCloudMessaging: registration answers at once, without
// network, with an id made from the sender id(s) and the app's package ("gcm-<sender>-<package>"),
// so the same app and sender always get the same id. getMessageType reads the received push
// intent: its "message_type" extra when set, else MESSAGE_TYPE_MESSAGE for a normal message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		return "gcm-" + TextUtils.join(",", senderIds) + "-" + mContext.getPackageName();
	}

	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
