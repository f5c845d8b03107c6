/**
 * Holds the end-of-level reaction for one level. isGameOver is true only while the shared static
 * countdown is at or below zero and no command has been handled yet. handleCommand picks a weapon
 * for the command, records the unit as target, flags it and the existing cells beside it in the
 * row above for transition, and moves state to 502 so isGameOver stays false from then on.
 */
public final class Game {
	// 501 until a command is handled, 502 after.
	private int state = 501;
	private Unit target;
	private static Sprite[] digits = new Sprite[5];
	public static int countdown = 5000;
	static {
		digits[0] = new Sprite(SpriteCache.createSprite(-1));
		digits[1] = new Sprite(SpriteCache.createSprite(-1));
		digits[2] = new Sprite(SpriteCache.createSprite(-1));
		digits[3] = new Sprite(SpriteCache.createSprite(-1));
		digits[4] = new Sprite(SpriteCache.createSprite(-1));
	}

	public final boolean isGameOver() {
		return countdown <= 0 && state == 501;
	}

	/**
	 * Cases 5, 6, 22, 23 and unlisted commands pass the command number itself to
	 * Weapons.setWeapon; the table cases draw one entry with Rng.nextInt over the table length,
	 * e.g. an index of 0..5 for six entries.
	 */
	public final void handleCommand(int command, Unit unit) {
		switch (command) {
		case 1:
			int[] p1Weapon = { -2, -2, -2, -2, -2, -2 };
			Weapons.setWeapon(p1Weapon[Rng.nextInt(p1Weapon.length)]);
			break;
		case 2:
			Weapons.setWeapon(-2);
			break;
		case 3:
			int[] p2Weapon = { -2, -2, -2, -2, -2, -2, -2 };
			Weapons.setWeapon(p2Weapon[Rng.nextInt(p2Weapon.length)]);
			break;
		case 5:
			Weapons.setWeapon(command);
			break;
		case 6:
			Weapons.setWeapon(command);
			break;
		case 8:
			int[] defaultWeapon = { -2, -2, -2, -2, -2, -2 };
			Weapons.setWeapon(defaultWeapon[Rng.nextInt(defaultWeapon.length)]);
			break;
		case 9:
			int[] gameOverWeapon = { -2, -2, -2, -2, -2 };
			Weapons.setWeapon(gameOverWeapon[Rng.nextInt(gameOverWeapon.length)]);
			break;
		case 10:
			int[] emptyWeapon = { -2, -2 };
			Weapons.setWeapon(emptyWeapon[Rng.nextInt(emptyWeapon.length)]);
			break;
		case 21:
			Weapons.setWeapon(-2);
			break;
		case 22:
			Weapons.setWeapon(command);
			break;
		case 23:
			Weapons.setWeapon(command);
			break;
		case 24:
			Weapons.setWeapon(-2);
			break;
		default:
			Weapons.setWeapon(command);
		}
		target = unit;
		unit.transition = true;
		state = 502;
		int n = target.gridY;
		int n2 = target.gridX;
		// mark the neighbouring cells in the row above the target
		for (int i = n2 - 1; i <= n2 + 1; i++) {
			// Columns outside 0..length-1 are skipped, so a target in column 0 marks only columns
			// 0 and 1; null cells are skipped as well.
			if (i >= 0 && i < SpriteManager.markedCells[n - 1].length && SpriteManager.markedCells[n - 1][i] != null) {
				SpriteManager.markedCells[n - 1][i].transition = true;
			}
		}
	}
}
