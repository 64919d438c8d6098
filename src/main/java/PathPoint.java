/** Thath path consists of one or more  PathPoints that have a pointer to the next PathPoint */
public class PathPoint {
	/** location on world canvas */
	public double worldX, worldY;

	/** transformed location on screen canvas */
	public int screenX, screenY;

	/** the next PathPoint in the chain */
	public PathPoint next;

}
