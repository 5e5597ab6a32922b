/*
 * Opens a PDF form with iText, fills its AcroForm fields through a PdfStamper, and writes the
 * stamped result either straight to an output file or to an in-memory buffer. openInMemory and
 * openOutputFile validate the source, then openForm reads it, mergeAnnotations adds page
 * annotations to an empty AcroForm field list, and a stamper is attached to the chosen stream. The
 * field setters all write through the shared acroFields. The output is only complete once
 * closeStamper runs, which writeOutput, mergeDocuments and closeAll do before they copy or release
 * the buffer, reader and streams. loadSource and openReader open a reader without a stamper, for
 * inspection and for saveFile.
 */
package com.service.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSmartCopy;
import com.itextpdf.text.pdf.PdfStamper;
import com.service.common.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import storage.StorageHelper;

public class PdfFormFiller 
{
	/**
	 * The reader, stamper and streams are shared by the open, write and close methods, and
	 * closeAll nulls each one after releasing it.
	 */
	private PdfReader reader = null;
	private PdfStamper stamper = null;
	private OutputStream outputStream = null;
	/**
	 * Set only by openInMemory; after the stamper is closed, writeOutput and mergeDocuments read
	 * the finished PDF from it.
	 */
	private ByteArrayOutputStream memoryBuffer = null;
	
	private AcroFields acroFields;
	private  StorageHelper.StorageFile sourceFile;
	private  StorageHelper.StorageFile outputFile;
	public Context context;
	/**
	 * True only when mergeAnnotations added page annotations to the AcroForm, so callers know the
	 * document differs from the file on disk.
	 */
	boolean annotsMerged;

	/**
	 * An invalid file gets an error message and false; otherwise the result is the file's own
	 * access check.
	 */
	public static boolean validateFile(Context context, StorageHelper.StorageFile file)
	{
		if (file.isInvalid())
		{
			util.AppHelper.showMessage(context, PdfStrings.errorInvalidFile);
			return false;
		}
		return file.checkAccess(context, true);
	}
	
	public PdfFormFiller(Activity context)
	{
		this.context = context;
	}

	/**
	 * sourceFile changes only when validation passes, so a failed call keeps the previous source.
	 */
	private boolean selectSource(StorageHelper.StorageFile file)
	{
		if(validateFile(this.context, file))
		{
			sourceFile = file;
			return true;
		}
		return false;
	}

	private static String toPdfName(String filename)
	{
		return StorageHelper.toFileName(filename).concat(".pdf");
	}
	
	/**
	 * Runs only when the reader reports no form fields and the catalog has an AcroForm dictionary,
	 * and then appends every page's annotation references to its Fields array. For example, a
	 * two-page file with three and zero annotations gains three Fields entries and annotsMerged
	 * becomes true. A file without an AcroForm leaves it false. Callers run this before creating
	 * the stamper or reading acroFields, so those see the added fields.
	 */
	private void mergeAnnotations() {
		annotsMerged = false;
 		if (reader.getAcroFields().getFields().size() == 0) {
			// Extract Annotations dictionary from Document Catalog
			PdfDictionary acroFormCatalog = reader.getCatalog().getAsDict(PdfName.ACROFORM);
			// Exit, if there's no AcroForm in the document
			if (acroFormCatalog == null) return;
			// Get AcroForm dictionary's Fields entry 
			PdfArray acroFormFields = acroFormCatalog.getAsArray(PdfName.FIELDS);
			// An AcroForm without a Fields entry gets a new empty array stored in the catalog, so
			// the added references are written out with the document.
			if (acroFormFields == null)
			{
				acroFormFields = new PdfArray();
				acroFormCatalog.put(PdfName.FIELDS, acroFormFields);
			}
			// Loop through all pages of the document
			for (int i = 1; i <= reader.getNumberOfPages(); i++) {
				// Get current page's top level annotations
				PdfArray annots = 
						reader.getPageN(i).getAsArray(PdfName.ANNOTS);
				// Pages without annotations have nothing to move
				if (annots == null) continue;
				// Move all annotations to AcroForm
				for (int j = 0; j < annots.size(); j++)
					acroFormFields.add(annots.getAsIndirectObject(j));
			}
			this.annotsMerged = true;
  		}
	}
	
	/**
	 * Closing the stamper is what writes the finished PDF to its stream. Clearing the field makes
	 * a second call do nothing. Returns false when closing failed, so the stream is incomplete.
	 */
	private boolean closeStamper()
	{
		try
		{
			if(stamper != null)
			{
				stamper.close();
				stamper = null;
			}
			return true;
		}
		catch(Exception ex)
		{
			util.AppHelper.logException(ex, this.context);
		}
		return false;
	}
	
