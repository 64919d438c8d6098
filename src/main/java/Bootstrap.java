/**
 * An empty class whose constructor only runs the Object constructor.
 */
public class Bootstrap{
  public Bootstrap(){
    super();
  }
}
