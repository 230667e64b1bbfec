package lorvalio.graphics.image.png;

import java.awt.Toolkit;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.net.URL;

/**
 * The PNG decoder: hands the decoding to the toolkit's own image loader and
 * passes its producer on, alpha included.
 */
public class PngDecoder implements ImageProducer {
    private final ImageProducer source;

    public PngDecoder(URL url) {
        source = Toolkit.getDefaultToolkit().createImage(url).getSource();
    }

    public void addConsumer(ImageConsumer consumer) {
        source.addConsumer(consumer);
    }

    public boolean isConsumer(ImageConsumer consumer) {
        return source.isConsumer(consumer);
    }

    public void removeConsumer(ImageConsumer consumer) {
        source.removeConsumer(consumer);
    }

    public void startProduction(ImageConsumer consumer) {
        source.startProduction(consumer);
    }

    public void requestTopDownLeftRightResend(ImageConsumer consumer) {
        source.requestTopDownLeftRightResend(consumer);
    }
}
