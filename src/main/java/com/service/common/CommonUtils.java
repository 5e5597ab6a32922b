/*
 * Supplies the platform's stock alert drawable id as the icon for alert dialogs.
 */
package com.service.common;

import android.content.Context;

public class CommonUtils
{
	public static int getAlertIcon(Context context)
	{
		return android.R.drawable.ic_dialog_alert;
	}
}
