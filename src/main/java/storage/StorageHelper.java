package storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import com.service.pdf.PdfStrings;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import util.AppHelper;
import util.StringHelper;

/**
 * Files and folders, on disk or behind document Uris, and the export folder that the settings
 * save.
 */
public class StorageHelper
{
	/**
	 * A file or folder on disk, or a content Uri (a document or a document tree). A folder
	 * remembers the file last opened in it for writing, which refresh and getUri then act on.
	 */
	public static class StorageFile
	{
		private File file;
		private Uri uri;
		private StorageFile written;

		public StorageFile(String path)
		{
			if (!StringHelper.isEmpty(path)) file = new File(path);
		}

		public StorageFile(Uri uri)
		{
			if (uri != null && "file".equals(uri.getScheme())) file = new File(uri.getPath());
			else this.uri = uri;
		}

		public boolean isInvalid()
		{
			return file == null && (uri == null || StringHelper.isEmpty(uri.toString()));
		}

		public boolean isContentUri()
		{
			return uri != null;
		}

		public Uri getContentUri()
		{
			return uri;
		}

		public File getFile()
		{
			return file;
		}

		public boolean canWrite()
		{
			return file != null && file.canWrite();
		}

		public Uri getUri()
		{
			if (written != null) return written.getUri();
			return uri != null ? uri : Uri.fromFile(file);
		}

		public String getDisplayPath()
		{
			return uri != null ? uri.getLastPathSegment() : file.getPath();
		}

		public String getName(Context context)
		{
			if (uri == null) return file.getName();
			Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			try
			{
				if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
			}
			finally
			{
				closeQuietly(cursor);
			}
			return uri.getLastPathSegment();
		}

		public boolean checkAccess(Context context, boolean notify)
		{
			boolean readable = file != null && file.canRead();
			if (uri != null)
			{
				try
				{
					closeQuietly(openInputStream(context));
					readable = true;
				}
				catch (Exception ex)
				{
					AppHelper.logException(ex, context);
				}
			}
			if (!readable && notify) AppHelper.showToast(context, PdfStrings.errorFileNotFound);
			return readable;
		}

		public InputStream openInputStream(Context context) throws FileNotFoundException
		{
			if (uri != null) return context.getContentResolver().openInputStream(uri);
			return new FileInputStream(file);
		}

		/** Creates, or overwrites, the file name in this folder and returns its stream. */
		public OutputStream openOutputStream(Context context, String name) throws FileNotFoundException
		{
			if (uri == null)
			{
				written = new StorageFile(new File(file, name).getPath());
				return new FileOutputStream(written.file);
			}
			ContentResolver resolver = context.getContentResolver();
			Uri folder = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
			written = new StorageFile(DocumentsContract.createDocument(resolver, folder, "application/pdf", name));
			return resolver.openOutputStream(written.uri);
		}

		/** Makes a file written on disk known to the system. */
		public void refresh(Context context)
		{
			File target = written != null ? written.file : file;
			if (target != null) MediaScannerConnection.scanFile(context, new String[] { target.getPath() }, null, null);
		}
	}

	/** The folder saved by the export folder setting, else the app's own external files folder. */
	public static StorageFile getExportFolder(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String uri = prefs.getString("prefExportXlsUri", null);
		if (!StringHelper.isEmpty(uri)) return new StorageFile(Uri.parse(uri));
		String folder = prefs.getString("prefExportXlsFolder", null);
		return new StorageFile(StringHelper.isEmpty(folder) ? context.getExternalFilesDir(null).getPath() : folder);
	}

	public static String toFileName(String text)
	{
		return text.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
	}

	public static void closeQuietly(Closeable closeable)
	{
		try
		{
			if (closeable != null) closeable.close();
		}
		catch (Exception ex)
		{
		}
	}

	public static boolean useDocumentUris()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/** The system folder picker, opening at the saved folder where the platform allows it. */
	public static Intent createFolderPickerIntent(Context context, String prefUri, String prefFolder, String title)
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.putExtra(Intent.EXTRA_TITLE, title);
		String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(prefUri, null);
		if (saved != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(saved));
		return intent;
	}
}
