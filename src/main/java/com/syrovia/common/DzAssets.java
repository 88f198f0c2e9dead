package com.syrovia.common;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * DzAssets is an Assets utility
 */
public abstract class DzAssets {
    public static final DzLog Log = DzLog.getLog("DzCommon");

    /**
     * 共享字体目录模式，复制到 getDir("fonts", 0) 下
     */
    public static final int MODE_SHAREDFONTS = 5601;

    /**
     * 将Assets下的文件复制到应用默认的目录下，以供应用程序使用
     * <p><table border="1" cellspacing="0">
     * <tr><td> mode </td><td> 目标文件位置 </td></tr>
     * <tr><td> 0                                                </td><td> getContext().getDir("assets", 0) + assetFile </td></tr>
     * <tr><td> {@link #MODE_SHAREDFONTS}                        </td><td> getContext().getDir("fonts", 0) + assetFile                        </td></tr>
     * <tr><td> others                                           </td><td> getContext().getDir("assets_pub", mode) + assetFile       </td></tr>
     * </table>
     * </p>
     *
     * @param assetFile 源Assets下的文件名
     * @return 如果复制成功，则返回目标文件的全路径；否则返回null
     */
    public static String getClonedFile(String assetFile) {
        return getClonedFile(null, assetFile, 0);
    }

    /**
     * 将Assets下的文件复制到应用默认的目录下，以供应用程序使用
     * <p><table border="1" cellspacing="0">
     * <tr><td> mode </td><td> 目标文件位置 </td></tr>
     * <tr><td> 0                                                </td><td> context.getDir("assets", 0) + assetFile </td></tr>
     * <tr><td> {@link #MODE_SHAREDFONTS}                        </td><td> context.getDir("fonts", 0) + assetFile                        </td></tr>
     * <tr><td> others                                           </td><td> context.getDir("assets_pub", mode) + assetFile       </td></tr>
     * </table>
     * </p>
     *
     * @param context
     * @param assetFile 源Assets下的文件名
     * @return 如果复制成功，则返回目标文件的全路径；否则返回null
     */
    public static String getClonedFile(Context context, String assetFile) {
        return getClonedFile(context, assetFile, 0);
    }

    /**
     * 将Assets下的文件复制到mode指定的目录下，以供应用程序使用
     * <p><table border="1" cellspacing="0">
     * <tr><td> mode </td><td> 目标文件位置 </td></tr>
     * <tr><td> 0                                                </td><td> getContext().getDir("assets", 0) + assetFile </td></tr>
     * <tr><td> {@link #MODE_SHAREDFONTS}                        </td><td> getContext().getDir("fonts", 0) + assetFile                        </td></tr>
     * <tr><td> others                                           </td><td> getContext().getDir("assets_pub", mode) + assetFile       </td></tr>
     * </table>
     * </p>
     *
     * @param assetFile 源Assets下的文件名
     * @param mode      0，{@link #MODE_SHAREDFONTS} 或者其他能兼容Context.MODE_PRIVATE的模式
     * @return 如果复制成功，则返回目标文件的全路径；否则返回null
     */
    public static String getClonedFile(String assetFile, int mode) {
        return getClonedFile(null, assetFile, mode);
    }

    /**
     * 将Assets下的文件复制到mode指定的目录下，以供应用程序使用
     * <p><table border="1" cellspacing="0">
     * <tr><td> mode </td><td> 目标文件位置 </td></tr>
     * <tr><td> 0                                                </td><td> context.getDir("assets", 0) + assetFile </td></tr>
     * <tr><td> {@link #MODE_SHAREDFONTS}                        </td><td> context.getDir("fonts", 0) + assetFile                        </td></tr>
     * <tr><td> others                                           </td><td> context.getDir("assets_pub", mode) + assetFile       </td></tr>
     * </table>
     * </p>
     *
     * @param context
     * @param assetFile 源Assets下的文件名
     * @param mode      0，{@link #MODE_SHAREDFONTS} 或者其他能兼容Context.MODE_PRIVATE的模式
     * @return 如果复制成功，则返回目标文件的全路径；否则返回null
     */
    public static String getClonedFile(Context context, String assetFile, int mode) {
        // An empty asset name returns null before any context lookup or directory creation.
        if (TextUtils.isEmpty(assetFile)) return null;

        // Without an explicit context the application context is used; if it is not available yet,
        // the call yields null.
        if (context == null) {
            context = DzApplication.getContext();
            if (context == null) return null;
        }

        String basePath = null;
        // Only unrecognised modes reach getDir unchanged; both 0 and MODE_SHAREDFONTS open their
        // directory with mode 0.
        int bpMode = mode;
        switch (mode) {
            case 0:
                basePath = "assets";
                bpMode = 0;
                break;
            case MODE_SHAREDFONTS:
                basePath = "fonts";
                bpMode = 0;
                break;
            default:
                basePath = "assets_pub";
                break;
        }

        // The directory lookup runs under the class lock, so concurrent callers reach getDir one
        // at a time; any exception from it yields null.
        synchronized (DzAssets.class) {
            try {
                basePath = context.getDir(basePath, bpMode).getAbsolutePath();
            } catch (Exception e) {
                return null;
            }
        }

        return getClonedFile(context, assetFile, DzDirectory.safePath(basePath) + assetFile);
    }

    public static String getClonedFile(Context context, String assetFile, String toFile) {
        if (TextUtils.isEmpty(assetFile)) return null;

        // An existing target is returned as is, without comparing it with the asset, and even when
        // no context is available.
        if (DzFile.exists(toFile)) return toFile;

        if (context == null) {
            context = DzApplication.getContext();
            if (context == null) return null;
        }

        // The copy goes to a ".tmp" sibling and is renamed only after a complete copy, so an
        // interrupted copy leaves nothing under toFile for the exists() check above to accept.
        String tmpFile = toFile + ".tmp";
        InputStream is = null;
        try {
            is = context.getAssets().open(assetFile);
            boolean ok = DzFile.copy(is, tmpFile);
            if (ok) {
                File tf = new File(tmpFile);
                tf.renameTo(new File(toFile));
            } else {
                // A failed copy removes the partial temp file and reports null.
                DzFile.delete(tmpFile);
                toFile = null;
            }
        } catch (IOException ex) {
            Log.w("", "DzAssets.getClonedFile(%s) failed for %s", assetFile, ex.toString());
            DzFile.delete(tmpFile);
            toFile = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return toFile;
    }

    /**
     * Lists the assets in the directory part of filePattern whose names match its file-name part,
     * each returned with the directory prefix. Returns null without a context or when listing
     * throws, and an empty list when nothing matches.
     */
    public static ArrayList<String> getFiles(String filePattern) {
        Context context = DzApplication.getContext();
        if (context == null) return null;

        if (filePattern == null) filePattern = "";

        String baseName = DzFile.getFilePath(filePattern);
        String fileExt = DzFile.getFileName(filePattern);
        // A pattern with no file-name part, null included, matches every file.
        if (TextUtils.isEmpty(fileExt)) fileExt = "*";
        Pattern pt = DzFile.getPattern(fileExt);

        ArrayList<String> loadFiles = null;
        try {
            loadFiles = new ArrayList<String>();

            String[] files = context.getAssets().list(baseName);
            if (files != null && files.length > 0) {
                for (String name : files) {
                    if (pt.matcher(name).matches()) {
                        loadFiles.add(baseName + name);
                    }
                }
            }
        } catch (Throwable e) {
            Log.w("", "DzAssets.getFiles(%s) failed for %s", filePattern, e.toString());
            loadFiles = null;
        }

        return loadFiles;
    }
}
