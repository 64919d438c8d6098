/*
 * Runs moneter in a visible Frame through AppletHost and checks how a run ends. A Robot click at
 * the applet's centre must show blank.html, stop the frames and both clips, and leave the window
 * black. The host's stop must return quickly and let the run thread die, and a box-scene frame
 * held up by locking boxScene must not end the run. Only consumers still registered may receive
 * frames, and a consumer is sized once.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.net.URL;
import org.junit.Test;

/**
 * A click in the window or the host's stop ends the demo at once, a slow frame does not; consumers
 * get frames only while registered.
 */
public class ClickEndTest {
  @Test
  public void registeredConsumersGetFramesAndAClickEndsTheDemo() throws Exception {
    AppletHost host = new AppletHost();
    moneter demo = host.applet;
    AppletHost.Frames kept = new AppletHost.Frames(), removed = new AppletHost.Frames();
    // kept is both started and added, yet the assertions below require setDimensions to have
    // reached it exactly once.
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
      // Polls every 50 ms for up to 10 s until five frames have arrived.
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
      // Log lines read "verb clip ms". A music.au stop must carry the same ms as the
      // second-to-last entry, and the last entry must stop blip.au.
      assertTrue(host.clipLog.contains("stop music.au " + host.clipLog.get(host.clipLog.size() - 2).split(" ")[2]));
      assertTrue(host.clipLog.get(host.clipLog.size() - 1).startsWith("stop blip.au "));
      assertEquals(Color.BLACK, host.screenColor(160, 160));
    } finally {
      host.frame.dispose();
    }
  }

  /**
   * Returns the consumer after three frames or after 10 s, whichever comes first, so callers get
   * it even if fewer frames arrived.
   */
  static AppletHost.Frames startShowing(AppletHost host) throws Exception {
    AppletHost.Frames frames = new AppletHost.Frames();
    host.applet.addConsumer(frames);
    host.applet.start();
    for (int i = 0; i < 200 && frames.frames < 3; i++) Thread.sleep(50);
    return frames;
  }

  @Test
  public void theHostsStopEndsTheRunAtOnce() throws Exception {
    AppletHost host = new AppletHost();
    try {
      AppletHost.Frames frames = startShowing(host);
      // Taken before stop so that the same run can be joined and checked afterwards.
      Thread run = host.applet.thread;
      long before = System.currentTimeMillis();
      host.applet.stop();
      assertTrue("stop does not wait for the demo's end", System.currentTimeMillis() - before < 2000);
      run.join(2000);
      assertFalse(run.isAlive());
      int shown = frames.frames;
      Thread.sleep(300);
      assertEquals(shown, frames.frames);
    } finally {
      host.frame.dispose();
    }
  }

  /** Moves the run loop on to the next scene by backdating the scene's start. */
  static void nextScene(moneter demo) throws InterruptedException {
    // The compound assignment both stores and returns the backdated value. The wait has no timeout
    // and ends only once another thread writes a different startTime.
    int backdated = demo.startTime -= 15000;
    while (demo.startTime == backdated) Thread.sleep(5);
  }

  @Test
  public void aSlowBoxFramePastTheLastSignTimeDoesNotEndTheRun() throws Exception {
    AppletHost host = new AppletHost();
    moneter demo = host.applet;
    try {
      AppletHost.Frames frames = startShowing(host);
      // Two scene changes from the first scene reach the box scene, which DemoRunTest samples from
      // about 30000 ms.
      nextScene(demo);
      nextScene(demo);
      // a box frame held up 900 ms in animate, from 14700 ms into the scene
      synchronized (demo.boxScene) {
        // While this thread holds the lock, the scene clock is set to 14700 ms; after the 900 ms
        // sleep it reads about 15600 ms.
        demo.startTime = (int) System.currentTimeMillis() - 14700;
        Thread.sleep(900);
      }
      int held = frames.frames;
      Thread.sleep(500);
      assertTrue(frames.frames > held);
      assertTrue(demo.thread.isAlive());
    } finally {
      demo.stop();
      host.frame.dispose();
    }
  }
}
