/*
 * Stand-in for Matisse (com.zhihu.matisse.b_2), the image picker: Matisse is not served by any Maven
 * registry. Written from YsServiceActivity's calls. It picks pictures through the system picker, or
 * takes one with the camera into a FileProvider file, and hands back the chosen files' paths. Options
 * that only shape Matisse's own picker screen are accepted and have nothing to do here.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.bravinia.photo.MediaPathResolver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class b_2 {

    // The last request: the camera answers without data, so its file is kept here.
    private static Context appContext;
    private static String captureFile;
    private static int maxSelectable = 1;
    private static boolean originalEnable;
    private static List<com.zhihu.matisse.b.b_2> filters = new ArrayList<>();

    private final Activity activity;

    private b_2(Activity activity) {
        this.activity = activity;
    }

    public static b_2 a(Activity activity) {
        appContext = activity.getApplicationContext();
        return new b_2(activity);
    }

    /** Starts a request for the given media types. */
    public Request a(Set<c_2> mimeTypes, boolean mediaTypeExclusive) {
        return new Request(activity, mimeTypes);
    }

    /** The paths of the files a picker or camera result chose. */
    public static List<String> b(Intent data) {
        List<String> paths = new ArrayList<>();
        if (data != null && data.getClipData() != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; i < clip.getItemCount() && paths.size() < maxSelectable; i++) {
                addPath(paths, clip.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            addPath(paths, data.getData());
        } else if (captureFile != null && new File(captureFile).length() > 0) {
            paths.add(captureFile);
        }
        captureFile = null;
        return paths;
    }

    /** Whether the pictures come as originals. */
    public static boolean c(Intent data) {
        return originalEnable;
    }

    private static void addPath(List<String> paths, Uri uri) {
        String path = toPath(uri);
        if (path == null) {
            return;
        }
        for (com.zhihu.matisse.b.b_2 filter : filters) {
            if (!filter.accepts(path)) {
                return;
            }
        }
        paths.add(path);
    }

    // A file path for the uri: the file itself, the media store's file, or a copy in the cache.
    private static String toPath(Uri uri) {
        return MediaPathResolver.getInstance().resolve(appContext, uri).path;
    }

    public static final class Request {
        private final Activity activity;
        private final Set<c_2> mimeTypes;
        private final List<com.zhihu.matisse.b.b_2> filters = new ArrayList<>();
        private int maxSelectable = 1;
        private boolean originalEnable;
        private boolean captureOnly;
        private com.zhihu.matisse.internal.entity.a_2 captureStrategy;

        Request(Activity activity, Set<c_2> mimeTypes) {
            this.activity = activity;
            this.mimeTypes = mimeTypes;
        }

        /** Numbered selection marks. */
        public Request a(boolean countable) {
            return this;
        }

        /** A camera cell in the picker. */
        public Request b(boolean capture) {
            return this;
        }

        /** Goes straight to the camera (needs a capture strategy). */
        public Request c(boolean captureOnly) {
            this.captureOnly = captureOnly;
            return this;
        }

        public Request a(com.zhihu.matisse.b.b_2 filter) {
            filters.add(filter);
            return this;
        }

        /** The picker's grid cell size. */
        public Request f(int gridExpectedSize) {
            return this;
        }

        /** The picker's screen orientation. */
        public Request d(int orientation) {
            return this;
        }

        public Request b(int maxSelectable) {
            this.maxSelectable = maxSelectable;
            return this;
        }

        public Request d(boolean originalEnable) {
            this.originalEnable = originalEnable;
            return this;
        }

        /** Largest original, in MB, offered by the picker's original switch. */
        public Request c(int maxOriginalSize) {
            return this;
        }

        /** Thumbnail scale of the picker's grid. */
        public Request a(float thumbnailScale) {
            return this;
        }

        /** Hides the picker's preview toolbar on a tap. */
        public Request e(boolean autoHideToolbar) {
            return this;
        }

        /** Loads the picker's own thumbnails. */
        public Request a(com.zhihu.matisse.a.a.a_2 imageEngine) {
            return this;
        }

        public Request a(com.zhihu.matisse.internal.entity.a_2 captureStrategy) {
            this.captureStrategy = captureStrategy;
            return this;
        }

        /** Opens the camera or the system picker; the result comes to onActivityResult. */
        public void g(int requestCode) {
            b_2.maxSelectable = maxSelectable;
            b_2.originalEnable = originalEnable;
            b_2.filters = filters;
            if (captureOnly && captureStrategy != null) {
                File dir = captureStrategy.isPublic
                        ? new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES)
                        : activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (captureStrategy.directory != null) {
                    dir = new File(dir, captureStrategy.directory);
                }
                dir.mkdirs();
                File file = new File(dir, "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
                captureFile = file.getAbsolutePath();
                Uri uri = FileProvider.getUriForFile(activity, captureStrategy.authority, file);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivityForResult(intent, requestCode);
            } else {
                captureFile = null;
                List<String> types = new ArrayList<>();
                for (c_2 type : mimeTypes) {
                    types.add(type.mimeType);
                }
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1);
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }
}
