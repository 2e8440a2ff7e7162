/*
 * Keeps the image queues and writer used for ZSL reprocessing. enqueueImageToImageWriter passes an
 * image to the ImageWriter, and dequeueImageFromBuffer takes images from the head of
 * pendingImages. The constructor sets supportsPrivate and isRunning from capability checks 7 and 4
 * on the camera characteristics.
 */
package app.camera.session;

import android.media.Image;
import android.media.ImageWriter;

import androidx.camera.camera2.internal.compat.CameraCharacteristicsCompat;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.SafeCloseImageReaderProxy;
import androidx.camera.core.impl.ImmediateSurface;
import androidx.camera.core.internal.compat.ImageWriterCompat;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public final class ImageWriterQueue implements ZslImageQueue {
   public final LinkedList pendingImages = new LinkedList();
   public final LinkedList availableImages = new LinkedList();
   public boolean supportsZsl = false;
   public boolean supportsPrivate = false;
   public boolean isRunning = false;
   public SafeCloseImageReaderProxy imageReader;
   public ImageWriter imageWriter;
   public ImmediateSurface surface;

   public ImageWriterQueue(CameraCharacteristicsCompat compat) {
      this.supportsPrivate = common.ErrorDisplay.isCapabilitySupported(compat, 7);
      this.isRunning = common.ErrorDisplay.isCapabilitySupported(compat, 4);
   }

   /**
    * Returns false and queues nothing when no writer is set or the proxy has no underlying Image.
    */
   public boolean enqueueImageToImageWriter(ImageProxy proxy) {
      Image image = proxy.getImage();
      ImageWriter writer = this.imageWriter;
      boolean queued;
      if (writer != null && image != null) {
         ImageWriterCompat.queueInputImage(writer, image);
         queued = true;
      } else {
         queued = false;
      }

      return queued;
   }

   /**
    * Removes from the head in FIFO order and returns null instead of throwing when the queue is
    * empty.
    */
   public ImageProxy dequeueImageFromBuffer() {
      ImageProxy proxy;
      try {
         proxy = (ImageProxy)this.pendingImages.remove();
      } catch (NoSuchElementException ignored) {
         proxy = null;
      }

      return proxy;
   }
}
