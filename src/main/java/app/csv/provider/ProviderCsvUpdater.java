/*
 * Loads a CSV file into a content provider. The inherited run parses the file, and handleRows
 * turns the first non-comment row into column names and each later row into operations built by
 * the subclass's addRowOps. These operations, optionally preceded by a delete of everything at the
 * uri, are applied in one batch through ProviderBatchApplier. setTarget must be called before run,
 * and without a charset detectCharset looks for a "charset=" declaration in the file.
 */
package app.csv.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import app.util.RegexUtil;
import app.data.result.TextResult;

public abstract class ProviderCsvUpdater extends CsvFileReader {
	private ContentResolver resolver;
	private Uri uri;
	private String authority;
	private boolean targetSet = false;
	/**
	 * Rows whose first cell, once trimmed, starts with this character are skipped as comments.
	 */
	private char commentChar = '!';
	private boolean clearFirst = true;
	
	protected abstract boolean addRowOps(ArrayList<ContentProviderOperation> ops, Uri uri, String[] columns, String[] values) throws InterruptedException;
	
	public ProviderCsvUpdater(File file, Charset charset, char separator) {
		super(file, charset, separator);
	}

	@Override
	protected final void handleRows(List<String[]> rows) throws InterruptedException {
		if (!targetSet) {
			throw new IllegalStateException();
		}
		
		String []columns = null;
		boolean headerFound = false;
		int columnCount = -1;
		boolean bodyFound = false;
		ArrayList <ContentProviderOperation> ops =
				new ArrayList<ContentProviderOperation>();
		
		// The delete is queued first in the same list, so it is only sent if at least one data row
		// produced operations.
		if (clearFirst) {
			ops.add(ContentProviderOperation.newDelete(uri).build());
		}
		
		for (int i = 0; i < rows.size(); i++) {
			String[] record = rows.get(i);
			if (skipRow(record)) {
				continue;
			}
			
			if (!headerFound) {
				headerFound = true;
				for (int j = 0; j < record.length; j++) {
					// Header cells are trimmed in place, e.g. {"name", " age "} becomes {"name",
					// "age"}; data cells are passed on untrimmed.
					record[j] = record[j].trim();
				}
				columns = record;
				columnCount = columns.length;
			} else {
				// Every data row must have exactly as many cells as the header, and one mismatch
				// aborts before anything is applied.
				if (record.length != columnCount) {
					throw new InterruptedException("row size not match");
				}
				// Once any row reports that it added operations, |= keeps bodyFound true.
				bodyFound |= addRowOps(ops, uri, columns, record);
			}
		}
		if (bodyFound) {
			ProviderBatchApplier writer = new ProviderBatchApplier(resolver,
					authority , ops);
			// A null result makes the applier use the authority and operations given here.
			writer.run(null);
		} else {
			throw new InterruptedException("no available date");
		}
	}

	@Override
	protected Charset detectCharset() throws InterruptedException {
		String regex = "(?i)charset\\s*=\\s*(\\S+)";

		FirstMatchingLineFinder finder = new FirstMatchingLineFinder(file, regex);
		TextResult result = finder.run(null);
		String charset = null;
		if (result != null) {
			charset = RegexUtil.firstGroup(regex, result.getText());
		}
		// Leading and trailing quotes, backticks and commas are stripped, e.g. "UTF-8", becomes
		// UTF-8.
		if (charset != null) {
			charset = charset.replaceFirst("^[\"'`,]+", "")
					.replaceFirst("[\"'`,]+$", "");
			// Charset.forName signals illegal and unsupported names with IllegalArgumentException
			// subclasses, which the catch below absorbs.
			try {
				return Charset.forName(charset);
			} catch (IllegalArgumentException e) {
				// falls through to null, as when no line names a charset
			}
		}
		return null;
	}
	
	/**
	 * Skips empty rows, rows of one blank cell and comment rows, e.g. {"  "} and {"!note", "x"}
	 * are skipped but {"", "x"} is not.
	 */
	private boolean skipRow(String[] record) {
		return record.length == 0 ||
				(record.length == 1 && record[0].trim().length() == 0) ||
				(record.length >= 0 && record[0].trim().startsWith(String.valueOf(commentChar)));
	}

	public void setCommentChar(char commentChar) {
		this.commentChar = commentChar;
	}

	public void setTarget(ContentResolver resolver, Uri uri, String authority) {
		this.resolver = resolver;
		this.uri = uri;
		this.authority = authority;
		targetSet = true;
	}

	public void setClearFirst(boolean clearFirst) {
		this.clearFirst = clearFirst;
	}
}
