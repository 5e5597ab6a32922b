/*
 * Small UI and logging helpers: message dialogs, toasts, logging under one tag, the app version
 * and a mail chooser.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class AppHelper
{
	/**
	 * Every log line from here carries this tag, so all the helpers' output can be filtered
	 * together.
	 */
	private static final String TAG = "PdfForms";

	public static void showMessage(Context context, int message)
	{
		// The OK button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(context)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}

	public static void showToast(Context context, int message)
	{
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void logException(Exception ex, Context context)
	{
		Log.e(TAG, "Exception", ex);
	}

	public static void logError(Error er, Context context)
	{
		Log.e(TAG, "Error", er);
	}

	/** Logs the exception and tells the user what went wrong. */
	public static void handleException(Exception ex, Activity activity)
	{
		logException(ex, activity);
		// toString gives the exception class followed by its message, so the user sees the type
		// even when the message is null.
		Toast.makeText(activity, ex.toString(), Toast.LENGTH_LONG).show();
	}

	/**
	 * getPackageInfo throws NameNotFoundException, which this passes on as a plain Exception.
	 */
	public static String getAppVersion(Context context) throws Exception
	{
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	/** Offers the apps that can send the mail, with the attachment readable by the one chosen. */
	public static void sendEmail(Context context, int chooserTitle, String subject, String body, Uri attachment, String address)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The PDF type limits the chooser to apps that accept a PDF send.
		intent.setType("application/pdf");
		// EXTRA_EMAIL takes an array of recipients, so the single address is wrapped in one.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_STREAM, attachment);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The chooser makes the user pick an app each time instead of reusing a default.
		context.startActivity(Intent.createChooser(intent, context.getString(chooserTitle)));
	}
}
