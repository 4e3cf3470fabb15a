/*
 * Stand-in for the device's screen buffers behind android.media.ImageReader, which Robolectric
 * hands out no pixels from. A Robolectric shadow, listed in robolectric.properties: each reader's
 * Surface draws into an ARGB_8888 bitmap with padded rows, and acquireLatestImage hands out the
 * newest one once. mirror() does what the system does for an AUTO_MIRROR virtual display.
 */
package com.welvivo.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(ImageReader.class)
public class ShadowScreenImageReader {
  private static final Set<ShadowScreenImageReader> OPEN = ConcurrentHashMap.newKeySet();

  @RealObject private ImageReader reader;
  private ImageReader.OnImageAvailableListener listener;
  private Handler handler;
  private Surface surface;
  private Bitmap newest;

  /**
   * Draws the view, scaled to each open reader's size, into that reader's surface, then waits until
   * the reader's handler has taken the frame.
   */
  public static void mirror(View view) {
    for (ShadowScreenImageReader open : OPEN) {
      Canvas canvas = open.surface.lockCanvas(null);
      canvas.scale(open.reader.getWidth() / (float) view.getWidth(),
          open.reader.getHeight() / (float) view.getHeight());
      view.draw(canvas);
      open.surface.unlockCanvasAndPost(canvas);
      shadowOf(open.handler.getLooper()).idle();
    }
  }

  @Resetter
  public static void reset() {
    OPEN.clear();
  }

  @Implementation
  protected void setOnImageAvailableListener(
      ImageReader.OnImageAvailableListener listener, Handler handler) {
    this.listener = listener;
    this.handler = handler;
  }

  @Implementation
  protected synchronized Surface getSurface() {
    if (surface == null) {
      surface = new ScreenSurface();
      OPEN.add(this);
    }
    return surface;
  }

  @Implementation
  protected synchronized Image acquireLatestImage() {
    Bitmap frame = newest;
    newest = null;
    return frame == null ? null : new ScreenImage(frame, reader.getWidth(), reader.getHeight());
  }

  @Implementation
  protected void close() {
    OPEN.remove(this);
  }

  private final class ScreenSurface extends Surface {
    private Bitmap locked;

    @Override public Canvas lockCanvas(Rect dirty) {
      int width = reader.getWidth();
      // Device buffers pad each row to a multiple of 32 pixels; drawing stops at the real width.
      locked = Bitmap.createBitmap((width + 31) / 32 * 32, reader.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(locked);
      canvas.clipRect(0, 0, width, reader.getHeight());
      return canvas;
    }

    @Override public void unlockCanvasAndPost(Canvas canvas) {
      synchronized (ShadowScreenImageReader.this) {
        newest = locked;
      }
      handler.post(() -> listener.onImageAvailable(reader));
    }
  }

  private static final class ScreenImage extends Image {
    private final int width;
    private final int height;
    private final long timestamp = System.nanoTime();
    private final Plane plane;

    ScreenImage(Bitmap frame, int width, int height) {
      this.width = width;
      this.height = height;
      ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
      frame.copyPixelsToBuffer(pixels);
      pixels.rewind();
      int rowStride = frame.getRowBytes();
      plane = new Plane() {
        @Override public int getRowStride() {
          return rowStride;
        }

        @Override public int getPixelStride() {
          return 4;
        }

        @Override public ByteBuffer getBuffer() {
          return pixels;
        }
      };
    }

    @Override public int getFormat() {
      return PixelFormat.RGBA_8888;
    }

    @Override public int getWidth() {
      return width;
    }

    @Override public int getHeight() {
      return height;
    }

    @Override public long getTimestamp() {
      return timestamp;
    }

    @Override public int getTransform() {
      return 0;
    }

    @Override public int getScalingMode() {
      return 0;
    }

    @Override public Plane[] getPlanes() {
      return new Plane[] {plane};
    }

    @Override public void close() {}
  }
}
