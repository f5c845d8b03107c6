/*
 * Abstract MIDlet base that runs the game through run(), a loop step queued on the display thread
 * with callSerially. Each pass re-queues itself until the app pauses or exits. A pass initializes
 * on first use, applies a pending resume, measures the frame, advances the trial countdown, polls
 * input, calls tick with an averaged frame time and requests a repaint. The platform lifecycle
 * methods only set flags and queue the loop, and run reads those flags. Subclasses supply
 * painting, ticking, input and onStateChange, which receives a numeric code at each lifecycle
 * point.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable
{
	
	private long lastFrameTime;
	
	private int sampleIndex;
	
	/**
	 * Raw durations of the last 8 frames in milliseconds; sampleIndex marks the oldest entry,
	 * which the next frame replaces, and frameTotal holds their sum with each entry capped at 500.
	 */
	private int[] frameTimes;
	
	private int frameTotal;
	
	private boolean started;
	
	private boolean initialized;
	
	protected boolean exitRequested;
	
	private boolean destroyed;
	
	private boolean paused;
	
	private boolean resumePending;
	
	/**
	 * Guarded by the instance lock: set when startApp queues run, and cleared only when a pass
	 * ends paused or exiting, so a resume cannot queue a second concurrent loop.
	 */
	private boolean callPending;

    /**
     * Set by the constructor; requestUrl and the trial countdown reach the running MIDlet through
     * it.
     */
    static GameMidlet instance;

    /**
     * When set, the next running pass skips adding its frame to the trial countdown; run clears it
     * after every running pass.
     */
    static boolean timerPaused;
	
	protected GameMidlet() {
		GameMidlet.instance = this;
		AppUtil.setMidlet(this);
	}
	
	public abstract void paint(final Graphics g);
	
	public abstract void tick(final int dt);
	
	public abstract void onKeyEvent(final int key, final int type);
	
	public abstract void onPointerEvent(final int x, final int y, final int type);
	
	public abstract void onStateChange(final int code);
	
	public void run() {
		try {
			try {
				if (!this.initialized) {
                    this.frameTimes = new int[8];
					this.resetFrameTimer();
					AppUtil.initialize();
					this.onStateChange(2);
					this.initialized = true;
				}
				if (this.resumePending) {
					this.onStateChange(1);
					AppUtil.setPhase(1);
					this.paused = false;
					this.resumePending = false;
					AppUtil.repaint();
				}
				if (!this.paused && !this.exitRequested) {
					final GameMidlet gameMidlet = this;
					final long now;
					final int frameTime = (int)((now = System.currentTimeMillis()) - gameMidlet.lastFrameTime);
					gameMidlet.lastFrameTime = now;
					// running sum over the last 8 frames, each capped at 500 ms
					gameMidlet.frameTotal -= Math.min(gameMidlet.frameTimes[gameMidlet.sampleIndex], 500);
					gameMidlet.frameTotal += Math.min(frameTime, 500);
					gameMidlet.frameTimes[gameMidlet.sampleIndex] = frameTime;
					gameMidlet.sampleIndex = (gameMidlet.sampleIndex + 1 & 0x7);
					// Example: eight 40 ms frames total 320, an average of 40; a 2000 ms stall
					// then adds only 500, giving 780 and an average of 97.
					final int averageTime = gameMidlet.frameTotal >> 3;
					if (!GameMidlet.timerPaused) {
						final TrialController trialController = AppUtil.getController();
						int previous = gameMidlet.sampleIndex - 1;
						if (previous < 0) {
							previous = 7;
						}
						final int lastFrame = gameMidlet.frameTimes[previous];
						final TrialController trialController2 = trialController;
						// The countdown adds the raw duration of the frame just stored, and once
						// it passes delayMs it fires state code 5 a single time, because
						// exitRequested is cleared.
						if (trialController2.exitRequested && trialController2.delayMs != 0) {
							trialController2.pendingAction += lastFrame;
							if (trialController2.pendingAction > trialController2.delayMs) {
								trialController2.state = 1;
								trialController2.exitRequested = false;
								GameMidlet.instance.onStateChange(5);
							}
						}
					}
					GameMidlet.timerPaused = false;
					AppUtil.pollInput();
					this.tick(averageTime);
					AppUtil.setPhase(2);
					AppUtil.repaint();
				}
				Thread.sleep(10L);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		finally {
			// Re-queue only while running; otherwise clear callPending so a later startApp can
			// queue the loop again.
			if (!this.exitRequested && !this.paused) {
				Display.getDisplay(this).callSerially(this);
			}
			else {
				synchronized (this) {
					this.callPending = false;
				}
			}
		}
		// An exit that was not an unconditional destroyApp is completed here, after the loop has
		// stopped re-queuing.
		if (this.exitRequested && !this.destroyed) {
			AppUtil.stopMusic();
			AppUtil.shutdown();
			this.onStateChange(3);
			this.notifyDestroyed();
		}
	}
	
	protected void destroyApp(final boolean unconditional) {
		AppUtil.stopMusic();
		AppUtil.shutdown();
		// An unconditional destroy already reports code 3 below, so destroyed stops run from
		// reporting it again or calling notifyDestroyed.
		this.destroyed = unconditional;
		this.exitRequested = true;
		if (unconditional) {
			this.onStateChange(3);
		}
	}
	
	protected void pauseApp() {
		if (!this.paused) {
			AppUtil.suspend();
			AppUtil.stopMusic();
			this.onStateChange(0);
			AppUtil.setPhase(0);
			this.paused = true;
		}
	}
	
	protected void startApp() {
		if (this.started && this.paused) {
			// Restarting the frame clock keeps the paused span out of the next frame time and out
			// of the average.
			this.lastFrameTime = System.currentTimeMillis();
			this.resumePending = true;
			synchronized (this) {
				if (this.paused && !this.callPending) {
					this.callPending = true;
					Display.getDisplay(this).callSerially(this);
				}
				return;
			}
		}
		if (!this.started) {
			AppUtil.start(true);
			synchronized (this) {
				if (!this.callPending) {
					this.callPending = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
			this.started = true;
		}
	}
	
	public final void resetFrameTimer() {
		this.lastFrameTime = System.currentTimeMillis();
		this.sampleIndex = 0;
		for (int i = 0; i < 8; ++i) {
			this.frameTimes[i] = 0;
		}
		this.frameTotal = 0;
	}
	
	public static boolean requestUrl(final String s) {
		try {
			// A request the platform serves only once the MIDlet exits (true) is followed by a pause;
			// one it serves at once leaves the MIDlet running, as nothing would resume it. A failed
			// request returns false without pausing.
			if (GameMidlet.instance.platformRequest(s)) {
				GameMidlet.instance.pauseApp();
			}
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
}
