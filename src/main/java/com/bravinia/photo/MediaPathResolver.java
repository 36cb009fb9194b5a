/*
 * Resolves a picked image URI to a readable file path by trying, in order, the URI's own path for
 * file URIs, the media store's DATA column when that file can be read, and finally a byte copy of
 * the URI's stream into the cache folder. Failures are printed and swallowed, which leaves the
 * returned path null.
 */
package com.bravinia.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked image URI into a file path: file URIs give their path, content URIs the media
 * store's DATA column, or else a copy of their stream in the cache folder under the picture's
 * extension.
 */
public class MediaPathResolver {

  private static final MediaPathResolver instance = new MediaPathResolver();

  public static MediaPathResolver getInstance() {
    return instance;
  }

  public static class PathInfo {
    public String path;
  }

  public PathInfo resolve(Context context, Uri uri) {
    PathInfo info = new PathInfo();
    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
      info.path = uri.getPath();
      return info;
    }
    ContentResolver resolver = context.getContentResolver();
    Cursor cursor = null;
    try {
      cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        String path = cursor.getString(0);
        // A null or unreadable DATA value falls through to the copy, so the caller never gets a
        // path it could not open.
        if (path != null && new File(path).canRead()) {
          info.path = path;
          return info;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    // For a display name photo.jpg at time 1700 the copy is picked_1700.jpg; with no known
    // extension it is just picked_1700.
    File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + extensionOf(resolver, uri));
    InputStream in = null;
    OutputStream out = null;
    try {
      in = resolver.openInputStream(uri);
      out = new FileOutputStream(copy);
      byte[] buffer = new byte[8192];
      int n;
      // read returns -1 at end of stream, which ends the loop; the path is set only after the
      // whole stream was written without an exception.
      while ((n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
      }
      info.path = copy.getAbsolutePath();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      close(in);
      close(out);
    }
    return info;
  }

  /** The picture's extension with its dot, from its display name or else its MIME type; "" if neither tells. */
  private static String extensionOf(ContentResolver resolver, Uri uri) {
    String name = null;
    String type = null;
    Cursor cursor = null;
    try {
      cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        name = cursor.getString(0);
      }
      type = resolver.getType(uri);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    // lastIndexOf above 0 means a dot that is not the first character, so photo.jpg gives .jpg,
    // while .hidden and names without a dot fall to the MIME type.
    if (name != null && name.lastIndexOf('.') > 0) {
      return name.substring(name.lastIndexOf('.'));
    }
    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
    return extension == null ? "" : "." + extension;
  }

  private static void close(Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
