/**
 * Signed direction factors per move state (the Assets.state* ids). They stay at -1, 0 and 1,
 * since Unit multiplies them with the speed in int before dividing by 1000.
 */
public final class SpeedTable {
	// hold (down), up, left, right, left alt, right alt
	private static final int[] lateral = { 0, 0, -1, 1, -1, 1 };
	private static final int[] depth = { 1, -1, 0, 0, 0, 0 };

	public static int lateralSpeed(int state) {
		// state indexes the table directly; ids outside 0 to 5 throw
		// ArrayIndexOutOfBoundsException.
		return lateral[state];
	}

	public static int depthSpeed(int state) {
		return depth[state];
	}
}
