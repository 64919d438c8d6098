import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;

/** The SoundPlayer thread is a class for playing .au audiofiles in Java in
 * a simple way.
 * 
 * 
 * To use the player create it and load the sound events it should be scheduled
 * by creating a Sound script file.
 * Then you can load this tracker using 
 * loadScript(url,URL_to_scriptfile);
 * Then use start() to set the soundplayer into motion and stopAll() to stop it
 * and all clips playing.
 */
public class SoundPlayer extends Thread {

	/**The starttime of the soundclip in 1/1000th of a sec. */
	public int startTime = 0;
	/**When set, no clips are started; the event loop only checks it once
	 * when run() begins. */
	public volatile boolean stopped = false;
	/**This string holds the subfolder where sound files can be found relative
	 * to the .html file (defaults to: "sound/")*/
	public String soundDir = "sound/";

	/**The event pointer is one event.*/
	public SoundEvent currentEvent = null;
	/**
	 * These are the list heads. currentEvent and currentClip act as tails while loading and as
	 * iterators in run().
	 */
	public SoundEvent firstEvent = null;
	/**Linked list of preregistered sound clips.*/
	public SoundClip currentClip = null;
	public SoundClip firstClip = null;

	/** Adds a sound event to the events list (see SoundEvent.java for details).
	 * 
	 * name is the name of the clip (pregeristered)
	 */
	private final void addEvent(int typ, String tempName, int tempTime) {

		if (currentEvent == null) {
			currentEvent = new SoundEvent();
			currentEvent.next = null;
			firstEvent = currentEvent;
		} else {

			SoundEvent t = new SoundEvent();

			currentEvent.next = t;
			currentEvent = t;

			currentEvent.next = null;
		}
		// Event and clip names both get the soundDir prefix and are matched with equals, so
		// soundDir must not change between loading clips and loading events.
		currentEvent.name = soundDir + tempName;
		currentEvent.time = tempTime;
		currentEvent.type = typ;
		currentEvent.triggered = false;
		currentEvent.paused = false;

	}

	/** Preregister a sound clip for playing late on. */
	private final void addClip(URL newDoc, String tempName) {

		if (currentClip == null) {
			currentClip = new SoundClip();
			currentClip.next = null;
			firstClip = currentClip;
		} else {

			SoundClip t = new SoundClip();

			currentClip.next = t;
			currentClip = t;

			currentClip.next = null;
		}
		// The clip field is not set here; run() calls it for any matching event, so the applet
		// (moneter.initMusic) sets it for every clip before start().
		currentClip.name = soundDir + tempName;
	}

	/** The contructor */
	public SoundPlayer() {
	}

	public final void run() {

		boolean flag = true;
		int now;
		if (stopped)
			flag = false;
		// Loops until every event has been triggered. With no events it exits after one pass.
		while (flag) {
			try {
				sleep(10);
			} catch (InterruptedException irrp) {
			}
			// The cast applies to the clock before the subtraction, so startTime must be taken as
			// (int) System.currentTimeMillis() for event times to count from it.
			now = (int) System.currentTimeMillis() - startTime;
			flag = false;
			currentEvent = firstEvent;
			while (currentEvent != null) {
				if (currentEvent.triggered == false)
					flag = true;
				// Each due event fires once. Once stopped is set, play and loop events are still
				// marked triggered without sounding, so the loop still ends. Stop events still
				// call stop().
				if (currentEvent.time <= now
					&& currentEvent.triggered == false) {
					currentEvent.triggered = true;
					if (currentEvent.type == 0) {
						currentClip = firstClip;
						while (currentClip != null) {
							if (currentClip.name.equals(currentEvent.name)
								&& stopped == false) {
								currentClip.clip.play();

							}
							currentClip = currentClip.next;
						}
					}
					if (currentEvent.type == 1) {
						currentClip = firstClip;
						while (currentClip != null) {
							if (currentClip.name.equals(currentEvent.name)
								&& stopped == false) {
								currentClip.clip.loop();

							}
							currentClip = currentClip.next;
						}
					}
					if (currentEvent.type == 2) {
						currentClip = firstClip;
						while (currentClip != null) {
							if (currentClip.name.equals(currentEvent.name)) {
								currentClip.clip.stop();

							}
							currentClip = currentClip.next;
						}
					}
				}
				currentEvent = currentEvent.next;
			}
		}
	}
	
	public final void stopAll() {
		stopped = true;
		SoundClip clip = firstClip;
		while (clip != null) {
			if (clip.clip!=null)clip.clip.stop();
			clip = clip.next;
		}
	}



	public final void loadScript(URL docBase, String scriptFileName) {
		StringTokenizer t;
		DataInputStream fileInput = null;
		String string = null;
		String token = null;
		Integer temp =null;
		URL fileURL=null;
		try {
			fileURL = new URL(docBase,scriptFileName);
			fileInput = new DataInputStream((InputStream) fileURL.getContent());
			string = fileInput.readLine();
		} catch (IOException e) {
			string = null;
			System.out.println(scriptFileName+" not found!");
		}
		// Line format is "load name", or "p", "l" or "s" followed by a time in ms and a name.
		// Other first tokens and blank lines are skipped. A missing token or a non-numeric time
		// throws.
		while (string != null) {
			t = new StringTokenizer(string);
			if (t.hasMoreTokens()) {
				token = t.nextToken();
				// for preloading .au files
				if (token.equals("load"))
					addClip(docBase, t.nextToken());
				// these are for scheduling play,loop or stop events.
				if (token.equals("p")) {
					temp = Integer.valueOf(t.nextToken());
					addEvent(0, t.nextToken(), temp);
				}
				if (token.equals("l")) {
					temp = Integer.valueOf(t.nextToken());
					addEvent(1, t.nextToken(), temp);
				}
				if (token.equals("s")) {
					temp = Integer.valueOf(t.nextToken());
					addEvent(2, t.nextToken(), temp);
				}
			}

			try {
				string = fileInput.readLine();
				if (string == null) fileInput.close();
			} catch (IOException e) {
				System.out.println(scriptFileName+" not found!");
				return;
			}
		}
	}
}
