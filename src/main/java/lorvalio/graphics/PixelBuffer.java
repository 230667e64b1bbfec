/*
 * Holds one or two int pixel arrays and serves them as an AWT Image through the ImageProducer
 * interface. Drawing code writes to pixels, the back array. swapBuffers exchanges the front and
 * back indices. flush pushes the front array to every registered consumer, so drawImage and
 * drawScaledImage show the last swapped frame. With one array, front and back are the same, so
 * writes appear at the next flush. Consumers registered through startProduction or addConsumer get
 * the current frame at once.
 */
package lorvalio.graphics;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.util.Vector;

public final class PixelBuffer implements ImageProducer {
  private Image image;

  /**
   * Registered image consumers; the methods that read or change it are synchronized.
   */
  private final Vector consumers;

  /**
   * A DirectColorModel with a zero alpha mask, handed to consumers with every frame.
   */
  private final ColorModel colorModel;

  public int offset;

  public int width;

  public int height;

  public int stride;

  /**
   * buffers[1] exists only in double-buffered mode.
   */
  private int[][] buffers;

  public int[] pixels;

  /**
   * frontIndex is read by sendPixels; backIndex is read by fill and swapBuffers.
   */
  private int frontIndex;

  private int backIndex;

  public final Rectangle bounds;

  public final void drawImage(Graphics graphics, int x, int y, ImageObserver imageobserver) {
    // Flush first so the Image's consumers hold the current front array.
    flush();
    graphics.drawImage(image, x, y, imageobserver);
  }

  public PixelBuffer(int width, int height) {
    consumers = new Vector();
    colorModel
        = new DirectColorModel(32, 16711680, 65280, 255, 0);
    buffers = new int[2][];
    bounds = new Rectangle(0, 0, 0, 0);
    buffers[0] = new int[width * height];
    this.width = width;
    this.height = height;
    offset = 0;
    stride = width;
    image = Toolkit.getDefaultToolkit().createImage(this);
    bounds.width = width;
    bounds.height = height;
    ColorModel.getRGBdefault();
    frontIndex = 0;
    backIndex = 0;
    // Both indices are 0 here, so the swap keeps them and only points pixels at buffers[0].
    swapBuffers();
  }

  public PixelBuffer(int width, int height, boolean isDoubleBuffered) {
    consumers = new Vector();
    colorModel
        = new DirectColorModel(32, 16711680, 65280, 255, 0);
    buffers = new int[2][];
    bounds = new Rectangle(0, 0, 0, 0);
    if (isDoubleBuffered) {
      buffers[0] = new int[width * height];
      buffers[1] = new int[width * height];
      frontIndex = 1;
      backIndex = 0;
    } else {
      buffers[0] = new int[width * height];
      frontIndex = 0;
      backIndex = 0;
    }
    this.width = width;
    this.height = height;
    offset = 0;
    stride = width;
    image = Toolkit.getDefaultToolkit().createImage(this);
    bounds.width = width;
    bounds.height = height;
    ColorModel.getRGBdefault();
    // Double buffered: front 1 and back 0 become front 0 and back 1, so pixels is buffers[1] while
    // consumers get buffers[0].
    swapBuffers();
  }

  public PixelBuffer(int width, int height, int insetX, int insetY, int pixelOffset) {
    // offset is the start index handed to consumers, which get an image of the bounds' size; the
    // bounds shrink by the insets, e.g. width 100 with insetX 4 gives bounds.width 96.
    this(width, height);
    offset = pixelOffset;
    bounds.width = width - insetX;
    bounds.height = height - insetY;
  }

  public final void drawScaledImage(Graphics graphics, int x, int y,
      int drawWidth, int drawHeight,
      ImageObserver imageobserver) {
    flush();
    graphics.drawImage(image, x, y, drawWidth, drawHeight, imageobserver);
  }

  public void swapBuffers() {
    // exchange the indices without a temporary
    backIndex ^= frontIndex;
    frontIndex ^= backIndex;
    backIndex ^= frontIndex;
    // Callers must re-read pixels after each swap, because a reference they already hold still
    // points at the old array.
    pixels = buffers[backIndex];
  }

  public final void requestTopDownLeftRightResend
      (ImageConsumer imageconsumer) {
  }

  /**
   * Sends the front array as one complete frame, reading bounds.width by bounds.height pixels from
   * offset, with rows stride apart.
   */
  private final void sendPixels(ImageConsumer consumer) {
    consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
    consumer.setPixels(0, 0, bounds.width, bounds.height, colorModel,
        buffers[frontIndex], offset, stride);
    consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
  }

  public final synchronized boolean isConsumer
      (ImageConsumer consumer) {
    return consumers.contains(consumer);
  }

  public final synchronized void removeConsumer(ImageConsumer consumer) {
    consumers.removeElement(consumer);
  }

  public final void startProduction(ImageConsumer consumer) {
    addConsumer(consumer);
  }

  public final Image getImage() {
    return image;
  }

  public final synchronized void addConsumer(ImageConsumer consumer) {
    if (consumer != null && !isConsumer(consumer)) {
      consumers.addElement(consumer);

      {
        // If sending the first frame fails, that consumer is told IMAGEERROR, but it stays
        // registered.
        try {
          consumer.setDimensions(bounds.width, bounds.height);
          consumer.setColorModel(colorModel);
          sendPixels(consumer);
        } catch (Exception e) {
          consumer.imageComplete(ImageConsumer.IMAGEERROR);
        }
      }
    }
  }

  /**
   * Fills the back array, the one pixels refers to, across width × height entries.
   */
  public final void fill(int color) {
    int count = width * height;
    for (int index = 0; index < count; index++)
      buffers[backIndex][index] = color;
  }

  public final synchronized void flush() {
    for (int i = 0; i < consumers.size(); i++)
      sendPixels((ImageConsumer) consumers.elementAt(i));
  }
}
