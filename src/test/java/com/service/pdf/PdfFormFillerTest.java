/*
 * Tests PdfFormFiller against forms built on the fly with iText, under Robolectric. pdf() writes
 * the form variants the tests need, and Disk serves files on disk as document Uris. The tests
 * check the filler's file and in-memory outputs, merging, font embedding, the feedback copy and
 * mail, and its errors on unusable sources.
 */
package com.service.pdf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.*;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import storage.StorageHelper.StorageFile;

@RunWith(RobolectricTestRunner.class)
public class PdfFormFillerTest
{
	/**
	 * Kinds for pdf(): FORM is a normal AcroForm; WIDGETS_ONLY keeps the widgets but empties the
	 * Fields array; NO_FIELDS has neither widgets nor fields; NO_FIELDS_ENTRY keeps the widgets
	 * with an AcroForm lacking any Fields key.
	 */
	static final int FORM = 0, WIDGETS_ONLY = 1, NO_FIELDS = 2, NO_FIELDS_ENTRY = 3;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * A bare activity serves as the filler's context, so the export folder falls back to the
	 * external files folder.
	 */
	Activity activity = Robolectric.setupActivity(Activity.class);

	/** A form with the text fields name and age and the check box agree; or its widgets only in the pages' annotations; or an AcroForm without fields, or without its Fields entry. */
	static File pdf(File file, int kind) throws Exception
	{
		// The form is written to memory first, so a reader can reopen it and replace its AcroForm
		// before the final stamp to disk.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, bytes);
		document.open();
		document.add(new Paragraph("Form"));
		if (kind != NO_FIELDS)
		{
			writer.addAnnotation(new TextField(writer, new Rectangle(50, 700, 250, 720), "name").getTextField());
			writer.addAnnotation(new TextField(writer, new Rectangle(50, 650, 250, 670), "age").getTextField());
			writer.addAnnotation(new RadioCheckField(writer, new Rectangle(50, 600, 70, 620), "agree", "Yes").getCheckField());
		}
		document.close();
		PdfReader reader = new PdfReader(bytes.toByteArray());
		// Replacing the catalog's AcroForm leaves the widgets reachable only through the page
		// annotations.
		if (kind != FORM)
		{
			PdfDictionary acroForm = new PdfDictionary();
			if (kind != NO_FIELDS_ENTRY) acroForm.put(PdfName.FIELDS, new PdfArray());
			reader.getCatalog().put(PdfName.ACROFORM, acroForm);
		}
		// Closing the stamper writes the whole document out to the file.
		new PdfStamper(reader, new FileOutputStream(file)).close();
		return file;
	}

	/** Serves the files on disk as documents, the path as document id, as the device's storage does. */
	public static class Disk extends ContentProvider
	{
		/**
		 * Only opening files and createDocument calls are served; the other provider methods
		 * return empty answers.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
		{
			// The document id is an absolute path, so buildDocumentUri("disk", "/tmp/a.pdf") opens
			// /tmp/a.pdf.
			return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
		}

		/** DocumentsContract.createDocument in a folder. */
		public Bundle call(String method, String arg, Bundle extras)
		{
			// createDocument sends the parent Uri under "uri" and reads the new document's Uri
			// back under the same key; a folder id of /tmp/r and the name x.pdf yield document id
			// /tmp/r/x.pdf.
			Uri folder = extras.getParcelable("uri");
			File file = new File(DocumentsContract.getDocumentId(folder), extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
			extras.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(folder, file.getPath()));
			return extras;
		}

		static void register()
		{
			// The authority "disk" must match the one the tests build their Uris with.
			Robolectric.setupContentProvider(Disk.class, "disk");
		}
	}

	static PdfReader read(File file) throws Exception
	{
		return new PdfReader(file.getPath());
	}

	@Test
	public void fillsFormIntoFile() throws Exception
	{
		StorageFile form = new StorageFile(pdf(temp.newFile(), FORM).getPath());
		StorageFile folder = new StorageFile(temp.getRoot().getPath());
		// A fresh filler each round fills the checked and the unchecked state from the same
		// source.
		for (boolean agree : new boolean[] { true, false })
		{
			PdfFormFiller filler = new PdfFormFiller(activity);
			// The requested name "out:true" is expected to come out as out_true.pdf, with the
			// colon replaced and the extension added.
			assertTrue(filler.openOutputFile(form, false, folder, "out:" + agree));
			assertTrue(filler.hasField("agree"));
			assertTrue(Arrays.asList(filler.getFieldStates("agree")).contains("Yes"));
			filler.setText("name", "Ann");
			filler.setIntField("age", 42, 9f);
			filler.setFieldValue("agree", agree);
			filler.closeAll();
			File out = new File(temp.getRoot(), "out_" + agree + ".pdf");
			assertEquals(Uri.fromFile(out), filler.getOutputUri());
			AcroFields fields = read(out).getAcroFields();
			assertEquals("Ann", fields.getField("name"));
			assertEquals("42", fields.getField("age"));
			// The font size 9 passed with the number must show up in the field's default
			// appearance as "9 Tf".
			assertTrue(fields.getFieldItem("age").getMerged(0).getAsString(PdfName.DA).toString().contains("9 Tf"));
			// An unchecked box is expected to read back as an empty value rather than an off state
			// name.
			assertEquals(agree ? "Yes" : "", fields.getField("agree"));
		}
	}

