/*
 * Sizes a chat image view to fit a box 140 dp on its long side, based on the picture's
 * width-to-height ratio, then passes the URL to ImageLoader.loadRoundedWithFallback to show it
 * with rounded corners. The ratio comes either from an asynchronous Glide bitmap load (loadImage)
 * or from a header-only BitmapFactory decode of a local file (showImage, showMaskImage). Both
 * routes feed the same sizing rules, one for a view inside a LinearLayout and one for a
 * MaskImageView inside a FrameLayout. The class also holds a lazily built, process-wide LruCache
 * of byte arrays, capped at 10 MB.
 */
package chat.ccsdk.com.chat.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AppCompatActivity;
import android.util.LruCache;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import chat.ccsdk.com.chat.view.MaskImageView;

import java.util.ArrayList;

public class ImageLoader2 {

    /**
     * Called on the main-thread Glide callback, after the view has been resized and its display
     * load started.
     */
    public interface OnLoadFinished {
        void onLoadFinished();
    }

    /**
     * The unit is bytes, because sizeOf returns the array length; 10 * 1024 * 1024 = 10,485,760,
     * so twenty 512 KB arrays fill it.
     */
    static int cacheSize = 10 * 1024 * 1024;//缓存大小
    public static LruCache<String, byte[]> cache = null;

    public static LruCache<String, byte[]> getCache() {
        // The outer check skips the lock once the cache exists. The inner check, made under the
        // class lock, stops two threads that both saw null from each creating a cache.
        if (cache == null) {
            synchronized (ImageLoader2.class) {
                if (cache == null) {
                    cache = new LruCache<String, byte[]>(cacheSize) {
                        /**
                         * Measure each entry by its length in bytes
                         */
                        @Override
                        protected int sizeOf(String key, byte[] images) {
                            // LruCache adds this figure to its running total and evicts least
                            // recently used entries while the total exceeds cacheSize.
                            return byteLength(key, images);
                        }

                        protected int byteLength(String key, byte[] images) {
                            return images.length;
                        }

                    };
                }
            }
        }
        return cache;
    }

