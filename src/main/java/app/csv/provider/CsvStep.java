/*
 * One pipeline stage: takes the previous stage's result and returns its own.
 */
package app.csv.provider;

import app.data.result.BaseResult;

public interface CsvStep {
	public BaseResult run(BaseResult result) throws InterruptedException;
}
