/**
 * Keyframed integer track: read loads a byte count and then that many frames, each a time, a mode
 * byte and a value whose encoding depends on type, and valueAt returns the value at a given time.
 * valueAt finds the last frame at or before that time and, by that frame's mode, holds its value
 * (1), blends linearly (0) or eases in (2), out (3) or in-out (4) toward the next frame. For type
 * 0 the values are packed 32-bit colours, eased one 8-bit channel at a time. Past the last frame,
 * the flag chooses between holding the last value and wrapping to frame 0 over totalLength.
 */
public final class Interpolator {
	private int type;
	private int[] values;
	private int[] times;
	private int[] modes;
	private int totalLength;
	private static final int[] EMPTY = new int[0];

	public Interpolator(int type, int totalLength) {
		this.type = type;
		this.totalLength = totalLength;
	}

	/**
	 * flag selects readCompactValue over readValue for types 1 and 2; types 0, 3, 4 and 5 read a
	 * plain int, and any other type stores -1.
	 */
	public final void read(DataReader dataReader, boolean flag) throws java.io.IOException {
		int num = dataReader.readByte();
		// Zero frames share the static EMPTY array instead of allocating three new arrays.
		if (num == 0) {
			values = EMPTY;
			this.times = EMPTY;
			this.modes = EMPTY;
		} else {
			values = new int[num];
			this.times = new int[num];
			this.modes = new int[num];
		}
		for (int i = 0; i < num; i++) {
			int num2 = dataReader.readInt();
			int value = -1;
			this.times[i] = num2;
			this.modes[i] = dataReader.readByte();
			switch (this.type) {
			case 0:
			case 3:
			case 4:
				value = dataReader.readInt();
				break;
			case 1:
			case 2:
				value = flag ? dataReader.readCompactValue() : dataReader.readValue();
				break;
			case 5:
				value = dataReader.readInt();
				break;
			}
			values[i] = value;
		}
	}

	public final int valueAt(int value, boolean flag) {
		if (this.times.length == 0) {
			if (this.type == 0) {
				return -8355712;
			}
			if (this.type == 3 || this.type == 4) {
				return 1024;
			}
			return 0;
		}
		// last key frame whose time is not after the given one
		int num = -1;
		int i = this.times.length;
		while (--i >= 0) {
			if (value >= this.times[i]) {
				num = i;
				break;
			}
		}
		if (this.modes[num] == 1) {
			return this.values[num];
		}
		// num2 is the time elapsed into the segment, and value is reused as the segment length;
		// frames at 100 and 300 with time 150 give num2 = 50 and a length of 200.
		int num2 = value - this.times[num];
		int num3;
		if ((num3 = num + 1) == this.times.length) {
			if (!flag) {
				return this.values[num];
			}
			// When wrapping, the segment runs from the last frame to totalLength and blends toward
			// frame 0; a last frame at 800 with totalLength 1000 gives a length of 200.
			num3 = 0;
			value = this.totalLength - this.times[num];
		} else {
			value = this.times[num3] - this.times[num];
		}
		int num4 = this.values[num];
		int num5 = this.values[num3];
		if (this.modes[num] == 0) {
			if (this.type == 0) {
				return SpriteCache.blendColor(num4, num5, num2, value);
			}
			return SpriteCache.lerp(num4, num5, num2, value);
		} else if (this.modes[num] == 2) {
			if (this.type == 0) {
				// The unsigned shift keeps the top byte in 0..255; the other channels are masked
				// before easing and shifted back into place.
				return easeIn(num4 >>> 24, num5 >>> 24, num2, value) << 24
						| easeIn(num4 >> 16 & 0xFF, num5 >> 16 & 0xFF, num2, value) << 16
						| easeIn(num4 >> 8 & 0xFF, num5 >> 8 & 0xFF, num2, value) << 8
						| easeIn(num4 & 0xFF, num5 & 0xFF, num2, value);
			}
			return easeIn(num4, num5, num2, value);
		} else if (this.modes[num] == 3) {
			if (this.type == 0) {
				return easeOut(num4 >>> 24, num5 >>> 24, num2, value) << 24
						| easeOut(num4 >> 16 & 0xFF, num5 >> 16 & 0xFF, num2, value) << 16
						| easeOut(num4 >> 8 & 0xFF, num5 >> 8 & 0xFF, num2, value) << 8
						| easeOut(num4 & 0xFF, num5 & 0xFF, num2, value);
			}
			return easeOut(num4, num5, num2, value);
		} else if (this.modes[num] == 4) {
			if (this.type == 0) {
				return easeInOut(num4 >>> 24, num5 >>> 24, num2, value) << 24
						| easeInOut(num4 >> 16 & 0xFF, num5 >> 16 & 0xFF, num2, value) << 16
						| easeInOut(num4 >> 8 & 0xFF, num5 >> 8 & 0xFF, num2, value) << 8
						| easeInOut(num4 & 0xFF, num5 & 0xFF, num2, value);
			}
			return easeInOut(num4, num5, num2, value);
		} else {
			return -1;
		}
	}

	public final int size() {
		return this.times.length;
	}

	/**
	 * Quadratic ease-in: a=0, b=100, t=50, d=100 gives 100 * (2500 / 100) / 100 = 25.
	 */
	private static int easeIn(int a, int b, int num, int num2) {
		return (b - a) * (num * num / num2) / num2 + a;
	}

	/**
	 * Quadratic ease-out: with a=0, b=100, t=50, d=100, -100 * 50 / 100 = -50, times (50 - 200)
	 * gives 7500, divided by 100 gives 75.
	 */
	private static int easeOut(int a, int b, int num, int num2) {
		return -(b - a) * num / num2 * (num - (num2 << 1)) / num2 + a;
	}

	/**
	 * Each half covers half the distance, easing in up to the midpoint and out after it; a=0,
	 * b=100, d=100 gives 12 at t=25 and 87 at t=75, after integer division.
	 */
	private static int easeInOut(int a, int b, int num, int num2) {
		int num3;
		if ((num3 = num << 1) < num2) {
			return (b - a >> 1) * (num3 * num3 / num2) / num2 + a;
		}
		int num4 = num3 - num2;
		return -(b - a >> 1) * (num4 * (num4 - (num2 << 1)) / num2 - num2) / num2 + a;
	}
}
