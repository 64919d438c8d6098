import java.applet.AudioClip;

/**
 * A node in a singly linked list of named audio clips.
 */
public class SoundClip {
    /** Name of the sound. */
    public String name;
    /** The sound data. */
    public AudioClip clip;
    /** Link to the next sound. */
    public SoundClip next;
}
