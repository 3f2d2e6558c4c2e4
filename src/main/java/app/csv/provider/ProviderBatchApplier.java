/*
 * Applies a batch of ContentProviderOperations to one provider authority in a single applyBatch
 * call. Authority and operations come from the constructor or, if either is null, both are taken
 * from an OperationBatch result. Each instance can run only once.
 */
package app.csv.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

import app.data.result.BaseResult;
import app.data.result.OperationBatch;

public class ProviderBatchApplier implements CsvStep {
	private ContentResolver resolver;
	private String authority;
	private ArrayList<ContentProviderOperation> operations;
	private boolean applied;

	public ProviderBatchApplier(ContentResolver resolver, String authority,
			ArrayList<ContentProviderOperation> operations) {
		super();
		this.resolver = resolver;
		this.authority = authority;
		this.operations = operations;
		this.applied = false;
	}

	@Override
	public BaseResult run(BaseResult result) throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		
		// applied is set in the finally block, so even a failed batch makes every later run throw
		// here.
		if (applied) {
			throw new IllegalStateException();
		}
		
		if (authority == null || operations == null) {
			if (!(result instanceof OperationBatch)) {
				throw new IllegalArgumentException();
			}
			OperationBatch ops = (OperationBatch) result;
			authority = ops.getAuthority();
			operations = ops.getOperations();
		}
		
		try {
			resolver.applyBatch(authority, operations);
		} catch (Exception e) {
			e.printStackTrace();
			throw new InterruptedException();
		} finally {
			applied = true;
			resolver = null;
		}
		return new BaseResult();
	}
}
