import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.net.URL;
import org.junit.Test;

/** A click in the window ends the demo at once; consumers get frames only while registered. */
public class ClickEndTest {
  @Test
  public void registeredConsumersGetFramesAndAClickEndsTheDemo() throws Exception {
    AppletHost host = new AppletHost();
    moneter demo = host.applet;
    AppletHost.Frames kept = new AppletHost.Frames(), removed = new AppletHost.Frames();
    demo.startProduction(kept);
    demo.addConsumer(kept);
    demo.addConsumer(removed);
    demo.removeConsumer(removed);
    assertTrue(demo.isConsumer(kept));
    assertFalse(demo.isConsumer(removed));
    assertEquals("a consumer is told the size once", 1, kept.dimensionCalls);
    assertEquals(320, kept.width);
    assertSame(demo.colorModel, kept.model);
    try {
      demo.start();
      for (int i = 0; i < 200 && kept.frames < 5; i++) Thread.sleep(50);
      assertTrue(kept.frames >= 5);
      assertEquals(0, removed.frames);

      Point p = demo.getLocationOnScreen();
      Robot robot = new Robot();
      robot.mouseMove(p.x + 160, p.y + 160);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      assertEquals(new URL(host.base, "blank.html"), host.awaitShown(5000));
      int frames = kept.frames;
      Thread.sleep(300);
      assertEquals("no frame after the end", frames, kept.frames);
      assertTrue(host.clipLog.contains("stop music.au " + host.clipLog.get(host.clipLog.size() - 2).split(" ")[2]));
      assertTrue(host.clipLog.get(host.clipLog.size() - 1).startsWith("stop blip.au "));
      assertEquals(Color.BLACK, host.screenColor(160, 160));
    } finally {
      host.frame.dispose();
    }
  }
}
