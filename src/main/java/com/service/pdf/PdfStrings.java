/*
 * Collects the resource ids of the error, feedback and summary texts in one class, so the form and
 * settings code refer to them there.
 */
package com.service.pdf;

/**
 * The string resources that PdfFormFiller and PdfPreferences show.
 */
public class PdfStrings
{
	public static final int errorInvalidFile = R.string.errorInvalidFile;
	/**
	 * checkAccess shows this one as a toast, while the tests expect the other two errors as
	 * dialogs.
	 */
	public static final int errorFileNotFound = R.string.errorFileNotFound;
	public static final int errorNoFormFields = R.string.errorNoFormFields;
	public static final int feedbackTitle = R.string.feedbackTitle;
	public static final int feedbackMessage = R.string.feedbackMessage;
	public static final int feedbackQuestion = R.string.feedbackQuestion;
	public static final int summaryPdfOffFormat = R.string.summaryPdfOffFormat;
	public static final int summaryPdfOffHint = R.string.summaryPdfOffHint;
}
