package app.data.result;

import android.content.ContentProviderOperation;

import java.util.ArrayList;

/**
 * Content provider operations with the authority to apply them to; no constructor sets either
 * field, so both stay null unless assigned.
 */
public class OperationBatch extends BaseResult {

    private String authority;

    private ArrayList<ContentProviderOperation> operations;

    public String getAuthority() {
        return authority;
    }

    public ArrayList<ContentProviderOperation> getOperations() {
        return operations;
    }

}
