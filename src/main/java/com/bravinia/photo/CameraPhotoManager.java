package com.bravinia.photo;

import android.app.Activity;

/**
 * Camera and photo helper bound to one activity.
 */
public class CameraPhotoManager {

  private final Activity activity;

  /**
   * Holds the activity strongly, so it must not outlive it.
   */
  public CameraPhotoManager(Activity activity) {
    this.activity = activity;
  }
}
