/*
 * Tests the settings screen of Example.Settings: picking a PDF form, the off summary, and picking
 * the export folder. Picks are simulated by passing picker results straight to onActivityResult,
 * with Uris served by the Disk provider from PdfFormFillerTest. The last test also checks that the
 * feedback copy follows the folder picked.
 */
package com.service.pdf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import storage.StorageHelper;

@RunWith(RobolectricTestRunner.class)
public class PdfPreferencesTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * A real settings activity, so the preferences, their listeners and the result forwarding all
	 * run.
	 */
	Example.Settings settings = Robolectric.setupActivity(Example.Settings.class);
	SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(settings);

	Intent picked(File file) throws Exception
	{
		// Registering on each call keeps the disk authority available however the test orders its
		// picks.
		PdfFormFillerTest.Disk.register();
		return new Intent().setData(DocumentsContract.buildDocumentUri("disk", file.getPath()));
	}

	@Test
	public void savesPickedFormOnlyWithFields() throws Exception
	{
		Intent noFields = picked(PdfFormFillerTest.pdf(temp.newFile(), PdfFormFillerTest.NO_FIELDS));
		// A form without fields is refused before anything is written, so the Uri key stays
		// absent.
		assertFalse(PdfPreferences.saveSettingsFilePDF(settings.preferences, noFields, "prefFormUri", "prefForm"));
		assertEquals(settings.getString(PdfStrings.errorNoFormFields), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(saved.contains("prefFormUri"));

		File form = PdfFormFillerTest.pdf(temp.newFile(), PdfFormFillerTest.FORM);
		assertTrue(PdfPreferences.saveSettingsFilePDF(settings.preferences, picked(form), "prefFormUri", "prefForm"));
		assertEquals(picked(form).getData().toString(), saved.getString("prefFormUri", null));
		// The saved path is the Uri's last segment, which for Disk is the document id, the file's
		// own path.
		assertEquals(form.getPath(), saved.getString("prefForm", null));
	}

	@Test
	public void summarizesPdfOff()
	{
		assertEquals("Off: Export folder is used.\nPick a PDF form to use it instead.", PdfPreferences.getSummaryPdfOff(settings, R.string.prefExportXlsFolderTitle));
	}

	@Test
	public void picksExportFolder() throws Exception
	{
		Preference folder = settings.findPreference("prefExportXlsFolder");
		// Before any pick the summary shows the fallback, the app's external files folder.
		assertEquals(settings.getExternalFilesDir(null).getPath(), folder.getSummary());
		folder.getOnPreferenceClickListener().onPreferenceClick(folder);
		ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		// Request code 10 is the one the folder result is routed back with.
		assertEquals(10, picker.requestCode);

		Uri tree = DocumentsContract.buildTreeDocumentUri("disk", temp.getRoot().getPath());
		// A canceled result must leave both the saved folder and the summary untouched.
		settings.onActivityResult(10, Activity.RESULT_CANCELED, new Intent().setData(tree));
		assertEquals(settings.getExternalFilesDir(null).getPath(), folder.getSummary());
		PdfFormFillerTest.Disk.register();
		settings.onActivityResult(10, Activity.RESULT_OK, new Intent().setData(tree));
		assertEquals(temp.getRoot().getPath(), folder.getSummary());
		// Once a tree Uri is saved, getExportFolder prefers it to any saved path.
		assertEquals(tree, StorageHelper.getExportFolder(settings).getUri());

		// The feedback copy of a form goes to the folder picked.
		PdfFormFiller filler = new PdfFormFiller(settings);
		assertTrue(filler.openInMemory(new StorageHelper.StorageFile(PdfFormFillerTest.pdf(new File(temp.getRoot(), "form.pdf"), PdfFormFillerTest.FORM).getPath()), false));
		filler.showFeedbackDialog();
		// The copy is created inside the picked tree through Disk's createDocument, so it lands in
		// the temporary folder.
		assertTrue(new File(temp.getRoot(), "NotRecognized_form.pdf.pdf").length() > 0);
	}
}