    /**
     * 使用Glide框架来加載图片，先获取图片的真实大小，然后在去显示，核心是用Glide框架来获取图片的真实大小
     * Returns this image's ratio when Glide hands it over at once (from memory), else 1.0; the ratio
     * of a load that completes later is applied in the callback, before onLoadFinished.
     */
    public static float loadImage(final AppCompatActivity activity, final String url, final ImageView view, final OnLoadFinished onLoadFinished) {
        // One per call, so a load never returns another load's ratio.
        final float[] aspectRatio = {1.0f};
        // The SimpleTarget is used only to read the decoded bitmap's dimensions; the displayed
        // image is loaded again into the view by applyImageSize.
        Glide.with(activity).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                int width = resource.getWidth();
                int height = resource.getHeight();
                // For example, an 800 x 400 bitmap gives 2.0 and a 300 x 900 bitmap gives about
                // 0.333.
                aspectRatio[0] = (float) width / (float) height;
                LogUtil.error("width ", width + "=====" + height + "-----------" + aspectRatio[0]);
                applyImageSize(aspectRatio[0], activity, url, view);
                if (onLoadFinished != null) {
                    onLoadFinished.onLoadFinished();
                }
            }
        });

        return aspectRatio[0];
    }


    /***
     * 重新設置圖片大小
     ***/
    public static void applyImageSize(float aspectRatio, final AppCompatActivity activity, final String url, final ImageView view) {
        // The cast requires the view's parent to be a LinearLayout; any other parent's params
        // throw ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        int width;
        int height;
        // Every width and height below is derived from this pixel value. The examples assume
        // maxWidth = 280.
        int maxWidth = (int) ChatUtils.dipToPx(activity, 140);
        // Wide image: the width is pinned to maxWidth. Ratio 2.0 gives 280 x 140. Ratio 3 or more,
        // including Infinity, caps the height at maxWidth / 3, so ratio 5.0 gives 280 x 93.
        if (aspectRatio > 1) {
            //宽图
            if (aspectRatio < 3) {
                width = maxWidth;
                // Casting to int truncates, so ratio 1.5 gives 280 / 1.5 = 186.67, which becomes
                // 186.
                height = (int) (maxWidth / aspectRatio);
            } else if (aspectRatio >= 3) {
                width = maxWidth;
                height = maxWidth / 3;
            } else {
                width = maxWidth;
                height = maxWidth;
            }
            layoutParams.width = width;
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
            // Wide images get a 2 dp corner radius and the other shapes 1 dp. Null means no
            // failed-image list is passed.
            ImageLoader.loadRoundedWithFallback(view, url, (int) ChatUtils.dipToPx(activity, 2), null);
        } else if (aspectRatio < 1) { //长图
            // Tall image: the height is pinned to maxWidth. Ratio 0.5 gives 140 x 280. A ratio of
            // exactly 1/3 or less takes the else branch and gets 93 x 280.
            if (aspectRatio > 1.0 / 3) {
                width = (int) (aspectRatio * maxWidth);
                height = maxWidth;
            } else {
                width = maxWidth / 3;
                height = maxWidth;
            }
            layoutParams.width = width;
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
            ImageLoader.loadRoundedWithFallback(view, url, (int) ChatUtils.dipToPx(activity, 1), null);
        } else { //正常大小
            width = maxWidth;
            height = maxWidth;
            layoutParams.width = width;
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
            ImageLoader.loadRoundedWithFallback(view, url, (int) ChatUtils.dipToPx(activity, 1), null);
        }
    }

    /**
     * Same sizing as applyImageSize, but the view must sit in a FrameLayout and the image goes
     * into the mask view's inner picture; failedImages is passed through to the loader.
     */
    public static void applyMaskImageSize(float aspectRatio, final AppCompatActivity activity, final String url, final MaskImageView view, ArrayList<String> failedImages) {
        // The mask view's parent must be a FrameLayout, or this cast throws ClassCastException.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        int width;
        int height;
        int maxWidth = (int) ChatUtils.dipToPx(activity, 140);

        if (aspectRatio > 1) {
            //宽图
            if (aspectRatio < 3) {
                width = maxWidth;
                height = (int) (maxWidth / aspectRatio);
            } else if (aspectRatio >= 3) {
                width = maxWidth;
                height = maxWidth / 3;
            } else {
                width = maxWidth;
                height = maxWidth;
            }
            layoutParams.width = width;
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
            // The resized container is the MaskImageView, but the image is loaded into its inner
            // picture view. failedImages goes to the loader unchanged.
            ImageLoader.loadRoundedWithFallback(view.getPic(), url, (int) ChatUtils.dipToPx(activity, 2), failedImages);
        } else if (aspectRatio < 1) { //长图
            if (aspectRatio > 1.0 / 3) {
                width = (int) (aspectRatio * maxWidth);
                height = maxWidth;
            } else {
                width = maxWidth / 3;
                height = maxWidth;
            }
            layoutParams.width = width;
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
            ImageLoader.loadRoundedWithFallback(view.getPic(), url, (int) ChatUtils.dipToPx(activity, 1), failedImages);
        } else { //正常大小
            width = maxWidth;
            height = maxWidth;
            layoutParams.width = width;
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
            ImageLoader.loadRoundedWithFallback(view.getPic(), url, (int) ChatUtils.dipToPx(activity, 1), failedImages);
        }
    }


    /***
     * 使用Bitmap獲取圖片的基本信息，然後重新設置大小
     ***/
    public static void showImage(AppCompatActivity activity, String mUrl, ImageView imageView) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the file header is read and no pixel memory is allocated. mUrl must be a local file
        // path.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mUrl, options);
        // If the file cannot be decoded, outWidth and outHeight are both -1, which gives a ratio
        // of 1.0 and the square size.
        float aspectRatio = (float) options.outWidth / (float) options.outHeight;
        ImageLoader2.applyImageSize(aspectRatio, activity, mUrl, imageView);
    }

    public static void showMaskImage(AppCompatActivity activity, String mUrl, MaskImageView imageView, ArrayList<String> failedImages) {
        // Same header-only measurement as showImage, feeding the FrameLayout and mask-view sizing.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mUrl, options);
        float aspectRatio = (float) options.outWidth / (float) options.outHeight;
        ImageLoader2.applyMaskImageSize(aspectRatio, activity, mUrl, imageView, failedImages);
    }

}
