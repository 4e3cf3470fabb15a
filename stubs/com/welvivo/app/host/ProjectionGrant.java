/*
 * Stand-in for the Android system's media projection grant, which Robolectric has no service for.
 * It travels in the consent result as the system's does, MediaProjectionManager builds the real
 * MediaProjection on it, and it keeps the callback that MediaProjection starts it with, so that the
 * system's stop and captured-content resize can be called on it.
 */
package com.welvivo.app.host;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;

public final class ProjectionGrant extends IMediaProjection.Stub {
  /** The system's side of the projection: onStop() and onCapturedContentResize(w, h). */
  public volatile IMediaProjectionCallback callback;
  /** Set when the app stops the projection. */
  public volatile boolean stopped;

  /** The consent screen's RESULT_OK data, carrying this grant. */
  public Intent resultData() {
    Bundle extras = new Bundle();
    extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", this);
    return new Intent().putExtras(extras);
  }

  @Override public void start(IMediaProjectionCallback callback) {
    this.callback = callback;
  }

  @Override public void stop() {
    stopped = true;
  }

  @Override public boolean canProjectAudio() {
    return false;
  }

  @Override public boolean canProjectVideo() {
    return true;
  }

  @Override public boolean canProjectSecureVideo() {
    return false;
  }

  @Override public int applyVirtualDisplayFlags(int flags) {
    return flags;
  }

  @Override public void registerCallback(IMediaProjectionCallback callback) {}

  @Override public void unregisterCallback(IMediaProjectionCallback callback) {}

  @Override public ActivityOptions.LaunchCookie getLaunchCookie() {
    return null;
  }

  @Override public int getTaskId() {
    return -1;
  }

  @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}

  @Override public void setTaskId(int taskId) {}

  @Override public boolean isValid() {
    return true;
  }

  @Override public void notifyVirtualDisplayCreated(int displayId) {}
}
