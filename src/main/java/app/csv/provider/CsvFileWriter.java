/*
 * Writes CSV rows either to the stream of an OutputStreamResult or to a file. A file is replaced
 * by writing a temporary file first and then swapping it in. Rows come from the constructor, or
 * from an incoming RowsResult when none were given, and a null charset falls back to
 * FileUtils.defaultCharset. I/O errors, missing rows and a missing output or temp file all surface
 * as InterruptedException with a short message.
 */
package app.csv.provider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import app.data.result.BaseResult;
import app.data.result.OutputStreamResult;
import app.data.result.RowsResult;
import app.util.FileUtils;

public class CsvFileWriter implements CsvStep {
	private List<String[]> rows;
	private File file;
	private File tempFile;
	private Charset charset;
	private char separator;
	private boolean quoted = true;
	
	public CsvFileWriter(File file, File tempFile, List<String[]> rows, Charset charset, char separator) {
		this.file = file;
		this.tempFile = tempFile;
		this.rows = rows;
		this.charset = charset;
		this.separator = separator;
	}

	@Override
	public BaseResult run(BaseResult result) throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		
		// Rows taken from the result are stored in the field, so a rerun writes the same rows
		// whatever result it receives.
		if (rows == null) {
			if (result instanceof RowsResult) {
				rows = ((RowsResult) result).getRows();
			} else {
				throw new InterruptedException("no data");
			}
		}
		
		OutputStream stream = null;
		if (result instanceof OutputStreamResult) {
			stream = ((OutputStreamResult) result).getStream();
		}
		
		if (charset == null) {
			charset = FileUtils.defaultCharset;
		}
		
		if (stream != null) {
			try {
				FileUtils.writeCsvStream(stream, rows, separator, charset, quoted);
			} catch (IOException e) {
				e.printStackTrace();
				throw new InterruptedException("IOException");
			}
		} else {
			if (file == null) {
				throw new InterruptedException("no output");
			}
			try {
				// The target file is only touched after the full write to tempFile has succeeded;
				// a failed write leaves the existing file as it was.
				if (tempFile == null) {
					throw new InterruptedException("specify temporary directory");
				}
				FileUtils.writeCsv(tempFile, rows, separator, charset, quoted);
				
				// A missing target is fine, but one that can't be deleted stops the step before
				// renameTo, since File.renameTo may fail while the target exists.
				if ((file.exists() && !file.delete())) {
					throw new InterruptedException("can't delete file.");
				}
				
				if (!tempFile.renameTo(file)) {
					throw new InterruptedException("can't rename file.");
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new InterruptedException("IOException");
			}
		}
		return new BaseResult();
	}

	public void setQuoted(boolean quoted) {
		this.quoted = quoted;
	}
}
