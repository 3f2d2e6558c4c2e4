package app.util;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * ファイル操作ライブリラリ
 *
 */
public class FileUtils {

    public static String joinWithSeparator(char separator, String... segments) {
        final String sep = String.valueOf(separator);
        final StringBuilder path = new StringBuilder();
        boolean needSeparator = false;
        for (String name : segments) {
            if (name.length() == 0) continue;
            if (needSeparator)
                path.append(sep);
            path.append(name);
            needSeparator = !name.endsWith(sep);
        }
        return path.toString();
    }

    /**
     * File.separatorCharでパスを結合する。
     * 空の要素は無視される。
     */
    public static String joinPath(String... segments) {
        return joinWithSeparator(File.separatorChar, segments);
    }

    /**
     * パスの最後の名前を得る。
     * pathがnullならnullを返す。
     */
    public static String lastSegment(final String path, final char separator){
        if ( path == null )return null;

        final int length = path.length();
        int end = length;

        // 末尾の区切り文字を除く
        for(int i = length - 1; i >= 0 && path.charAt(i) == separator; i--){
            end--;
        }
        // 最後の区切り文字を得る
        int last_position = 0;
        for(int i = 0; i < end; i++){
            if ( path.charAt(i)==separator ) last_position=i+1;
        }
        if ( end > last_position ){
            return path.substring(last_position,end);
        }
        return "";
    }

    /**
     * 正規化した絶対パスを得る。
     * pathがnullのとき、または失敗したときはnull。
     */
    public static String canonicalPath(final File path){
        try {
            return path == null ? null : path.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 最後の名前の拡張子を得る。無ければ空文字列。
     */
    public static String getExtension(String name, final char separator) {
        final String segment = FileUtils.lastSegment(name, separator);
        if (segment.length() > 0) {
            int last_index = segment.length();
            for (int i = last_index - 1; i >= 0; i--) {
                if (segment.charAt(i) == '.') {
                    return segment.substring(i + 1, last_index);
                }
            }
        }
        return "";
    }

    /**
     * CSVファイル読み込み。
     *
     * @param path ファイル名
     * @return 各行を配列化したもの
     */
    public static List<String[]> readCsv(File path, final char separator, final Charset charset, boolean hasQuotation) throws IOException {
        final InputStream stream = new FileInputStream(path);
        return readCsvStream(stream, separator, charset, hasQuotation);
    }


    /**
     * 改行文字。
     */
    public static final String lineSeparator;
    static {
        lineSeparator = System.getProperty("line.separator");
    }

    public static final Charset defaultCharset = Charset.defaultCharset();

    public static List<String[]> readCsvStream(final InputStream stream, char separator, Charset charset, boolean hasQuotation)
            throws IOException
    {
        CSVReader csvReader = null;
        if (hasQuotation) {
            try {
                // No escape character: the writer doubles quotes, and backslashes stay as data.
                csvReader = new CSVReader(new InputStreamReader(stream, charset), separator, '"', '\u0000');
                return csvReader.readAll();
            } finally {
                if (csvReader != null) csvReader.close();
            }
        }
        else {
            try {
                // 引用し文字なし指定
                csvReader = new CSVReader(new InputStreamReader(stream, charset), separator, '\u0000', '\u0000');
                return csvReader.readAll();
            } finally {
                if (csvReader != null) csvReader.close();
            }
        }
    }


    /**
     * ファイルの正規パスを区切り文字で分解したものを返す。
     * 空の要素は含まない。
     */
    public static String[] splitFilePath(final File filePath){
        final String cannonical = canonicalPath(filePath);
        if ( cannonical == null || cannonical.length()<=0 ){
            return new String[0];
        }
        return splitPathString(cannonical);
    }

    public static String[] splitPathString(final String canonical){
        return splitString(canonical,File.separatorChar);
    }

    public static String[] splitString(final String path, final char separator){
        if ( path==null || path.length()==0 ){
            return new String[0];
        }

        int previous = 0;
        final int length = path.length();
        ArrayList<String> segments = new ArrayList<String>();
        int i;

        for(i = 0; i < length;i++){
            if (path.charAt(i)==separator){
                if (i>previous)
                    segments.add(path.substring(previous, i));
                previous=i+1;
            }
        }
        if (i>previous)
            segments.add(path.substring(previous, i));

        return segments.toArray( new String[segments.size()] );
    }

    public static void writeCsv(final File path, final List<String[]> rows, final char separator, final Charset charset, boolean hasQuotation)
            throws IOException
    {
        final FileOutputStream stream = new FileOutputStream(path);
        writeCsvStream(stream, rows, separator, charset, hasQuotation);
    }

    public static void writeCsvStream(final OutputStream stream, final List<String[]> rows, final char separator, final Charset charset, boolean hasQuotation)
            throws IOException
    {
        CSVWriter csvWriter = null;
        if (hasQuotation) {
            try {
                csvWriter = new CSVWriter(new BufferedWriter(new OutputStreamWriter(stream, charset)), separator, '"', lineSeparator);
                csvWriter.writeAll(rows);
                csvWriter.flush();
            } finally {
                if (csvWriter != null) csvWriter.close();
            }
        }
        else {
            try {
                // 引用し文字なし指定
                csvWriter = new CSVWriter(new BufferedWriter(new OutputStreamWriter(stream, charset)), separator, '\u0000', '\u0000', lineSeparator);
                csvWriter.writeAll(rows);
                csvWriter.flush();
            } finally {
                if (csvWriter != null) csvWriter.close();
            }
        }
        if (csvWriter.checkError()) {
            throw new IOException("error found in checkError");
        }
    }
}
