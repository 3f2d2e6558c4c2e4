/*
 * Turns CSV input into a RowsResult of string arrays. It reads from the stream carried by a
 * StreamResult when one is given, and from the configured file otherwise. A missing charset falls
 * back to FileUtils.defaultCharset, and I/O failures are rethrown as InterruptedException so
 * callers handle one exception type.
 */
package app.csv.provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import app.data.result.BaseResult;
import app.data.result.RowsResult;
import app.data.result.StreamResult;
import app.util.FileUtils;

public class CsvFileParser implements CsvStep {
	private File file;
	private Charset charset;
	/**
	 * Passed to FileUtils on every read; it defaults to true and changes only through setQuoted.
	 */
	private boolean quoted = true;
	private char separator;

	public CsvFileParser(File file, Charset charset, char separator) {
		this.file = file;
		this.charset = charset;
		this.separator = separator;
	}

	@Override
	public RowsResult run(BaseResult result) throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		
		InputStream stream = null;
		if (result instanceof StreamResult) {
			stream = ((StreamResult) result).getStream();
		}
		
		// The default is written back into the field, so later runs of the same instance keep it.
		if (charset == null) {
			charset = FileUtils.defaultCharset;
		}
		
		List<String[]> rows = null;
		// A stream takes precedence; the file is read only when the incoming result carries no
		// stream.
		if (stream != null) {
			try {
				rows = FileUtils.readCsvStream(stream, separator, charset,
						quoted);
			} catch (IOException e) {
				e.printStackTrace();
				throw new InterruptedException("IOException");
			}
		} else {
			if (file == null) {
				throw new InterruptedException("no input");
			}
			try {
				rows = FileUtils.readCsv(file, separator, charset, quoted);
			} catch (IOException e) {
				e.printStackTrace();
				throw new InterruptedException("IOException");
			}
		}
		
		// A null row list from FileUtils yields null rather than an empty RowsResult, and
		// CsvFileReader treats that null as a failure.
		if (rows != null) {
			return new RowsResult(rows);
		} else {
			return null;
		}
	}

	public void setQuoted(boolean quoted) {
		this.quoted = quoted;
	}
}
