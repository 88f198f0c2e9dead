/*
 * Bitmap helpers: rotating by quarter turns, fitting a size to an aspect ratio, loading from
 * resources or files, saving in a format chosen from the file extension, changing pixel config
 * with optional scaling, and reducing colors to gray levels. Several methods return null or false
 * instead of throwing when input is null or memory runs out. The rotating adjustBitmap chains
 * rotateBitmap with the config-only adjustBitmap and recycles the intermediate bitmap when it is
 * not the result.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;

import com.syrovia.view.DzResource;

import java.io.File;
import java.io.FileOutputStream;

public abstract class DzBitmap {
    /**
     * Quarter-turn rotations, each carrying its clockwise angle in degrees as value().
     */
    public enum Direction implements DzEnum.ValueEnum {
        Normal(0),          // 0度
        Right90(90),        // 顺时针90度
        Rotate180(180),     // 180度
        Left90(270);        // 逆时针90度

        private Direction(int degrees) {
            mDegrees = degrees;
        }

        @Override
        public int value() {
            return mDegrees;
        }

        /**
         * Normalizes to 0..359 first, then accepts either a quarter-turn count (1, 2, 3) or a
         * degree value; e.g. -90 becomes 360 - 90 = 270, Left90, and 361 becomes 1, Right90. Any
         * other result, such as 45 or -1 (which becomes 359), gives Normal.
         */
        public static Direction valueOf(int degrees) {
            if (degrees < 0) {
                degrees = 360 - (-degrees % 360);
            } else {
                degrees %= 360;
            }

            switch (degrees) {
                case 1:
                case 90:
                    return Right90;
                case 2:
                case 180:
                    return Rotate180;
                case 3:
                case 270:
                    return Left90;
            }
            return Normal;
        }

        private final int mDegrees;
    }


    /**
     * 将图片顺时针旋转指定的角度
     *
     * @param bmp 要旋转的图片
     * @param dir 顺时针旋转方向
     */
    public final static Bitmap rotateBitmap(Bitmap bmp, Direction dir) {
        if (bmp == null) return null;

        Matrix m = new Matrix();
        // Rotation pivots on the center; createBitmap sizes its result to the rotated bounds, so
        // Right90 or Left90 swaps width and height.
        m.setRotate(dir.value(), ((float) bmp.getWidth()) / 2, ((float) bmp.getHeight()) / 2);

        Bitmap bmpRet = null;
        try {
            bmpRet = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            bmpRet = null;
        }
        return bmpRet;
    }

    /**
     * 计算按bmp的宽高比例缩放后能放入size内的最大尺寸
     *
     * @param bmp
     * @param size
     */
    public static Point getSameRateSize(Point bmp, Point size) {
        Point pt = null;
        do {
            // Cross-multiplying compares the two aspect ratios without division, and a relatively
            // wider bitmap is limited by width. E.g. 400x300 into 200x200: 80000 > 60000, so the
            // result is 200 x 300*200/400 = 200x150, with integer division rounding down.
            if (bmp.x * size.y > bmp.y * size.x) {
                pt = new Point(size.x, bmp.y * size.x / bmp.x);
            } else {
                pt = new Point(bmp.x * size.y / bmp.y, size.y);
            }
        } while (false);
        return pt;
    }

    /**
     * 从资源文件ID中加载图片
     *
     * @param resId 资源文件ID
     * @return 加载的图片
     */
    public static Bitmap loadBitmap(int resId) {
        Bitmap newBitmap = null;
        try {
            newBitmap = BitmapFactory.decodeResource(DzResource.getAppResources(), resId);
        } catch (Exception e) {
            e.printStackTrace();
            newBitmap = null;
        }

        return newBitmap;
    }

    /**
     * 从文件加载图片，内存不足时逐步增大采样率重试
     *
     * @param imgFile 图片文件名
     * @return 加载的图片
     */
    public static Bitmap loadFile(String imgFile) {
        Bitmap newBitmap = null;

        if (DzFile.exists(imgFile)) {
            int sampleSize = 1;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inTempStorage = new byte[4096];
            // Each OutOfMemoryError raises inSampleSize by one and decodes again, so the image
            // comes back at reduced resolution; a null from decodeFile for an unreadable image
            // also ends the loop.
            while (true) {
                try {
                    opts.inSampleSize = sampleSize;
                    newBitmap = BitmapFactory.decodeFile(imgFile, opts);
                    break;
                } catch (OutOfMemoryError e) {
                    sampleSize++;
                } catch (Exception e) {
                    e.printStackTrace();
                    newBitmap = null;
                    break;
                }
            }
        }

        return newBitmap;
    }

    /**
     * 保存图片到文件
     *
     * @param bitmap
     * @param imgFile
     * @return
     */
    @SuppressLint("NewApi")
    public static boolean saveFile(Bitmap bitmap, String imgFile) {
        if (bitmap != null && !TextUtils.isEmpty(imgFile)) {
            // JPEG is the default: a name without an extension gets ".jpg" appended, and an
            // unrecognized extension keeps its name but is still written as JPEG. WEBP is chosen
            // only on API 14 and above.
            Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
            String ext = DzFile.getExtName(imgFile);
            if (TextUtils.isEmpty(ext)) {
                imgFile = imgFile + ".jpg";
            } else if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")) {
                fmt = Bitmap.CompressFormat.JPEG;
            } else if (ext.equalsIgnoreCase(".png")) {
                fmt = Bitmap.CompressFormat.PNG;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    && ext.equalsIgnoreCase(".webp")) {
                fmt = Bitmap.CompressFormat.WEBP;
            }

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(new File(imgFile));
                // Quality is 95; the stream is closed in finally whether compress succeeds, fails
                // or throws, and any exception yields false.
                return bitmap.compress(fmt, 95, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * 转换图像格式
     *
     * @param org
     * @param config
     * @return
     */
    public final static Bitmap adjustBitmap(Bitmap org, Bitmap.Config config) {
        if (org == null) return null;
        // When the config already matches, the same object is returned rather than a copy, so a
        // caller must not recycle both.
        if (org.getConfig() == config) return org;

        Bitmap ret = null;
        try {
            ret = Bitmap.createBitmap(org.getWidth(), org.getHeight(), config);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            Canvas canvas = new Canvas(ret);
            // Drawing onto a fresh bitmap of the target config performs the conversion; the
            // paint's full alpha draws the source at full opacity.
            canvas.drawBitmap(org, 0, 0, paint);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * 转换图像格式、缩放图像、
     *
     * @param org
     * @param width
     * @param height
     * @param config
     * @return
     */
    public final static Bitmap adjustBitmap(Bitmap org, int width, int height, Bitmap.Config config) {
        if (org == null) return null;

        // A width or height of zero or less keeps the original dimension; e.g. 100x50 with width 0
        // and height 25 becomes 100x25.
        if (width <= 0) width = org.getWidth();
        if (height <= 0) height = org.getHeight();

        if (width == org.getWidth() && height == org.getHeight() && org.getConfig() == config) return org;

        Bitmap ret = null;
        try {
            ret = Bitmap.createBitmap(width, height, config);
            Rect src = new Rect(0, 0, org.getWidth(), org.getHeight());
            Rect dst = new Rect(0, 0, width, height);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            Canvas canvas = new Canvas(ret);
            // The whole source rectangle is stretched into the target, so the aspect ratio is kept
            // only if the caller picks matching sizes.
            canvas.drawBitmap(org, src, dst, paint);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * 转换图像格式、旋转
     *
     * @param org
     * @param dir
     * @param config
     * @return
     */
    public final static Bitmap adjustBitmap(Bitmap org, Direction dir, Bitmap.Config config) {
        Bitmap rotated = null, ret = null;
        rotated = rotateBitmap(org, dir);
        ret = adjustBitmap(rotated, config);
        // The rotated bitmap is recycled only when it is a new object that is not the result; it
        // can be org itself, and the config step can return it unchanged.
        if (rotated != null && rotated != org && rotated != ret) {
            rotated.recycle();
        }
        return ret;
    }

    /**
     * 转换为灰度颜色，直接处理色彩的亮度分量。人眼对绿色敏感，对蓝色不敏感。
     *
     * @param color
     * @return 灰度颜色，全透明时为255
     */
    public static int toGray(int color) {
        // A fully transparent pixel counts as white, 255.
        if (Color.alpha(color) == 0) {
            return 255;
        } else {
            // The three weights sum to 65536, so the weighted sum shifted right by 16 stays within
            // 0..255: white gives 255, and pure red gives 255*19661 >> 16 = 76.
            return toGray(Color.red(color), Color.green(color), Color.blue(color));
        }
    }

    /**
     * 根据r/g/b进行加权平均，将r/g/b颜色值转换为灰度值。公式：灰度 ≈ 0.3*R + 0.59*G + 0.11*B
     *
     * @param red   0~255
     * @param green 0~255
     * @param blue  0~255
     * @return 灰度颜色
     */
    public static int toGray(int red, int green, int blue) {
        // 权重为 19661/65536、38666/65536、7209/65536
        return red * 19661 + 38666 * green + blue * 7209 >> 16 & 0xff;
    }
}
