/*
 * Preference screen base that lets the user pick an export folder and checks picked PDF files
 * before storing them as settings. Clicking the folder preference launches a picker, and a
 * RESULT_OK result with the matching request code saves the choice and refreshes the summary.
 * saveSettingsFilePDF loads the picked file with PdfFormFiller, rejects it with a dialog when it
 * has no form fields, and rewrites it when annotations had to be merged into the AcroForm, before
 * the base class stores the setting.
 */
package com.service.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.service.common.preferences.PreferenceBase;

import storage.StorageHelper;

public abstract class PdfPreferences extends PreferenceBase
{
	/**
	 * Request code that onActivityResult matches to recognise the folder picker's result.
	 */
	private static final int GET_XLS_FOLDER = 10;
	private PreferenceScreen prefExportXlsFolder;

	public PdfPreferences(PreferenceActivity activity) {
		super(activity);
 	}
	
	public PdfPreferences(PreferenceFragment pf) {
		super(pf);
	}

	private void refreshFolderSummary()
	{
		prefExportXlsFolder.setSummary(StorageHelper.getExportFolder(mContext).getDisplayPath());
	}

	private void onFolderPicked(Intent data) 
	{
		saveSettingsFolderWrite(data, "prefExportXlsUri","prefExportXlsFolder");
		refreshFolderSummary();
	}

	protected boolean saveSettingsFilePDF(Intent data, String prefUri, String prefFolder)
	{
		return saveSettingsFilePDF(this, data, prefUri, prefFolder);
	}

	/**
	 * A null Intent skips the check and goes straight to saveSettingsFile. The source comes from
	 * the document URI or the FileName extra, as StorageHelper.useDocumentUris decides. The filler
	 * is closed in finally, and an exception still falls through to saving the setting.
	 */
	public static boolean saveSettingsFilePDF(PreferenceBase parent, Intent data, String prefUri, String prefFolder)
	{
		if(data != null)
		{
			PdfFormFiller filler = new PdfFormFiller(parent.mActivity);
			try
			{
				StorageHelper.StorageFile file;
				if(StorageHelper.useDocumentUris())
				{
					file = new StorageHelper.StorageFile(data.getData());
				}
				else
				{
					file = new StorageHelper.StorageFile(data.getExtras().getString("FileName"));
				}
				if(!filler.loadSource(file)) return false;
				if(!filler.hasFields())
				{
					filler.showErrorDialog(file);
					return false;
				}
				// Only documents whose annotations were merged are rewritten; files that already
				// list their fields stay unchanged.
				if (filler.annotsMerged) filler.saveFile(file);
			}
			catch(Exception ex)
			{
				util.AppHelper.handleException(ex, parent.mActivity);
			} 
			finally
			{
				filler.closeAll();
			}
		}
		return parent.saveSettingsFile(data, prefUri, prefFolder);
	}
	
	/**
	 * The default value's text is inserted into the format, and the hint follows on its own line.
	 */
	public static String getSummaryPdfOff(Context context, int resDefault)
	{
		String value = context.getString(resDefault);
		String format = context.getString(PdfStrings.summaryPdfOffFormat, value);
		return format + "\n" + context.getString(PdfStrings.summaryPdfOffHint);
	}
	
	protected void LoadPreferences() {
		prefExportXlsFolder = (PreferenceScreen)findPreference("prefExportXlsFolder");
 		refreshFolderSummary();
		
		prefExportXlsFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent select = StorageHelper.createFolderPickerIntent(mContext, "prefExportXlsUri", "prefExportXlsFolder", (String)prefExportXlsFolder.getTitle());
				startActivityForResult(select, GET_XLS_FOLDER);
 				return true;
			}
		});
	}
	
	@Override
 	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
 		if(resultCode == Activity.RESULT_OK)
		{
			if(requestCode == GET_XLS_FOLDER)
			{
				try
				{
					onFolderPicked(data);
				}
				catch(Exception ex)
				{
					util.AppHelper.handleException(ex, mActivity);
				}
			}
 		} 
	}
	
}
