/*
 * Lists the Drive file field names the app requests and joins them into a comma list and a
 * files(...) wrapper. It also supplies two helpers that split a comma list back into an
 * unmodifiable list.
 */
package app.drive.model;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DriveFields {

    /**
     * Plain field names without the Int or Long suffixes used by DriveContract column names, such
     * as version against versionLong; their order fixes the order in fieldList.
     */
    public static final String[] fieldNames = new String[]{
            "id",
            "name",
            "mimeType",
            "description",
            "starred",
            "trashed",
            "explicitlyTrashed",
            "parents",
            "spaces",
            "version",
            "createdTime",
            "modifiedTime",
            "md5Checksum",
            "size",
            "isAppAuthorized",
            "trashedTime"
    };

    /**
     * Keys repeat the sixteen names of fieldNames and every value is null, so only key membership
     * carries meaning.
     */
    private static final HashMap<String, String> knownFields = new HashMap<String, String>();
    static {
        knownFields.put("id",null);
        knownFields.put("name",null);
        knownFields.put("mimeType",null);
        knownFields.put("description",null);
        knownFields.put("starred",null);
        knownFields.put("trashed",null);
        knownFields.put("explicitlyTrashed",null);
        knownFields.put("parents", null);
        knownFields.put("spaces", null);
        knownFields.put("version", null);
        knownFields.put("createdTime", null);
        knownFields.put("modifiedTime", null);
        knownFields.put("md5Checksum", null);
        knownFields.put("size", null);
        knownFields.put("isAppAuthorized", null);
        knownFields.put("trashedTime", null);

    }

    /**
     * Built once at class load, for example "id,name,mimeType,...,trashedTime", with no spaces.
     */
    public static final String fieldList = TextUtils.join(",",fieldNames);

    /**
     * fieldListをfiles()で囲んだもの
     */
    public static final String fileList = "files("+fieldList+")";

    /**
     * 分割する。分割は,だけ。
     * @param list カンマ区切りのフィールド名
     * @return 分割結果。入力がnullの時はnull。
     */
    public static List<String> splitFieldList(final String list){
        if (list == null){
            return null;
        }

        // TextUtils.split returns an empty array for an empty string, so "" gives an empty list,
        // while "id,name" gives ["id", "name"].
        final String[] results = TextUtils.split(list, ",");

        // The list is fixed-size and unmodifiable, so callers cannot add, remove or set elements.
        return Collections.unmodifiableList(Arrays.asList(results));
    }

    /**
     * 分割する。分割は,だけ。
     * @param names カンマ区切りのフィールド名
     * @return 分割結果。入力がnullの時はnull。
     */
    public static List<String> splitFieldNames(final String names){
        if (names == null) return null;

        final String[] results = TextUtils.split(names, ",");
        // Same splitting and wrapping as splitFieldList, for example "size" gives a one-element
        // list.
        return Collections.unmodifiableList(Arrays.asList(results));
    }
}
