package app.data.result;

import android.content.ContentProviderOperation;

import java.util.ArrayList;

/**
 * Named list of content provider operations; no constructor sets either field, so both stay null
 * unless assigned.
 */
public class OperationBatch extends BaseResult {

    private String name;

    private ArrayList<ContentProviderOperation> operations;

    public String getName() {
        return name;
    }

    public ArrayList<ContentProviderOperation> getOperations() {
        return operations;
    }

}
