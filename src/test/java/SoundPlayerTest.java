/*
 * Writes a small script to a temporary folder, loads it with SoundPlayer and swaps each loaded
 * clip for a logging stub. It checks which lines become events, that run plays them on time, that
 * stopAll stops every clip, and that a non-numeric time throws.
 */
import static org.junit.Assert.*;

import java.applet.AudioClip;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class SoundPlayerTest {
  final List<String> log = new ArrayList<String>();

  SoundPlayer load(String script) throws Exception {
    File dir = Files.createTempDirectory("script").toFile();
    Files.write(new File(dir, "music.dat").toPath(), script.getBytes("ISO-8859-1"));
    SoundPlayer player = new SoundPlayer();
    player.loadScript(dir.toURI().toURL(), "music.dat");
    return player;
  }

  @Test
  public void scriptLinesScheduleClipsAndUnknownLinesAreSkipped() throws Exception {
    // After the loads, only the p, l and s lines with a number become events; the comment, the
    // unknown x line and the empty line are skipped, and names gain a sound/ prefix.
    SoundPlayer player = load("load a.au\nload b.au\n# note\nx 5 a.au\n\np 0 a.au\nl 0 b.au\ns 40 b.au\n");
    for (SoundClip c = player.firstClip; c != null; c = c.next) {
      final String name = c.name;
      c.clip = new AudioClip() {
        public void play() { log.add("play " + name); }
        public void loop() { log.add("loop " + name); }
        public void stop() { log.add("stop " + name); }
      };
    }
    int events = 0;
    for (SoundEvent e = player.firstEvent; e != null; e = e.next) events++;
    assertEquals(3, events);
    assertEquals("sound/b.au", player.firstEvent.next.name);
    assertEquals(40, player.firstEvent.next.next.time);

    long start = System.currentTimeMillis();
    // With startTime set to now, run fires the events in order and waits until 40 ms have passed
    // before the stop.
    player.startTime = (int) start;
    player.run();
    assertTrue("the stop waits for its time", System.currentTimeMillis() - start >= 40);
    assertEquals(List.of("play sound/a.au", "loop sound/b.au", "stop sound/b.au"), log);

    player.stopAll();
    assertEquals(List.of("stop sound/a.au", "stop sound/b.au"), log.subList(3, 5));
  }

  @Test(expected = NumberFormatException.class)
  public void aTimeThatIsNoNumberThrows() throws Exception {
    load("p soon a.au\n");
  }
}
