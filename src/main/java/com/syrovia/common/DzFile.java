package com.syrovia.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

/**
 * File name and file helpers of the printer library.
 */
public abstract class DzFile {
    public static boolean exists(String file) {
        return file != null && file.length() > 0 && new File(file).exists();
    }

    public static boolean delete(String file) {
        return file != null && file.length() > 0 && new File(file).delete();
    }

    /**
     * Copies the stream into the file (parent folders made as needed).
     */
    public static boolean copy(InputStream is, String toFile) {
        if (is == null || toFile == null) return false;
        File file = new File(toFile);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The path with a trailing separator ("" for null/empty).
     */
    public static String getSafePath(String path) {
        if (path == null || path.length() == 0) return "";
        return (path.endsWith("/") || path.endsWith("\\")) ? path : path + File.separator;
    }

    /**
     * The directory part of a file name, with its trailing separator ("" when there is none).
     */
    public static String getFilePath(String file) {
        if (file == null) return "";
        int pos = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
        return pos < 0 ? "" : file.substring(0, pos + 1);
    }

    /**
     * The name part of a file name (after the last separator).
     */
    public static String getFileName(String file) {
        if (file == null) return "";
        int pos = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
        return file.substring(pos + 1);
    }

    /**
     * The extension of the name part with its dot (".png"), or "" when it has none.
     */
    public static String getExtName(String file) {
        String name = getFileName(file);
        int pos = name.lastIndexOf('.');
        return pos < 0 ? "" : name.substring(pos);
    }

    /**
     * A pattern for a wildcard file name ('*' any run, '?' one character), matched ignoring case.
     */
    public static Pattern getPattern(String wildcard) {
        StringBuilder sb = new StringBuilder();
        for (char c : (wildcard == null ? "*" : wildcard).toCharArray()) {
            if (c == '*') sb.append(".*");
            else if (c == '?') sb.append('.');
            else sb.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
    }
}
