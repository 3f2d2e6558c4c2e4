/*
 * Creates TreeMaps whose String keys ignore case, so "Name" and "name" share one entry.
 */
package app.util;

import java.util.Map;
import java.util.TreeMap;

public class MapFactory {

    /**
     * 大文字小文字を無視する
     */
    public static <K extends String,V> Map<K,V> create(){
        return new TreeMap<K,V>(String.CASE_INSENSITIVE_ORDER);
    }

}
