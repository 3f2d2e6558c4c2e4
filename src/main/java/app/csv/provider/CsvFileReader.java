/*
 * Template for steps that consume a parsed CSV. It settles the charset, delegates parsing to
 * CsvFileParser and passes the rows to the subclass's handleRows, returning an empty BaseResult on
 * success.
 */
package app.csv.provider;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import app.data.result.BaseResult;
import app.data.result.RowsResult;
import app.data.result.StreamResult;

public abstract class CsvFileReader implements CsvStep {
	protected File file;
	protected char separator;
	protected Charset charset;
	protected boolean quoted = true;

	public CsvFileReader(File file, Charset charset, char separator) {
		this.file = file;
		this.charset = charset;
		this.separator = separator;
	}

	protected abstract void handleRows(List<String[]> rows) throws InterruptedException;
	protected abstract Charset detectCharset() throws InterruptedException;

	public BaseResult run(BaseResult result) throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		
		// Detection reads the file itself, so stream input needs a charset supplied up front. A
		// null from detectCharset leaves the parser's default charset to apply.
		if (charset == null) {
			if (result instanceof StreamResult) {
				throw new InterruptedException("consider another method to resolve charset when using stream");
			} else {
				charset = detectCharset();
			}
		}
		
		CsvFileParser parser = new CsvFileParser(file, charset, separator);
		parser.setQuoted(quoted);

		RowsResult rows = parser.run(result);
		// A null here means FileUtils returned no rows, and the run stops before handleRows sees
		// anything.
		if (rows == null) {
			throw new InterruptedException();
		}
		handleRows(rows.getRows());
		return new BaseResult();
	}
}
