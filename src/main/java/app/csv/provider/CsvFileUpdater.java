/*
 * Regenerates a CSV file from a source that subclasses supply. run opens the source, collects an
 * optional header and the column names, lets handleRows append data rows, closes the source and
 * hands everything to CsvFileWriter. Subclasses rely on this call order: open comes before the
 * reads, and closeSource comes after handleRows.
 */
package app.csv.provider;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import app.data.result.BaseResult;

public abstract class CsvFileUpdater implements CsvStep {
	protected File file;
	protected File tempFile;
	protected char separator;
	protected Charset charset;
	protected boolean quoted = true;

	public CsvFileUpdater(File file, File temp, Charset charset, char separator) {
		this.file = file;
		this.tempFile = temp;
		this.charset = charset;
		this.separator = separator;
	}

	protected abstract void open() throws InterruptedException;
	protected abstract String [] readColumns();
	protected abstract void handleRows(List<String[]> rows);
	protected abstract void closeSource();
	protected abstract String readHeader();

	@Override
	public BaseResult run(BaseResult result) throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		
		open();
		String header = readHeader();
		String[] columns = readColumns();
		List<String[]> rows = new ArrayList<String[]>();
		
		// The header becomes a one-cell row ahead of the column row, e.g. header "v1" and columns
		// {"a","b"} start the list as {"v1"}, {"a","b"}.
		if (header != null) {
			rows.add(new String[]{header});
		}
		rows.add(columns);
		handleRows(rows);
		closeSource();
		
		CsvFileWriter writer = new CsvFileWriter(file, tempFile, rows, charset, separator);
		writer.setQuoted(quoted);
		// Passing the incoming result on lets an OutputStreamResult send the output to its stream
		// instead of the file.
		writer.run(result);
		
		return new BaseResult();
	}
}
