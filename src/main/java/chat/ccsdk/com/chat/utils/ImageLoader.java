package chat.ccsdk.com.chat.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import chat.ccsdk.com.chat.R;

import com.a.a.d.b.c_2;

import java.io.File;
import java.util.ArrayList;

public class ImageLoader {
    private static String signatureKey;


    public interface  LoadFailureCallback{
        void onFailure();
    }
    public ImageLoader(Context context) {
        // One eighth of the max heap, e.g. 256 MiB gives 32 MiB. The int cast assumes the heap
        // fits in an int.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();//获取系统分配给应用的总内存大小
        int memoryCacheSize = maxMemory / 8;
        new com.a.a.m(context).a(new com.a.a.d.b.b.g(context, memoryCacheSize))
                .a(com.a.a.d.a_2.PREFER_ARGB_8888);
    }

    public static void loadResId(int imagId, ImageView imageView) {
        com.a.a.l.c(imageView.getContext().getApplicationContext())
                .a(imagId)
                .b(500)
                .g()
                .a(c_2.NONE)
                .a(imageView);
    }

    /**
     * Glide清除缓存
     *
     * @param context
     */
    public static void clearMemory(Context context) {
        com.a.a.l.b(context).l();
    }

    public static void loadBlurImage(Context context, String imagUrl, ImageView imageView) {
        com.a.a.l.c(context)
                .a(imagUrl)
                .b(500)
                .g()
                .a(new b.a.a.a.a_2(context, 24, 2))
                .a(c_2.NONE)
                .a(imageView);
    }

    public static void loadCircleResource(ImageView imageView, int id) {
        com.a.a.l.c(imageView.getContext().getApplicationContext())
                .a(id)
                .b(500)
                .g()
                .a(new CircleTransformation(imageView.getContext()))
                .d(id)
                .a(c_2.NONE)
                .a(imageView);
    }

    public static void loadHeadPortrait(ImageView imageView, String imagUrl) {
        com.a.a.l.c(imageView.getContext().getApplicationContext())
                .a(imagUrl)
                .b(500)
                .d(R.mipmap.icon_headportrait)
                .j(R.mipmap.icon_headportrait)
                .g()
                .a(new CircleTransformation(imageView.getContext()))
                .a(true)
                .a(c_2.NONE)
                .a(imageView);
    }

