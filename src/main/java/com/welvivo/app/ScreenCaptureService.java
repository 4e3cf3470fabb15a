/*
 * Runs a foreground service that turns a user-approved MediaProjection of the default display into
 * a stream of Base64 JPEG frames handed to MainActivity. onStartCommand checks the start intent
 * and shows the ongoing notification, then startCapture mirrors the display into an ImageReader
 * whose callbacks run on a dedicated handler thread. Each frame goes through onImageAvailable,
 * which paces frames to the requested fps, encodes them with a FrameEncoder tied to the current
 * size, and shrinks the capture when encoding cannot keep up. Size changes rebuild the reader
 * through resizeCapture, and stopCapture tears everything down. The running flag and the service's
 * lock keep frame, resize and stop work from overlapping.
 */
package com.welvivo.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.ByteArrayOutputStream;

/**
 * Foreground service required by Android while MediaProjection is capturing.
 */
public final class ScreenCaptureService extends Service {
  static final String ACTION_START = "com.welvivo.app.action.START";
  static final String ACTION_STOP = "com.welvivo.app.action.STOP";
  static final String EXTRA_RESULT_CODE = "resultCode";
  static final String EXTRA_RESULT_DATA = "resultData";
  static final String EXTRA_WIDTH = "width";
  static final String EXTRA_HEIGHT = "height";
  static final String EXTRA_FPS = "fps";

  /**
   * Upper bound for the fps extra; onStartCommand clamps the requested rate into 1..MAX_FPS.
   */
  static final int MAX_FPS = 30;

  private static final String CHANNEL_ID = "screen_capture";
  private static final int NOTIF_ID = 42;
  private static final int JPEG_QUALITY = 65;
  /**
   * Caps the long edge of the capture and is the default width; MIN_LONG_EDGE caps the short edge,
   * is the default height, and is the floor when quality is reduced.
   */
  private static final int MAX_LONG_EDGE = 1280;
  private static final int MIN_LONG_EDGE = 720;
  /**
   * Static and volatile so isRunning can read it without the lock; it is set true only after the
   * first reader is attached.
   */
  private static volatile boolean running;
  private MediaProjectionManager projectionManager;
  private DisplayManager displayManager;
  private MediaProjection projection;
  private ImageReader imageReader;
  private VirtualDisplay virtualDisplay;
  private HandlerThread captureThread;
  private Handler captureHandler;
  private int densityDpi;
  private int sourceWidth;
  private int sourceHeight;
  /**
   * Current size limits used by resizeCapture, not the actual output size, which is held in capW
   * and capH.
   */
  private int longEdge;
  private int shortEdge;
  private int capW;
  private int capH;
  /**
   * Pacing and load state, reset on every startCapture and used only by onImageAvailable.
   */
  private long frameIntervalNanos;
  private long startNanos;
  private long nextFrameNanos;
  private long averageEncodeNanos;
  private long overloadSinceNanos;

  static boolean isRunning() {
    return running;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    projectionManager = (MediaProjectionManager)
        getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    if (ACTION_STOP.equals(action)) {
      stopCapture();
      return START_NOT_STICKY;
    }
    // A second start while already capturing is ignored, so one projection is active at a time.
    if (running || !ACTION_START.equals(action)) return START_NOT_STICKY;

    int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
    Intent resultData = intent.getParcelableExtra(EXTRA_RESULT_DATA);
    // The foreground notification is shown even when the projection request
    // was rejected, so the service can then stop cleanly.
    startForegroundNotification();
    if (resultCode != Activity.RESULT_OK || resultData == null) {
      stopCapture();
      return START_NOT_STICKY;
    }

    // Missing extras default to 1280x720 at 30 fps; an fps of 60 becomes 30 and 0 becomes 1.
    int width = Math.max(1, intent.getIntExtra(EXTRA_WIDTH, MAX_LONG_EDGE));
    int height = Math.max(1, intent.getIntExtra(EXTRA_HEIGHT, MIN_LONG_EDGE));
    int fps = Math.min(MAX_FPS, Math.max(1, intent.getIntExtra(EXTRA_FPS, MAX_FPS)));
    try {
      startCapture(resultCode, resultData, width, height, fps);
    } catch (RuntimeException ignore) {
      stopCapture();
    }
    // Do not resume a prompted projection if the process is later recreated.
    return START_NOT_STICKY;
  }

