/*
 * Wraps Glide request chains that load an image from a URL, resource id, file or byte array into
 * an ImageView. They add a crop, circle or rounded-corner transform, blur, placeholders or failure
 * handling as each method needs. Most methods build the request from the view's application
 * context, cross-fade for 500 ms and skip the disk cache. The constructor sets Glide up only when
 * it is not set up yet, so an ImageLoader must be built before the first load for its settings to
 * apply. Two methods clear Glide's memory cache or disk cache.
 */
package chat.ccsdk.com.chat.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import chat.ccsdk.com.chat.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;

import jp.wasabeef.glide.transformations.BlurTransformation;

import java.io.File;
import java.util.ArrayList;

public class ImageLoader {
    /**
     * Set to a fixed string on the first loadImageWithSignature call and never changed afterwards,
     * so every signed request carries the same signature.
     */
    private static String signatureKey;


    /**
     * Invoked by loadWithCallback when a load fails.
     */
    public interface  LoadFailureCallback{
        void onFailure();
    }
    public ImageLoader(Context context) {
        // maxMemory is in bytes, and an eighth of it is passed as the byte size of the internal
        // disk cache; a 256 MB heap gives 32 MB.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();//获取系统分配给应用的总内存大小
        int memoryCacheSize = maxMemory / 8;
        // Glide takes a builder only before its first use.
        if (!Glide.isSetup()) {
            Glide.setup(new GlideBuilder(context)
                    .setDiskCache(new InternalCacheDiskCacheFactory(context, memoryCacheSize))
                    .setDecodeFormat(DecodeFormat.PREFER_ARGB_8888));
        }
    }

    /**
     * Loads a drawable resource with a centre crop and no disk caching.
     */
    public static void loadResId(int imagId, ImageView imageView) {
        Glide.with(imageView.getContext().getApplicationContext())
                .load(imagId)
                .crossFade(500)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    /**
     * Glide清除缓存
     *
     * @param context
     */
    public static void clearMemory(Context context) {
        // Clears only Glide's in-memory cache; disk entries stay.
        Glide.get(context).clearMemory();
    }

    /**
     * The blur uses radius 24 and sampling 2, as defined by the transformations library, after the
     * centre crop.
     */
    public static void loadBlurImage(Context context, String imagUrl, ImageView imageView) {
        Glide.with(context)
                .load(imagUrl)
                .crossFade(500)
                .centerCrop()
                .transform(new BlurTransformation(context, 24, 2))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    /**
     * The same resource serves as placeholder, so the view shows it unclipped until the circular
     * version is ready.
     */
    public static void loadCircleResource(ImageView imageView, int id) {
        Glide.with(imageView.getContext().getApplicationContext())
                .load(id)
                .crossFade(500)
                .centerCrop()
                .transform(new CircleTransformation(imageView.getContext()))
                .placeholder(id)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    /**
     * Skipping both caches makes every call fetch and decode the image again; the default head
     * icon covers both loading and failure.
     */
    public static void loadHeadPortrait(ImageView imageView, String imagUrl) {
        Glide.with(imageView.getContext().getApplicationContext())
                .load(imagUrl)
                .crossFade(500)
                .placeholder(R.mipmap.icon_headportrait)
                .error(R.mipmap.icon_headportrait)
                .centerCrop()
                .transform(new CircleTransformation(imageView.getContext()))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    /**
     * dp is turned into pixels by RoundedCornersTransformation. On failure the URL is added to
     * failedImages, which may be null.
     */
    public static void loadRoundedWithFallback(final ImageView imageView, final String imagUrl, int dp, final ArrayList<String> failedImages) {
        Glide.with(imageView.getContext().getApplicationContext())
                .load(imagUrl)
                .crossFade(500)
                .centerCrop()
                .transform(new RoundedCornersTransformation(imageView.getContext(), dp))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning true tells Glide the failure is handled, so the target's own
                        // failure path does not run. The view keeps the default image and stays
                        // disabled, and repeated failures add the same URL again.
                        imageView.setImageResource(R.drawable.img_default);
                        imageView.setEnabled(false);
                        if (failedImages != null) {
                            failedImages.add(imagUrl);
                        }
                        return true;
                    }
                })
                .into(imageView);
    }

    public static void loadCircleImage(ImageView imageView, String imagUrl, Context context) {
        Glide.with(context)
                .load(imagUrl)
                .crossFade(500)
                .placeholder(R.mipmap.icon_headportrait)
                .error(R.mipmap.icon_headportrait)
                .centerCrop()
                .transform(new CircleTransformation(context))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    public static void loadWithPlaceholder(ImageView imageView, String imagUrl, Drawable defaultResource) {
        Glide.with(imageView.getContext().getApplicationContext())
                .load(imagUrl)
                .crossFade(500)
                .placeholder(defaultResource)
                .error(defaultResource)
                .centerCrop()
                .transform(new CircleTransformation(imageView.getContext()))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    /**
     * The callback runs first; returning false then lets Glide carry on with its normal failure
     * handling on the target.
     */
    public static void loadWithCallback(ImageView imageView, final String imagUrl, final LoadFailureCallback callback) {
        Glide.with(imageView.getContext().getApplicationContext())
                .load(imagUrl)
                .crossFade(500)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                        return false;
                    }
                }).centerCrop()
                .transform(new CircleTransformation(imageView.getContext()))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }


