package com.service.pdf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import storage.StorageHelper;

/**
 * The example: an app's settings screen with the export folder, and a form filled into that
 * folder from the app's activity. Robolectric is the Android host:
 * mvn -q test -Dtest=Example -Dform=form.pdf -Dfield.name=Ann [-Dout=folder]
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	/** The app's settings screen: it adds the library's preferences and passes results on. */
	public static class Settings extends PreferenceActivity
	{
		PdfPreferences preferences;

		@Override
		protected void onCreate(Bundle state)
		{
			super.onCreate(state);
			addPreferencesFromResource(R.xml.pdf_preferences);
			preferences = new PdfPreferences(this) { { LoadPreferences(); } };
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			preferences.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Test
	public void fill() throws Exception
	{
		Settings settings = Robolectric.setupActivity(Settings.class);
		// What the folder picker would answer: here a folder on disk.
		File out = new File(System.getProperty("out", "target")).getAbsoluteFile();
		settings.onActivityResult(10, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
		System.out.println("Export folder: " + settings.findPreference("prefExportXlsFolder").getSummary());

		PdfFormFiller filler = new PdfFormFiller(settings);
		StorageHelper.StorageFile form = new StorageHelper.StorageFile(System.getProperty("form"));
		assertTrue(filler.openOutputFile(form, false, StorageHelper.getExportFolder(settings), "filled"));
		for (String key : System.getProperties().stringPropertyNames())
			if (key.startsWith("field.")) filler.setText(key.substring(6), System.getProperty(key));
		filler.closeAll();
		System.out.println("Written: " + filler.getOutputUri().getPath());
	}
}