	/**
	 * Embeds a bundled OpenType font with Identity-H encoding; openForm registers it as a
	 * substitution font for glyphs that a field's own font lacks.
	 */
	private BaseFont createFont() throws DocumentException, IOException
	{
		return BaseFont.createFont("assets/Kelvinch-Roman.otf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
	}

	private ByteArrayOutputStream getBuffer()
	{
		return memoryBuffer;
	}
	
	/**
	 * Concatenates the in-memory results of several fillers into one PDF at destination, so each
	 * filler must have been opened with openInMemory. Each one is flattened and its stamper closed
	 * so its buffer holds a finished document, which is parsed again and appended through
	 * PdfSmartCopy. A failed close returns false before the later fillers are copied. The finally
	 * block closes the output and calls closeAll on every filler whether or not copying succeeded.
	 */
	public static boolean mergeDocuments(Context context, StorageHelper.StorageFile destination, String filename, ArrayList<PdfFormFiller> fillers) 
	{
		OutputStream outputStream = null;
		try
		{
			Document document = new Document();
			outputStream = destination.openOutputStream(context, PdfFormFiller.toPdfName(filename));
			PdfCopy copy =  new PdfSmartCopy(document, outputStream);
			document.open();

			for (PdfFormFiller pff : fillers) 
			{
				// Flattening has to be set before closeStamper, because closing is what writes the
				// output.
				pff.setFlatten(true);
				if(!pff.closeStamper()) return false;

				PdfReader reader = new PdfReader(pff.getBuffer().toByteArray());
				copy.addDocument(reader);
				reader.close();
				pff.closeAll();
			}
			// The merged file is only finished once the copy and document are closed, so the
			// destination is refreshed after that.
			copy.close();
			document.close();
			destination.refresh(context);
			return true;
		}
		catch(Exception ex)
		{
			util.AppHelper.logException(ex, context);
		}
		finally
		{
			StorageHelper.closeQuietly(outputStream);
			for (PdfFormFiller pff : fillers) pff.closeAll();
		}
		return false;
	}
	
	/**
	 * The input is read fully into the PdfReader and closed before stamping, then annotations are
	 * merged and a stamper is attached to outStream. Returns true only when the form has fields;
	 * appearances are then regenerated on each setField so flattened output shows the values. A
	 * form without fields shows an error dialog and returns false, leaving reader and stamper for
	 * closeAll. A missing file shows a toast, and other failures are logged.
	 */
	private boolean openForm(StorageHelper.StorageFile source, boolean embedFont, OutputStream outStream)
	{
		try
		{
			InputStream content = source.openInputStream(this.context);
			try
			{
				reader = new PdfReader(content);
			}
			finally
			{
				StorageHelper.closeQuietly(content);
			}
			mergeAnnotations();
			stamper = new PdfStamper(reader, outStream);
			acroFields = stamper.getAcroFields(); 
			if(hasFields())
			{
				acroFields.setGenerateAppearances(true);
				if(embedFont) 
				{
					acroFields.addSubstitutionFont(createFont());
				}
				return true;
			}
			showErrorDialog(source);
		}
		catch (FileNotFoundException ex)
		{
			util.AppHelper.showToast(this.context, PdfStrings.errorFileNotFound);
		}
		catch (Exception ex)
		{
			util.AppHelper.logException(ex, this.context);
		}
		return false;
	}
	
	/**
	 * Needs an open stamper; with flattening on, field values become plain page content when the
	 * stamper closes.
	 */
	public void setFlatten(boolean status)
	{
		stamper.setFormFlattening(status);
	}

	/**
	 * Does nothing unless the context is an Activity; the dialog is posted to the UI thread, so
	 * this may be called from a worker thread.
	 */
	void showErrorDialog(final StorageHelper.StorageFile file)
	{
		if(context instanceof Activity)
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(PdfFormFiller.this.context)
					.setTitle(file.getName(context))
					.setIcon(CommonUtils.getAlertIcon(context))
					.setMessage(PdfStrings.errorNoFormFields)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, null)
					.show();
				}
				});
	}

	/**
	 * Does nothing without an open stamper. prepareFields fills each text field with its own name;
	 * after an in-memory open no output file is set, so the buffer is written to the export folder
	 * under a NotRecognized_ prefix. closeAll then finishes the file before the dialog offers to
	 * email it, with getOutputUri as the attachment.
	 */
	public void showFeedbackDialog()
	{
		if(this.stamper == null) return;
		prepareFields();
		if(this.outputFile == null)
		{
			StorageHelper.StorageFile folder = StorageHelper.getExportFolder(context);
			writeOutput(folder, "NotRecognized_" + sourceFile.getName(context));
		}
		closeAll();
		if(this.context instanceof Activity)
		{
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(PdfFormFiller.this.context)
					.setTitle(PdfStrings.feedbackTitle)
					.setMessage(util.StringHelper.joinResources(PdfFormFiller.this.context, PdfStrings.feedbackMessage, PdfStrings.feedbackQuestion))
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try
							{
								// The subject is the feedback title followed by the app version in
								// parentheses.
								String subject = util.StringHelper.concat(context.getString(PdfStrings.feedbackTitle), " (" + util.AppHelper.getAppVersion(PdfFormFiller.this.context) + ")");
								util.AppHelper.sendEmail(context, PdfStrings.feedbackTitle, subject, context.getString(PdfStrings.feedbackMessage), PdfFormFiller.this.getOutputUri(),"feedback@app.example");
							}
							catch(Exception ex)
							{
								util.AppHelper.logException(ex, PdfFormFiller.this.context);
							}
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
				}
			});
		}
		
	}
	
	/**
	 * The stamper is closed first, because closing it writes into outputStream or memoryBuffer,
	 * then the reader and the streams are released. The output file is refreshed only after its
	 * stream is closed. Each member is nulled, so a repeated call skips what is already released.
	 */
	public void closeAll()
	{
		try
		{
			closeStamper();
			if (reader != null)
			{
				reader.close();
   				reader = null;
			}
			if(this.outputStream != null)
			{
				StorageHelper.closeQuietly(this.outputStream);
				this.outputStream = null;
				this.outputFile.refresh(this.context);
			}
			if(this.memoryBuffer != null)
			{
				StorageHelper.closeQuietly(this.memoryBuffer);
				this.memoryBuffer = null;
			}
		}
		catch (Exception ex)
		{
			util.AppHelper.logException(ex, this.context);
		}
	}

	public boolean hasField(Object field)
	{
		return this.acroFields.getFields().containsKey(field);
	}
	
	/**
	 * Checks a checkbox by setting its first appearance state that is not Off, or clears it with
	 * an empty value. For example, states [Off, Yes] give Yes, [On, Off] give On, and a single
	 * state is used as it stands. Returns false for an empty name or a field without appearance
	 * states.
	 */
	public boolean setFieldValue(String field, boolean value) throws DocumentException, IOException
	{
		if (util.StringHelper.isEmpty(field)) return false;
		if(value)
		{
			String[] states = getFieldStates(field);
			if(states == null || states.length <= 0)
				return false;
			String val = (states.length != 1) ? (util.StringHelper.isEqual(states[0], "Off") ? states[1] : states[0]) : states[0];
			this.acroFields.setField(field, val);
		}
		else 
			this.acroFields.setField(field, "");
		return true;
	}

	public String[] getFieldStates(String field)
	{
		return this.acroFields.getAppearanceStates(field);
	}
	
	public Uri getOutputUri()
	{
		return this.outputFile.getUri();
	}

	/**
	 * acroFields must already be set by one of the open methods.
	 */
	public boolean hasFields()
	{
		return (this.acroFields.getFields().size() > 0);
	}

	public boolean openInMemory(StorageHelper.StorageFile file, boolean embedFont)
	{
		if(this.selectSource(file))
		{
			this.memoryBuffer = new ByteArrayOutputStream();
			return openForm(file, embedFont, this.memoryBuffer);
		}
		return false;
	}

	/**
	 * The named .pdf is opened in output before the source is read, so the stamper writes straight
	 * to that file; a null stream returns false.
	 */
	public boolean openOutputFile(StorageHelper.StorageFile file, boolean embedFont, StorageHelper.StorageFile output, String filename)
	{
		try
		{
			if(this.selectSource(file))
			{
				this.outputFile = output;
  				this.outputStream = output.openOutputStream(this.context, toPdfName(filename));
				if(this.outputStream != null)
				{
	 				return openForm(file, embedFont, this.outputStream);
				}
			}
		}
		catch (Exception ex)
		{
 			util.AppHelper.logException(ex, this.context);
		}
		return false;
	}

	public boolean openFile(File source)
	{
		return this.openReader(source.getAbsolutePath());
	}
	
	/**
	 * Opens only a reader, so acroFields comes from the reader rather than a stamper, for
	 * inspection or for saveFile.
	 */
	public boolean openReader(String path)
	{
		try
		{
	 		reader = new PdfReader(path);
 			mergeAnnotations();
			this.acroFields = reader.getAcroFields(); 
	 		return true;
		}
		catch(Exception ex)
		{
			util.AppHelper.logException(ex, this.context);
		}
		return false;
	}

	/**
	 * Content URIs are read through a descriptor from the content resolver and accepted only when
	 * the catalog has an AcroForm dictionary; the input and descriptor are closed either way.
	 * Plain files go through openFile, which skips that AcroForm check.
	 */
	public boolean loadSource(StorageHelper.StorageFile file)
	{
		if (file.isContentUri())
		{
			FileInputStream input = null;
			ParcelFileDescriptor inputPFD = null;
			try
			{
				inputPFD = this.context.getContentResolver().openFileDescriptor(file.getContentUri(), "r");
				FileDescriptor fd = inputPFD.getFileDescriptor();
                input = new FileInputStream(fd);
				reader = new PdfReader(input);
				if (reader.getCatalog().getAsDict(PdfName.ACROFORM) != null)
				{
					mergeAnnotations();
					acroFields = reader.getAcroFields();
					return true;
				}
			}
			catch (Exception ex)
			{
				util.AppHelper.logException(ex, this.context);
			}
			finally
			{
				StorageHelper.closeQuietly(input);
				StorageHelper.closeQuietly(inputPFD);
			}
		}
		else
			return this.openFile(file.getFile());
		return false;
	}

	/**
	 * Sets every text field's value to its own name, while checkbox and combo fields are only read
	 * and keep their values. The first exception is logged and ends the loop.
	 */
	public void prepareFields()
	{
		try
		{
            for(String key : this.acroFields.getFields().keySet())
            {
                System.out.println(key);
                int type = acroFields.getFieldType(key);
                switch(type)
                {
	                case AcroFields.FIELD_TYPE_CHECKBOX:
	                	acroFields.getField(key);
	                	break;
	                case AcroFields.FIELD_TYPE_COMBO:
	                	acroFields.getField(key);
	                	break;
	                case AcroFields.FIELD_TYPE_TEXT:
	                	acroFields.setField(key, key);
	                	break;
                }
            }
		}
		catch (Exception ex)
		{
			util.AppHelper.logException(ex, this.context);
		}
	}
	
	/**
	 * Needs a filler opened with openInMemory. Closing the stamper completes memoryBuffer, which
	 * is then copied to a new .pdf in directory; the stream stays in outputStream for closeAll to
	 * close. The buffer is released in finally whatever the outcome, so this works once per open.
	 */
	public boolean writeOutput(StorageHelper.StorageFile directory, String filename)
	{
		try 
		{
			if(!closeStamper()) return false;
			this.outputFile = directory;
 			this.outputStream = this.outputFile.openOutputStream(this.context, toPdfName(filename));
			memoryBuffer.writeTo(this.outputStream);
 			return true;
		} 
		catch (FileNotFoundException e) 
		{
			util.AppHelper.logException(e, this.context);
		} 
		catch (IOException e) 
		{
 			util.AppHelper.logException(e, this.context);
		} 
		finally
		{
			StorageHelper.closeQuietly(memoryBuffer);
			memoryBuffer = null;
		}
		return false;
	}

	/**
	 * Writes the reader's document, including any annotations merged into the AcroForm, over the
	 * file. The stamper writes into a buffer and is closed before the file is opened, so the file
	 * is only opened once the new bytes are complete. Errors as well as exceptions are logged.
	 */
	public boolean saveFile(StorageHelper.StorageFile file) {
		FileOutputStream output = null; 
		ByteArrayOutputStream buffer = null;
		try 
		{
			if(file.canWrite())
			{
				buffer = new ByteArrayOutputStream();
				try
				{
					stamper = new PdfStamper(reader, buffer);
					if(!closeStamper()) return false;
					output = new FileOutputStream(file.getFile());
					buffer.writeTo(output);
					return true;
				} 
				catch(Error er)
				{
					util.AppHelper.logError(er, this.context);
 				}
				catch (Exception ex) 
				{
					util.AppHelper.logException(ex, this.context);
				} 
			}
		}
		finally
		{
			StorageHelper.closeQuietly(output);
			StorageHelper.closeQuietly(buffer);
		}
		return false;
	}


	public void setText(String field, String text) throws DocumentException, IOException
	{
		setTextWithSize(field, text, null);
	}
	
	/**
	 * Empty text leaves the field untouched rather than clearing it. A non-null size is set before
	 * the value, so the regenerated appearance uses it.
	 */
	public void setTextWithSize(String field, String text, Float fontSize) throws DocumentException, IOException
	{
		if(util.StringHelper.isEmpty(text) || util.StringHelper.isEmpty(field)) return;
		if(fontSize != null) acroFields.setFieldProperty(field, "textsize", fontSize, null);
		this.acroFields.setField(field, text);
	}
	
	/**
	 * Like setTextWithSize, but writes the decimal string of value, so zero is written as 0
	 * instead of being skipped.
	 */
	public void setIntField(String field, int value, Float fontSize) throws DocumentException, IOException
	{
		if(util.StringHelper.isEmpty(field)) return;
		if(fontSize != null) acroFields.setFieldProperty(field, "textsize", fontSize, null);
		this.acroFields.setField(field, String.valueOf(value));
	}
	
}