    /**
     * thumbnail(0.5f) shows a half-size version first while the full image loads.
     */
    public static void loadFile(File file, ImageView imageView) {
        Glide.with(imageView.getContext().getApplicationContext())
                .load(file)
                .crossFade(500)
                .centerCrop()
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    /**
     * dontAnimate comes after crossFade, so the image appears without the fade.
     */
    public static void loadImage(String imagUrl, ImageView imageView) {
        Glide.with(imageView.getContext().getApplicationContext())
                .load(imagUrl)
                .crossFade(500)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .centerCrop()
                .into(imageView);
    }

    /**
     * override fixes the decoded size to width by height pixels before the crops are applied.
     */
    public static void loadResizedImage(String imagUrl, ImageView imageView, int width, int height) {
        Glide.with(imageView.getContext().getApplicationContext())
                .load(imagUrl)
                .crossFade(500)
                .override(width, height)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .into(imageView);
    }

    /**
     * The signature is mixed into Glide's cache key, and the memory cache is also skipped, so each
     * call loads afresh.
     */
    public static void loadImageWithSignature(String imagUrl, final ImageView imageView, Context context) {
        if (signatureKey == null) {
            signatureKey = "wow";
        }
        Glide.with(context.getApplicationContext())
                .load(imagUrl)
                .signature(new StringSignature(signatureKey))
                .crossFade(500)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .centerCrop()
                .into(new GlideDrawableImageViewTarget(imageView) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        // The parent target sets the drawable, and the view is then given the same
                        // drawable directly.
                        super.onResourceReady(resource, glideAnimation);
                        imageView.setImageDrawable(resource);
                    }
                });
    }

    /**
     * asBitmap decodes the bytes as a still bitmap, and atMost downsamples it so it is no larger
     * than the target.
     */
    public static void loadBytes(byte[] data, ImageView imageView) {
        Glide.with(imageView.getContext().getApplicationContext())
                .load(data)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .atMost()
                .centerCrop()
                .into(imageView);
    }

    /**
     * Clears Glide's disk cache, not its memory; Glide requires this call to run off the main
     * thread.
     */
    public static void trimMemory(Context context) {
        Glide.get(context).clearDiskCache();
    }

    /**
     * Blurs using the view's application context.
     */
    public static void loadBlurImageDefault(ImageView imageView, String imagUrl) {
        loadBlurImage(imageView.getContext().getApplicationContext(), imagUrl, imageView);
    }

    /**
     * thumbnail(0.3f) shows a 30 percent size version first.
     */
    public static void loadTranslucentImage(String imagUrl, ImageView imageView) {
        Glide.with(imageView.getContext().getApplicationContext())
                .load(imagUrl)
                .crossFade(500)
                .thumbnail(0.3f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .into(imageView);
    }


    /**
     * No crop transform; a failed load shows the color resource, and the image is decoded at width
     * by height pixels.
     */
    public static void loadPlaceholderResized(String imagUrl, ImageView imageView, int width, int height) {
        Glide.with(imageView.getContext().getApplicationContext())
                .load(imagUrl)
                .crossFade(500)
                .error(R.color.color_e4e4e4)
                .override(width, height)
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    /**
     * No disk cache strategy is set, so Glide's default disk caching applies.
     */
    public static void loadImageSimple(String imagUrl, ImageView imageView) {
        Glide.with(imageView.getContext().getApplicationContext())
                .load(imagUrl)
                .crossFade(500)
                .centerCrop()
                .into(imageView);
    }

    public static void loadImageNoCache(String imagUrl, ImageView imageView) {
        Glide.with(imageView.getContext().getApplicationContext())
                .load(imagUrl)
                .crossFade(500)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .into(imageView);
    }

    /**
     * Builds the same request as loadImageNoCache.
     */
    public static void loadImageFast(String imagUrl, ImageView imageView) {
        Glide.with(imageView.getContext().getApplicationContext())
                .load(imagUrl)
                .crossFade(500)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .into(imageView);
    }
}
