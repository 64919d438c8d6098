/** This holds the information for playing a simple sound at a given time.
 * then you can do a 'tracker' script for the animation and put stuff like:
 * (p 0 intro.au) 
 * (p 2000 intro.au) Etc
 * (l 4000 music.au) 
 * (s 4000 music.au) 
 * (s 8000 welcome.au)
 * Etc...
 */
public class SoundEvent {
	/** name of the sound clip, prefixed with the sound folder */
	public String name;
	/** the time in 1/1000.th seconds that has passed before event gets triggered */
	public int time;
	/** 0=play,1=loop,2=stop */
	public int type = 0;
	/** true when event has been triggered */
	public boolean triggered=false;
 	/** pause flag, reset when the event is added */
	public boolean paused=false;
	 
	/** One link to keep the list together */
	public SoundEvent next;
}
