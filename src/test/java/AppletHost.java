import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * The tests' applet host: it hands moneter what the JNLP host does (Width and Height 320, the
 * served folder web/ as document and code base, images through the Toolkit), records what the
 * applet does with each audio clip and which page it shows, and shows the applet in a Frame.
 */
class AppletHost implements AppletStub, AppletContext {
  final URL base;
  final moneter applet = new moneter();
  final Frame frame = new Frame("moneter");
  /** "play blip.au 1503": what was done to which clip, ms after the sequencer started */
  final List<String> clipLog = Collections.synchronizedList(new ArrayList<String>());
  volatile URL shown;

  AppletHost() throws Exception {
    base = new File("web").getAbsoluteFile().toURI().toURL();
    applet.setStub(this);
    applet.setPreferredSize(new Dimension(320, 320));
    frame.add(applet);
    frame.pack();
    frame.setVisible(true);
    applet.init();
  }

  /** Waits until the applet has shown its closing page. */
  URL awaitShown(long ms) throws InterruptedException {
    for (long end = System.currentTimeMillis() + ms; shown == null && System.currentTimeMillis() < end;)
      Thread.sleep(50);
    return shown;
  }

  /** The window's colour at a point of the applet, read from the screen. */
  Color screenColor(int x, int y) throws Exception {
    Point p = applet.getLocationOnScreen();
    return new Robot().getPixelColor(p.x + x, p.y + y);
  }

  int elapsed() {
    return (int) System.currentTimeMillis() - applet.sequencer.startTime;
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return base; }
  public URL getCodeBase() { return base; }
  public String getParameter(String name) { return name.equals("Width") || name.equals("Height") ? "320" : null; }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {}

  public AudioClip getAudioClip(URL url) {
    final String name = new File(url.getPath()).getName();
    return new AudioClip() {
      public void play() { clipLog.add("play " + name + " " + elapsed()); }
      public void loop() { clipLog.add("loop " + name + " " + elapsed()); }
      public void stop() { clipLog.add("stop " + name + " " + elapsed()); }
    };
  }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.<Applet>singletonList(applet)); }
  public void showDocument(URL url) { shown = url; }
  public void showDocument(URL url, String target) { showDocument(url); }
  public void showStatus(String status) {}
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }

  /** An ImageConsumer that counts what it is handed and passes each frame on to onFrame. */
  static class Frames implements ImageConsumer {
    int width, height, dimensionCalls, frames;
    ColorModel model;

    public void setDimensions(int w, int h) { width = w; height = h; dimensionCalls++; }
    public void setColorModel(ColorModel m) { model = m; }
    public void setProperties(java.util.Hashtable<?, ?> props) {}
    public void setHints(int hints) {}
    public void setPixels(int x, int y, int w, int h, ColorModel m, byte[] pixels, int off, int scan) {}
    public void setPixels(int x, int y, int w, int h, ColorModel m, int[] pixels, int off, int scan) {
      frames++;
      onFrame(pixels);
    }
    public void imageComplete(int status) {}
    void onFrame(int[] pixels) {}
  }
}
