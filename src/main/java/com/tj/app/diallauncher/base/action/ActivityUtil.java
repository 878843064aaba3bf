/*
 * Opens the location string as a URI with ACTION_VIEW, letting the system pick an activity to show
 * it.
 */
package com.tj.app.diallauncher.base.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ActivityUtil {

	public static void openLink(Context context, String location) {
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
	    context.startActivity(intent);
	}
}
