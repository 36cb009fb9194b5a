/*
 * Asks the platform media scanner to index one file: the constructor connects, the connected
 * callback requests a scan of the file's absolute path, and completion disconnects.
 */
package com.bravinia.photo;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

  private MediaScannerConnection connection;
  private File file;

  public MediaScanner(Context context, File image) {
    this.file = image;
    this.connection = new MediaScannerConnection(context, this);
    this.connection.connect();
  }

  @Override
  public void onMediaScannerConnected() {
    // A null MIME type lets the scanner infer it.
    this.connection.scanFile(this.file.getAbsolutePath(), null);
  }

  @Override
  public void onScanCompleted(String path, Uri uri) {
    this.connection.disconnect();
  }
}
