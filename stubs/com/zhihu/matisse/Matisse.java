/*
 * Stand-in for Matisse (com.zhihu.matisse.Matisse), the image picker: Matisse is not served by any Maven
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
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.filter.SizeFilter;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class Matisse {

    // The last request: the camera answers without data, so its file is kept here.
    private static Context appContext;
    private static String captureFile;
    private static int maxSelectable = 1;
    private static boolean originalEnable;
    private static List<SizeFilter> filters = new ArrayList<>();

    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        appContext = activity.getApplicationContext();
        return new Matisse(activity);
    }

    /** Starts a request for the given media types. */
    public SelectionCreator choose(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        // mediaTypeExclusive is ignored here; Matisse uses it to bar picking images and videos
        // together.
        return new SelectionCreator(activity, mimeTypes);
    }

    /** The paths of the files a picker or camera result chose. */
    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = new ArrayList<>();
        if (data != null && data.getClipData() != null) {
            ClipData clip = data.getClipData();
            // Extra picks are dropped here, while Matisse's own picker stops selection at
            // maxSelectable.
            for (int i = 0; i < clip.getItemCount() && paths.size() < maxSelectable; i++) {
                addPath(paths, clip.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            addPath(paths, data.getData());
        } else if (captureFile != null && new File(captureFile).length() > 0) {
            paths.add(captureFile);
        }
        // A second call for the same result loses a camera shot here; Matisse reads the paths from
        // the intent each time.
        captureFile = null;
        return paths;
    }

    /** Whether the pictures come as originals. */
    public static boolean obtainOriginalState(Intent data) {
        // data is ignored: this stub returns the flag from the last forResult, while Matisse reads
        // it from the result intent.
        return originalEnable;
    }

    private static void addPath(List<String> paths, Uri uri) {
        String path = toPath(uri);
        if (path == null) {
            return;
        }
        for (SizeFilter filter : filters) {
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

    public static final class SelectionCreator {
        private final Activity activity;
        private final Set<MimeType> mimeTypes;
        private final List<SizeFilter> filters = new ArrayList<>();
        private int maxSelectable = 1;
        private boolean originalEnable;
        private boolean capture;
        private CaptureStrategy captureStrategy;

        SelectionCreator(Activity activity, Set<MimeType> mimeTypes) {
            this.activity = activity;
            this.mimeTypes = mimeTypes;
        }

        /** Only one media type in the picker when only images or only videos are chosen. */
        public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
            return this;
        }

        /** Numbered selection marks. */
        public SelectionCreator countable(boolean countable) {
            return this;
        }

        /**
         * A camera cell in the picker. The system picker has none, so with a capture strategy the
         * stand-in goes straight to the camera.
         */
        public SelectionCreator capture(boolean capture) {
            this.capture = capture;
            return this;
        }

        public SelectionCreator addFilter(SizeFilter filter) {
            filters.add(filter);
            return this;
        }

        /** The picker's grid cell size. */
        public SelectionCreator gridExpectedSize(int gridExpectedSize) {
            return this;
        }

        /** The picker's screen orientation. */
        public SelectionCreator restrictOrientation(int orientation) {
            return this;
        }

        public SelectionCreator maxSelectable(int maxSelectable) {
            this.maxSelectable = maxSelectable;
            return this;
        }

        public SelectionCreator originalEnable(boolean originalEnable) {
            this.originalEnable = originalEnable;
            return this;
        }

        /** Largest original, in MB, offered by the picker's original switch. */
        public SelectionCreator maxOriginalSize(int maxOriginalSize) {
            return this;
        }

        /** Thumbnail scale of the picker's grid. */
        public SelectionCreator thumbnailScale(float thumbnailScale) {
            return this;
        }

        /** Hides the picker's preview toolbar on a tap. */
        public SelectionCreator autoHideToolbarOnSingleTap(boolean autoHideToolbar) {
            return this;
        }

        /** Loads the picker's own thumbnails. */
        public SelectionCreator imageEngine(GlideEngine imageEngine) {
            return this;
        }

        public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
            this.captureStrategy = captureStrategy;
            return this;
        }

        /** Opens the camera or the system picker; the result comes to onActivityResult. */
        public void forResult(int requestCode) {
            Matisse.maxSelectable = maxSelectable;
            Matisse.originalEnable = originalEnable;
            Matisse.filters = filters;
            if (capture && captureStrategy != null) {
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
                for (MimeType type : mimeTypes) {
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