    /**
     * On failure this shows img_default, disables the view, and appends the URL to failedImages
     * when that list is given. The failure branch returns true, the success branch false.
     */
    public static void loadRoundedWithFallback(final ImageView imageView, final String imagUrl, int dp, final ArrayList<String> failedImages) {
        com.a.a.l.c(imageView.getContext().getApplicationContext())
                .a(imagUrl)
                .b(500)
                .g()
                .a(new RoundedCornersTransformation(imageView.getContext(), dp))
                .a(c_2.NONE)
                .a(new com.a.a.h.f<String, com.a.a.d.d.c.b_2>() {
                    @Override
                    public boolean a(com.a.a.d.d.c.b_2 resource, String model, com.a.a.h.b.m<com.a.a.d.d.c.b_2> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean a(Exception e, String model, com.a.a.h.b.m<com.a.a.d.d.c.b_2> target, boolean isFirstResource) {
                        imageView.setImageResource(R.drawable.img_default);
                        imageView.setEnabled(false);
                        if (failedImages != null) {
                            failedImages.add(imagUrl);
                        }
                        return true;
                    }
                })
                .a(imageView);
    }

    public static void loadCircleImage(ImageView imageView, String imagUrl, Context imageView2App) {
        com.a.a.l.c(imageView2App)
                .a(imagUrl)
                .b(500)
                .d(R.mipmap.icon_headportrait)
                .j(R.mipmap.icon_headportrait)
                .g()
                .a(new CircleTransformation(imageView2App))
                .a(c_2.NONE)
                .a(imageView);
    }

    public static void loadWithPlaceholder(ImageView imageView, String imagUrl, Drawable defaultResource) {
        com.a.a.l.c(imageView.getContext().getApplicationContext())
                .a(imagUrl)
                .b(500)
                .a(defaultResource)
                .c(defaultResource)
                .g()
                .a(new CircleTransformation(imageView.getContext()))
                .a(c_2.NONE)
                .a(imageView);
    }

    /**
     * The callback fires on every failure. That branch returns false, unlike
     * loadRoundedWithFallback.
     */
    public static void loadWithCallback(ImageView imageView, final String imagUrl, final LoadFailureCallback callback) {
        com.a.a.l.c(imageView.getContext().getApplicationContext())
                .a(imagUrl)
                .b(500)
                .a(new com.a.a.h.f<String, com.a.a.d.d.c.b_2>() {
                    @Override
                    public boolean a(com.a.a.d.d.c.b_2 resource, String model, com.a.a.h.b.m<com.a.a.d.d.c.b_2> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean a(Exception e, String model, com.a.a.h.b.m<com.a.a.d.d.c.b_2> target, boolean isFirstResource) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                        return false;
                    }
                }).g()
                .a(new CircleTransformation(imageView.getContext()))
                .a(c_2.NONE)
                .a(imageView);
    }


    public static void loadFile(File file, ImageView imageView) {
        com.a.a.l.c(imageView.getContext().getApplicationContext())
                .a(file)
                .b(500)
                .g()
                .a(0.5f)
                .a(c_2.NONE)
                .a(imageView);
    }

    public static void loadImage(String imagUrl, ImageView imageView) {
        com.a.a.l.c(imageView.getContext().getApplicationContext())
                .a(imagUrl)
                .b(500)
                .a(c_2.NONE)
                .e()
                .g()
                .a(imageView);
    }

    public static void loadResizedImage(String imagUrl, ImageView imageView, int width, int height) {
        com.a.a.l.c(imageView.getContext().getApplicationContext())
                .a(imagUrl)
                .b(500)
                .e(width, height)
                .d()
                .a(c_2.NONE)
                .g()
                .a(imageView);
    }

    public static void loadImageWithSignature(String imagUrl, final ImageView imageView, Context imageView2App) {
        // The key is set once and never changes, so every call uses the same value "wow".
        if (signatureKey == null) {
            signatureKey = "wow";
        }
        com.a.a.l.c(imageView2App.getApplicationContext())
                .a(imagUrl)
                .a(new com.a.a.i.d(signatureKey))
                .b(500)
                .a(c_2.NONE)
                .a(true)
                .g()
                .b(new com.a.a.h.b.e(imageView) {
                    @Override
                    public void a(com.a.a.d.d.c.b_2 resource, com.a.a.h.a.c<? super com.a.a.d.d.c.b_2> glideAnimation) {
                        super.a(resource, glideAnimation);
                        imageView.setImageDrawable(resource);
                    }
                });
    }

    public static void loadBytes(byte[] data, ImageView imageView) {
        com.a.a.l.c(imageView.getContext().getApplicationContext())
                .a(data)
                .j()
                .a(c_2.NONE)
                .h()
                .g()
                .a(imageView);
    }

    public static void trimMemory(Context context) {
        com.a.a.l.b(context).k();
    }

    public static void loadBlurImageDefault(ImageView imageView, String imagUrl) {
        loadBlurImage(imageView.getContext().getApplicationContext(), imagUrl, imageView);
    }

    public static void loadTranslucentImage(String imagUrl, ImageView imageView) {
        com.a.a.l.c(imageView.getContext().getApplicationContext())
                .a(imagUrl)
                .b(500)
                .a(0.3f)
                .a(c_2.NONE)
                .g()
                .a(imageView);
    }


    public static void loadPlaceholderResized(String imagUrl, ImageView imageView, int width, int height) {
        com.a.a.l.c(imageView.getContext().getApplicationContext())
                .a(imagUrl)
                .b(500)
                .j(R.color.color_e4e4e4)
                .e(width, height)
                .a(0.5f)
                .a(c_2.NONE)
                .a(imageView);
    }

    public static void loadImageSimple(String imagUrl, ImageView imageView) {
        com.a.a.l.c(imageView.getContext().getApplicationContext())
                .a(imagUrl)
                .b(500)
                .g()
                .a(imageView);
    }

    public static void loadImageNoCache(String imagUrl, ImageView imageView) {
        com.a.a.l.c(imageView.getContext().getApplicationContext())
                .a(imagUrl)
                .b(500)
                .a(c_2.NONE)
                .g()
                .a(imageView);
    }

    public static void loadImageFast(String imagUrl, ImageView imageView) {
        com.a.a.l.c(imageView.getContext().getApplicationContext())
                .a(imagUrl)
                .b(500)
                .a(c_2.NONE)
                .g()
                .a(imageView);
    }
}