	@Test
	public void mergesFilledFormsFlattened() throws Exception
	{
		StorageFile form = new StorageFile(pdf(temp.newFile(), FORM).getPath());
		ArrayList<PdfFormFiller> fillers = new ArrayList<PdfFormFiller>();
		for (String name : new String[] { "Ann", "Bob" })
		{
			PdfFormFiller filler = new PdfFormFiller(activity);
			assertTrue(filler.openInMemory(form, false));
			filler.setText("name", name);
			fillers.add(filler);
		}
		// Two forms filled in memory are merged into one file in the order of the list.
		assertTrue(PdfFormFiller.mergeDocuments(activity, new StorageFile(temp.getRoot().getPath()), "merged", fillers));
		PdfReader merged = read(new File(temp.getRoot(), "merged.pdf"));
		assertEquals(2, merged.getNumberOfPages());
		// An empty field map shows that the merged copies were flattened.
		assertTrue(merged.getAcroFields().getFields().isEmpty());
		// Bob, the second filler, must land on page 2, which shows the list order is kept.
		assertTrue(PdfTextExtractor.getTextFromPage(merged, 2).contains("Bob"));
	}

	@Test
	public void writesFormFilledInMemory() throws Exception
	{
		PdfFormFiller filler = new PdfFormFiller(activity);
		assertTrue(filler.openInMemory(new StorageFile(pdf(temp.newFile(), FORM).getPath()), false));
		filler.setText("name", "Ann");
		// The in-memory form is written out before closeAll, while the filler still holds it.
		assertTrue(filler.writeOutput(new StorageFile(temp.getRoot().getPath()), "memory"));
		filler.closeAll();
		assertEquals("Ann", read(new File(temp.getRoot(), "memory.pdf")).getAcroFields().getField("name"));
	}

	@Test
	public void embedsFontForCyrillicText() throws Exception
	{
		PdfFormFiller filler = new PdfFormFiller(activity);
		// Passing true here is expected to embed a font that can draw Cyrillic text.
		assertTrue(filler.openOutputFile(new StorageFile(pdf(temp.newFile(), FORM).getPath()), true, new StorageFile(temp.getRoot().getPath()), "font"));
		filler.setText("name", "Привет");
		filler.closeAll();
		File out = new File(temp.getRoot(), "font.pdf");
		assertEquals("Привет", read(out).getAcroFields().getField("name"));
		// ISO-8859-1 maps each byte to one char, so the raw bytes can be searched for the embedded
		// subset font's name.
		assertTrue(new String(Files.readAllBytes(out.toPath()), "ISO-8859-1").contains("+DejaVuSerif"));
	}

	@Test
	public void feedbackWritesFieldNamesAndOffersEmail() throws Exception
	{
		PdfFormFiller filler = new PdfFormFiller(activity);
		assertTrue(filler.openInMemory(new StorageFile(pdf(new File(temp.getRoot(), "form.pdf"), FORM).getPath()), false));
		filler.showFeedbackDialog();
		// The copy is named NotRecognized_ plus the source name plus .pdf, so form.pdf gives
		// NotRecognized_form.pdf.pdf in the default export folder.
		File copy = new File(activity.getExternalFilesDir(null), "NotRecognized_form.pdf.pdf");
		// Each field of the copy is expected to hold its own name, here "age" in the age field.
		assertEquals("age", read(copy).getAcroFields().getField("age"));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper, which starts the chooser.
		shadowOf(Looper.getMainLooper()).idle();
		// The chooser intent carries the actual send intent as its EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Form not recognized (1.0)", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("feedback@app.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void loadsFormMergesWidgetsAndSavesIt() throws Exception
	{
		File file = pdf(temp.newFile(), WIDGETS_ONLY);
		PdfFormFiller filler = new PdfFormFiller(activity);
		assertTrue(filler.loadSource(new StorageFile(file.getPath())));
		// annotsMerged being set shows the fields were recovered from the pages' widget
		// annotations.
		assertTrue(filler.hasFields() && filler.annotsMerged);
		assertTrue(filler.saveFile(new StorageFile(file.getPath())));
		filler.closeAll();
		// Saving back over the source makes all three widgets real fields of the file.
		assertEquals(3, read(file).getAcroFields().getFields().size());

		Disk.register();
		filler = new PdfFormFiller(activity);
		// The same file, opened through a document Uri served by Disk, must give the same result.
		assertTrue(filler.loadSource(new StorageFile(DocumentsContract.buildDocumentUri("disk", file.getPath()))));
		assertTrue(filler.hasFields());
		filler.closeAll();

		// The same filler is used again after closeAll; an AcroForm with no Fields key still
		// yields fields from the widgets.
		assertTrue(filler.loadSource(new StorageFile(pdf(temp.newFile(), NO_FIELDS_ENTRY).getPath())) && filler.hasFields());
		filler.closeAll();
	}

	@Test
	public void reportsUnusableSources() throws Exception
	{
		PdfFormFiller filler = new PdfFormFiller(activity);
		// A null path makes an invalid source, which is reported in a dialog.
		assertFalse(filler.openInMemory(new StorageFile((String) null), false));
		assertEquals(activity.getString(PdfStrings.errorInvalidFile), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		assertFalse(filler.openInMemory(new StorageFile(new File(temp.getRoot(), "missing.pdf").getPath()), false));
		// A missing file is reported as a toast rather than a dialog.
		assertEquals(activity.getString(PdfStrings.errorFileNotFound), ShadowToast.getTextOfLatestToast());

		// A readable PDF without any widgets is refused with the no-fields dialog.
		assertFalse(filler.openInMemory(new StorageFile(pdf(temp.newFile(), NO_FIELDS).getPath()), false));
		assertEquals(activity.getString(PdfStrings.errorNoFormFields), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		filler.closeAll();
	}
}