  private void startForegroundNotification() {
    NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        "Transmissão de tela",
        NotificationManager.IMPORTANCE_LOW);
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(channel);

    // Tapping the action sends ACTION_STOP back to onStartCommand, which stops the capture.
    PendingIntent stopPendingIntent = PendingIntent.getService(
        this,
        0,
        new Intent(this, ScreenCaptureService.class).setAction(ACTION_STOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification notification = new Notification.Builder(this, CHANNEL_ID)
        .setContentTitle("Transmitindo a tela na Orvane")
        .setSmallIcon(R.drawable.ic_stat_welvivo)
        .addAction(0, "Parar", stopPendingIntent)
        .setOngoing(true)
        .build();
    // From API 29 the media projection service type must be passed with the notification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
          NOTIF_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    } else {
      startForeground(NOTIF_ID, notification);
    }
  }

  private void startCapture(int resultCode, Intent resultData,
      int requestedWidth, int requestedHeight, int fps) {
    projection = projectionManager.getMediaProjection(resultCode, resultData);
    // Throwing here reaches the catch in onStartCommand, which stops the service.
    if (projection == null) throw new IllegalStateException("sem projeção");

    Handler main = new Handler(Looper.getMainLooper());
    // Projection callbacks run on the main looper; a content resize is only applied while
    // capturing.
    projection.registerCallback(new MediaProjection.Callback() {
      @Override public void onStop() {
        stopCapture();
      }

      @Override public void onCapturedContentResize(int width, int height) {
        if (running) resizeWhileRunning(width, height);
      }
    }, main);

    DisplayMetrics metrics = displayMetrics();
    densityDpi = metrics.densityDpi;
    // For a request of 1920x1080, longEdge becomes 1280 and shortEdge 720; at 30 fps the frame
    // interval is 33,333,333 ns.
    longEdge = Math.min(Math.max(requestedWidth, requestedHeight), MAX_LONG_EDGE);
    shortEdge = Math.min(Math.min(requestedWidth, requestedHeight), MIN_LONG_EDGE);
    frameIntervalNanos = 1_000_000_000L / fps;
    startNanos = System.nanoTime();
    nextFrameNanos = 0L;
    averageEncodeNanos = 0L;
    overloadSinceNanos = 0L;
    captureThread = new HandlerThread("ConcordScreenCapture");
    captureThread.start();
    captureHandler = new Handler(captureThread.getLooper());
    // Holding the lock makes the first reader and running=true appear together to
    // onImageAvailable, which takes the same lock.
    synchronized (this) {
      resizeCapture(metrics.widthPixels, metrics.heightPixels);
      running = true;
    }
    // Below API 34 size changes are followed through display callbacks.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      displayManager.registerDisplayListener(displayListener, main);
    }
  }

  private DisplayMetrics displayMetrics() {
    DisplayMetrics metrics = new DisplayMetrics();
    // Metrics of the default display, which is the one being captured.
    Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    display.getRealMetrics(metrics);
    return metrics;
  }

  private synchronized void resizeCapture(int sourceWidth, int sourceHeight) {
    // A zero or negative size is ignored and the current reader stays in place.
    if (sourceWidth <= 0 || sourceHeight <= 0) return;
    this.sourceWidth = sourceWidth;
    this.sourceHeight = sourceHeight;
    // The scale never exceeds 1, so the capture is never upscaled. A 2400x1080 source with limits
    // 1280/720 gives min(0.533, 0.667) = 0.533, so the output is 1280x576.
    float scale = Math.min(
        1f,
        Math.min(
            longEdge / (float) Math.max(sourceWidth, sourceHeight),
            shortEdge / (float) Math.min(sourceWidth, sourceHeight)));
    // Odd results are rounded up, so 575 becomes 576 and a dimension can exceed its limit by one
    // pixel.
    int w = even(Math.max(1, Math.round(sourceWidth * scale)));
    int h = even(Math.max(1, Math.round(sourceHeight * scale)));
    // An unchanged size keeps the current reader and encoder.
    if (imageReader != null && capW == w && capH == h) return;
    ImageReader nextReader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
    // Each encoder is bound to one reader through the lambda, so its dimensions always match the
    // images that reader delivers.
    final FrameEncoder encoder = new FrameEncoder(w, h);
    try {
      nextReader.setOnImageAvailableListener(reader -> onImageAvailable(reader, encoder), captureHandler);
      if (virtualDisplay == null) {
        virtualDisplay = projection.createVirtualDisplay(
            "ConcordScreenShare",
            w,
            h,
            densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            nextReader.getSurface(),
            null,
            captureHandler);
      } else {
        // Detach the old surface before resizing, then attach the new reader.
        virtualDisplay.setSurface(null);
        virtualDisplay.resize(w, h, densityDpi);
        virtualDisplay.setSurface(nextReader.getSurface());
      }
    } catch (RuntimeException e) {
      // On failure only the new reader is closed; the old reader and size fields stay current, and
      // the caller gets the exception.
      nextReader.close();
      throw e;
    }
    // The old reader is closed only after the virtual display has been moved to the new surface.
    if (imageReader != null) imageReader.close();
    imageReader = nextReader;
    capW = w;
    capH = h;
  }

  private static int even(int value) {
    return value % 2 == 0 ? value : value + 1;
  }

  private synchronized void onImageAvailable(ImageReader reader, FrameEncoder encoder) {
    // Frames from a reader that has been replaced, or that arrive after stopping, are dropped.
    if (!running || reader != imageReader) return;
    Image image;
    try {
      // acquireLatestImage skips older queued images, so with two buffers a slow consumer sees
      // only the newest frame.
      image = reader.acquireLatestImage();
    } catch (RuntimeException ignore) {
      return;
    }
    if (image == null) return;

    long readyAt = System.nanoTime();
    // Drop frames that arrive too early for the frame rate or while the
    // receiver cannot take another one.
    if (readyAt + 3_000_000L < nextFrameNanos || !MainActivity.canPostScreenFrame()) {
      image.close();
      return;
    }
    // The next deadline advances by one interval from the later of the old deadline and half an
    // interval before now. At 30 fps, frames at T, T+20 ms and T+40 ms give deadlines T+16.7, T+50
    // and then a drop, so after a gap the schedule catches up by at most half an interval.
    nextFrameNanos = Math.max(nextFrameNanos, readyAt - frameIntervalNanos / 2L) + frameIntervalNanos;

    boolean shouldReduceQuality = false;
    try {
      Image.Plane plane = image.getPlanes()[0];
      String jpegBase64 = encoder.encode(plane);
      // The timestamp is in microseconds since startCapture.
      long timestampUs = (readyAt - startNanos) / 1000L;
      MainActivity.postScreenFrame(jpegBase64, encoder.width, encoder.height, timestampUs);

      long encodeAndPostNanos = System.nanoTime() - readyAt;
      // Moving average with weight 1/8, for example 20 ms and a 36 ms sample give 22 ms.
      averageEncodeNanos += (encodeAndPostNanos - averageEncodeNanos) / 8L;
      // The load counts as too high above three quarters of the interval, 25 ms at 30 fps.
      if (averageEncodeNanos > frameIntervalNanos * 3L / 4L) {
        if (overloadSinceNanos == 0L) overloadSinceNanos = readyAt;
        // Quality drops only after one continuous second of overload, and only while longEdge is
        // above 720.
        shouldReduceQuality = readyAt - overloadSinceNanos >= 1_000_000_000L && longEdge > MIN_LONG_EDGE;
      } else {
        overloadSinceNanos = 0L;
      }
    } catch (RuntimeException ignore) {
    } finally {
      image.close();
    }
    if (shouldReduceQuality) {
      // Each step keeps four fifths of the long edge: 1280, 1024, 819, then 720 as the floor.
      longEdge = Math.max(MIN_LONG_EDGE, longEdge * 4 / 5);
      averageEncodeNanos = 0L;
      overloadSinceNanos = 0L;
      // resizeCapture takes the same lock, which this thread already holds.
      resizeWhileRunning(sourceWidth, sourceHeight);
    }
  }

  /**
   * If a resize fails, the capture is stopped on the main thread instead of continuing with an
   * unusable reader.
   */
  private void resizeWhileRunning(int width, int height) {
    try {
      resizeCapture(width, height);
    } catch (RuntimeException ignore) {
      // Callbacks may arrive off the main thread; stop on the main thread.
      new Handler(Looper.getMainLooper()).post(this::stopCapture);
    }
  }

  private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
    @Override public void onDisplayAdded(int displayId) {}

    @Override public void onDisplayRemoved(int displayId) {}

    @Override public void onDisplayChanged(int displayId) {
      // Only the default display is captured.
      if (displayId == Display.DEFAULT_DISPLAY && running) {
        DisplayMetrics metrics = displayMetrics();
        resizeWhileRunning(metrics.widthPixels, metrics.heightPixels);
      }
    }
  };

  /**
   * Every resource is checked for null and cleared, so repeated calls from the notification, the
   * projection callback and onDestroy do no harm. wasRunning ensures postScreenStopped is called
   * once per capture.
   */
  private synchronized void stopCapture() {
    boolean wasRunning = running;
    running = false;
    displayManager.unregisterDisplayListener(displayListener);
    try {
      if (virtualDisplay != null) virtualDisplay.release();
    } catch (RuntimeException ignore) {
    } finally {
      virtualDisplay = null;
    }
    try {
      if (imageReader != null) imageReader.close();
    } catch (RuntimeException ignore) {
    } finally {
      imageReader = null;
    }
    try {
      if (projection != null) projection.stop();
    } catch (RuntimeException ignore) {
    } finally {
      projection = null;
    }
    if (captureThread != null) {
      // quitSafely lets pending frame messages run; they return early because running is already
      // false.
      captureThread.quitSafely();
      captureThread = null;
    }
    if (wasRunning) MainActivity.postScreenStopped();
    stopForeground(true);
    stopSelf();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    stopCapture();
    super.onDestroy();
  }

  /**
   * Reuses the same bitmaps and output stream across frames of one size to avoid allocating for
   * each frame. It is called only from onImageAvailable under the service lock.
   */
  private static final class FrameEncoder {
    final int width;
    final int height;
    private Bitmap pixels;
    private Bitmap cropped;
    private Canvas cropCanvas;
    private final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();

    FrameEncoder(int width, int height) {
      this.width = width;
      this.height = height;
    }

    String encode(Image.Plane plane) {
      // Row stride in pixels, including padding. A 5184-byte stride with 4-byte pixels gives 1296
      // pixels for a 1280-wide frame.
      int rowPixels = plane.getRowStride() / plane.getPixelStride();
      if (pixels == null || pixels.getWidth() != rowPixels) {
        if (pixels != null) pixels.recycle();
        // The bitmap is as wide as a padded row, so copyPixelsFromBuffer can take the buffer
        // layout directly.
        pixels = Bitmap.createBitmap(rowPixels, height, Bitmap.Config.ARGB_8888);
      }
      pixels.copyPixelsFromBuffer(plane.getBuffer());

      Bitmap source = pixels;
      if (rowPixels != width) {
        // Keep only the rendered part when the row stride includes alignment padding.
        if (cropped == null) {
          cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
          cropCanvas = new Canvas(cropped);
        }
        // Drawing at the origin into a bitmap that is only width pixels wide clips off the padding
        // columns.
        cropCanvas.drawBitmap(pixels, 0, 0, null);
        source = cropped;
      }

      jpeg.reset();
      source.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
      // NO_WRAP produces a single line with no line breaks.
      return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }
  }
}
