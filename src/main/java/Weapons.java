/**
 * Plain stand-in: records the weapon choice of Game.handleCommand. -2 means none.
 */
public final class Weapons {
    /**
     * This holds -2 until setWeapon is first called; any id is stored as given.
     */
    public static int current = -2;

    public static void setWeapon(int id) {
        current = id;
    }
}
