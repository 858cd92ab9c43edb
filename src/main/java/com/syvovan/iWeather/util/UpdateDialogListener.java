package com.syvovan.iWeather.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class UpdateDialogListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final String fallbackUrl;

	UpdateDialogListener(Context context, String fallbackUrl) {
		this.context = context;
		this.fallbackUrl = fallbackUrl;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			dialog.dismiss();
			boolean redirected = false;
			try {
				// Throws when that package is not installed, which sends control on to the next
				// option.
				context.getPackageManager().getPackageInfo("com.meizu.mstore", 0);
				Uri uri = Uri.parse("mstore:http://app.meizu.com/phone/apps/YOUR_APP_ID");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(it);
				redirected = true;
			} catch (Exception e) {
				redirected = false;
			}
			if (redirected)
				return;
			
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.syvovan.iWeather"))); 
				redirected = true;
			} catch (Exception ex) { }
			
			// Reached only when neither store could be opened. This last attempt has no catch, so
			// its failure propagates to the caller.
			if (!redirected) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(this.fallbackUrl)));
			}
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			dialog.dismiss();
			long current = System.currentTimeMillis();
			// Postpones the prompt by three days (259,200,000 ms) from now.
			current = current + 3 * 24 * 3600L * 1000;
			// Stored as a decimal millisecond string through the generic key/value table.
			WeatherHelper.saveValue(context, "updateTime", current + "");
		}
	}

}
