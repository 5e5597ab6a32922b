/*
 * Gives settings-screen logic one way to reach its host, whether a PreferenceActivity or a
 * PreferenceFragment built it. findPreference and startActivityForResult go to whichever host the
 * constructor stored. A picker's result reaches onActivityResult, which subclasses override, and
 * from there saveSettingsFile or saveSettingsFolderWrite. Both of these end in saveSettings, which
 * writes the chosen location into the default SharedPreferences under the two keys the caller
 * names.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import storage.StorageHelper;

/**
 * The base of a settings screen's logic, held by a PreferenceActivity or a PreferenceFragment.
 * The screen passes its activity results on to onActivityResult.
 */
public abstract class PreferenceBase
{
	/**
	 * Set by both constructors; for a fragment it is the activity the fragment is attached to at
	 * construction time.
	 */
	public Activity mActivity;
	public Context mContext;
	private PreferenceActivity mPreferenceActivity;
	/**
	 * Null when an activity built this object, so a non-null value marks the fragment case.
	 */
	private PreferenceFragment mFragment;

	public PreferenceBase(PreferenceActivity activity)
	{
		mPreferenceActivity = activity;
		mActivity = activity;
		mContext = activity;
	}

	public PreferenceBase(PreferenceFragment pf)
	{
		mFragment = pf;
		// getActivity returns null for a detached fragment, so the fragment must already be
		// attached here or mActivity and mContext stay null.
		mActivity = pf.getActivity();
		mContext = mActivity;
	}

	public Preference findPreference(CharSequence key)
	{
		return mFragment != null ? mFragment.findPreference(key) : mPreferenceActivity.findPreference(key);
	}

	public void startActivityForResult(Intent intent, int requestCode)
	{
		// Starting through the fragment sends the result to the fragment's onActivityResult rather
		// than only the activity's.
		if (mFragment != null) mFragment.startActivityForResult(intent, requestCode);
		else mActivity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Empty by default, so a screen with no pickers can ignore results.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public boolean saveSettingsFile(Intent data, String prefUri, String prefFolder)
	{
		// A single picked file only needs read access kept.
		return saveSettings(data, prefUri, prefFolder, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	public boolean saveSettingsFolderWrite(Intent data, String prefUri, String prefFolder)
	{
		// A picked folder also needs write access so that files can be created in it.
		return saveSettings(data, prefUri, prefFolder, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	/** Saves the picked Uri and its display path, or without document Uris the picked path. */
	private boolean saveSettings(Intent data, String prefUri, String prefFolder, int permissions)
	{
		if (data == null) return false;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		if (StorageHelper.useDocumentUris())
		{
			Uri uri = data.getData();
			// Keeps the grant after the app restarts; this only works for flags the picker
			// actually granted.
			mContext.getContentResolver().takePersistableUriPermission(uri, permissions);
			editor.putString(prefUri, uri.toString());
			// For a content Uri the display path is the Uri's last path segment, for example the
			// folder path when a provider uses the path as its document id.
			editor.putString(prefFolder, new StorageHelper.StorageFile(uri).getDisplayPath());
		}
		else
			editor.putString(prefFolder, data.getExtras().getString("FileName"));
		// commit writes synchronously and reports success, which the caller returns.
		return editor.commit();
	}
}
