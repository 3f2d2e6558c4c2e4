/*
 * Decodes an image from a content URI into a bitmap of exactly the requested size, and adds two
 * small view helpers. decodeSampledBitmap reads the image twice: first for its dimensions only,
 * then with a sample size from findSampleSizeFloor or findSampleSizeCeil. The decoded image is
 * then center-cropped, or centered on a larger bitmap, to fill the target.
 */
package app.share;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {

    /**
     * presType 0 decodes at least the target size and crops, and any other value decodes within it
     * and pads; returns null on an unopenable stream, a failed decode or an IOException.
     */
    public static Bitmap decodeSampledBitmap(ContentResolver resolver, Uri uri,
                                             int targetWidth,
                                             int targetHeight,
                                             int presType) {
        BufferedInputStream bis = null;
        try {
            InputStream is = resolver.openInputStream(uri);
            if ( is == null ) {
                return null;
            }
            bis = new BufferedInputStream(is, 8388608);

            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bis, null, options);
            bis.close();
            // The bounds pass consumes the stream, so a second one is opened; clearing bis after
            // each close keeps the finally block from closing it twice.
            bis = null;

            int imgWidth = options.outWidth;
            int imgHeight = options.outHeight;

            int sampleSize;
            if ( presType == 0 ) {
                sampleSize = findSampleSizeFloor(imgWidth, imgHeight, targetWidth, targetHeight);
            } else {
                sampleSize = findSampleSizeCeil(imgWidth, imgHeight, targetWidth, targetHeight);
            }

            is = resolver.openInputStream(uri);
            if ( is == null ) {
                return null;
            }
            bis = new BufferedInputStream(is, 8388608);

            options = new BitmapFactory.Options();
            // A sample size of 0 from the floor search is treated by BitmapFactory like 1, so the
            // image decodes at full size.
            options.inSampleSize = sampleSize;
            // RGB_565 uses two bytes per pixel and no alpha, half the memory of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap sourceBitmap = BitmapFactory.decodeStream(bis, null, options);
            // Returning here still closes the stream in finally, since bis is cleared only after a
            // successful decode.
            if ( sourceBitmap == null ) {
                return null;
            }
            bis.close();
            bis = null;

            Bitmap bitmap;

            int srcWidth = sourceBitmap.getWidth();
            int srcHeight = sourceBitmap.getHeight();

            // Center the target area on the decoded image; negative skips mean padding. They round
            // down, so a source one pixel short of the target is padded, not cropped.
            int pixelSkippedLeft = (int) Math.floor((srcWidth - targetWidth) / 2.0);
            int pixelSkippedTop = (int) Math.floor((srcHeight - targetHeight) / 2.0);

            // Example: a 1000x800 decode with a 600x600 target gives skips of 200 and 100, so the
            // crop starts at (200, 100).
            if ( pixelSkippedLeft >= 0 && pixelSkippedTop >= 0 ) {
                bitmap = Bitmap.createBitmap(sourceBitmap, pixelSkippedLeft, pixelSkippedTop,
                        targetWidth,targetHeight);
                // createBitmap can return the source itself when the region covers all of it, so
                // recycling it then would recycle the result.
                if ( bitmap != sourceBitmap ) {
                    sourceBitmap.recycle();
                }
            } else if ( pixelSkippedLeft < 0 && pixelSkippedTop < 0 ) {
                // Both sides are short, so the whole source is drawn at the negated skips; a
                // 500x400 decode for 600x600 gives skips of -50 and -100 and lands at (50, 100).
                bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(sourceBitmap, (pixelSkippedLeft * -1), (pixelSkippedTop * -1), null);
                sourceBitmap.recycle();
            } else if ( pixelSkippedLeft < 0 ) {
                // Only the width is short: rows outside the centered target height are cropped
                // first, then the strip is shifted right by the negated skip.
                bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                Bitmap tmp = Bitmap.createBitmap(sourceBitmap, 0, pixelSkippedTop,
                        srcWidth, targetHeight);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(tmp, (pixelSkippedLeft * -1), 0, null);
                sourceBitmap.recycle();
                tmp.recycle();
            } else {
                // Only the height is short: the mirror case, cropping columns and shifting the
                // strip down.
                bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                Bitmap tmp = Bitmap.createBitmap(sourceBitmap, pixelSkippedLeft, 0,
                        targetWidth, srcHeight);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(tmp, 0, (pixelSkippedTop * -1), null);
                sourceBitmap.recycle();
                tmp.recycle();
            }
            return bitmap;
        } catch ( IOException e ) {
            e.printStackTrace();
        } finally {
            if ( bis != null ) {
                try {
                    bis.close();
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    // Largest divisor up to 16 that keeps the image at least the target size; 0 if none.
    private static int findSampleSizeFloor(int imgWidth, int imgHeight,
                                           int targetWidth, int targetHeight) {
        // Only divisors of both sides are tried; for 3000x2000 and a 700x500 target, 10, 8 and 5
        // give images too small and 4 returns, giving 750x500.
        for ( int sampleSize = 16; sampleSize >= 1; --sampleSize ) {
            if ( imgWidth % sampleSize != 0 || imgHeight % sampleSize != 0 ) {
                continue;
            }
            int srcWidth = imgWidth / sampleSize;
            int srcHeight = imgHeight / sampleSize;
            if ( srcWidth >= targetWidth && srcHeight >= targetHeight ) {
                return sampleSize;
            }
        }

        // Reached only when even sample size 1 leaves the image smaller than the target.
        return 0;
    }

    // Smallest divisor up to 16 that fits the image within the target size; 17 if none.
    private static int findSampleSizeCeil(int imgWidth, int imgHeight,
                                          int targetWidth, int targetHeight) {
        // Counting up, 3000x2000 with a 700x500 target rejects 1, 2 and 4 as too large and returns
        // 5, giving 600x400.
        for ( int sampleSize = 1; sampleSize <= 16; sampleSize++ ) {
            if ( imgWidth % sampleSize != 0 || imgHeight % sampleSize != 0 ) {
                continue;
            }
            int srcWidth = imgWidth / sampleSize;
            int srcHeight = imgHeight / sampleSize;
            if ( srcWidth <= targetWidth && srcHeight <= targetHeight ) {
                return sampleSize;
            }
        }

        return 17;
    }

    public static float pxToDp(Context context, int px) {
        return (px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * x and y are screen coordinates; returns the lowest-indexed child whose visible part contains
     * the point, or -1.
     */
    public static int getChildIndexAt(ViewGroup viewGroup, int x, int y) {
        int[] parentLocation = new int[2];
        int[] windowLocation = new int[2];
        int[] delta = new int[2];
        viewGroup.getLocationInWindow(windowLocation);
        viewGroup.getLocationOnScreen(parentLocation);
        // Visible rects come relative to the window, so adding the window's screen offset moves
        // them to the screen: with the window at screen y 100, a child visible at y 20 to 80 tests
        // 120 to 180.
        delta[0] = parentLocation[0] - windowLocation[0];
        delta[1] = parentLocation[1] - windowLocation[1];

        for ( int pos = 0; pos < viewGroup.getChildCount(); ++pos ) {
            View child = viewGroup.getChildAt(pos);
            Rect rect = new Rect();
            boolean isVisible = child.getGlobalVisibleRect(rect);
            if ( isVisible ) {
                rect.offset(delta[0], delta[1]);
                if ( rect.contains(x, y) ) {
                    return pos;
                }
            }
        }

        return -1;
    }
}
