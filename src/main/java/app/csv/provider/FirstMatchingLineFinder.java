/*
 * Scans a text file line by line and returns the first line in which a regular expression finds a
 * match, as a TextResult, or null when no line matches. The file is decoded with the given charset
 * or, without one, the platform default. Read errors become InterruptedException, and the reader
 * is closed whenever it was opened.
 */
package app.csv.provider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import app.data.result.BaseResult;
import app.data.result.TextResult;

public class FirstMatchingLineFinder implements CsvStep {

	private File file;
	private String pattern;
	private Charset charset;

	public FirstMatchingLineFinder(File file, String pattern) {
		this(file, pattern, null);
	}

	public FirstMatchingLineFinder(File file, String pattern, Charset charset) {
		super();
		this.file = file;
		this.pattern = pattern;
		this.charset = charset;
	}

	@Override
	public TextResult run(BaseResult result) throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		
		String line = null;
		BufferedReader reader = null;
		try {
			if (charset != null) {
				reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(file), charset));
			} else {
				reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(file)));
			}
			Pattern p = Pattern.compile(pattern);
			while ((line = reader.readLine()) != null) {
				// Uses find, not matches, so the pattern may occur anywhere in the line, e.g.
				// "charset" matches "# charset=UTF-8".
				if (p.matcher(line).find()) {
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new InterruptedException();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// line is non-null only after a break, because readLine returns null at the end of the
		// file.
		if (line != null) {
			return new TextResult(line);
		} else {
			return null;
		}
	}

}
