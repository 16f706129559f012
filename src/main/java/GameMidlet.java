import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The start of the game: makes the canvas, the sound, the key table, the career and the menu, and
 * runs the tick loop that drives the menu or the current race.
 */
public final class GameMidlet extends MIDlet implements Runnable {
	private static final int TICK_MS = 50;
	/**
	 * The application property that holds the switches, one bit each (see isEnabled).
	 */
	private static final String SWITCHES_PROPERTY = "Race-Switches";
	/**
	 * Text ids of the controls list that the loading screen and the pause menu show.
	 */
	private static final int FIRST_OPTION_TEXT = 190;
	private static final int OPTION_COUNT = 8;

	public Career game;
	public String[] optionItems;
	public boolean soundOn = true;
	public boolean soundAvailable = true;
	public boolean vibrateOn = true;
	public boolean vibrateAvailable;
	public boolean fullScreen;
	public boolean invertedControls;
	public boolean musicEnabled;
	public float steerSensitivity;
	private GameCanvas2 canvas;
	private SoundPlayer soundPlayer;
	private TextMenu menu;
	private RaceScreen race;
	private boolean raceReady;
	private boolean leaveRace;
	private boolean running;
	private int switches;
	/**
	 * keys[action][0] key codes, [1] game actions, [2] GameCanvas key-state bits.
	 */
	private final int[][][] keys = {
		{{}, {}, {}},
		{{}, {}, {}},
		{{}, {}, {}},
		{{}, {}, {}},
		{{Canvas.KEY_NUM2}, {Canvas.UP}, {GameCanvas.UP_PRESSED}},
		{{Canvas.KEY_NUM8}, {Canvas.DOWN}, {GameCanvas.DOWN_PRESSED}},
		{{Canvas.KEY_NUM1}, {Canvas.GAME_A}, {}},
		{{Canvas.KEY_NUM2}, {Canvas.UP}, {}},
		{{Canvas.KEY_NUM8}, {Canvas.DOWN}, {}},
		{{Canvas.KEY_NUM4}, {Canvas.LEFT}, {}},
		{{Canvas.KEY_NUM6}, {Canvas.RIGHT}, {}},
		{{Canvas.KEY_NUM5}, {Canvas.FIRE}, {}},
		{{-6}, {}, {}},
		{{-7}, {}, {}},
		{{Canvas.KEY_NUM8}, {Canvas.DOWN}, {GameCanvas.DOWN_PRESSED}},
		{{Canvas.KEY_NUM4}, {Canvas.LEFT}, {GameCanvas.LEFT_PRESSED}},
		{{Canvas.KEY_NUM6}, {Canvas.RIGHT}, {GameCanvas.RIGHT_PRESSED}},
		{{Canvas.KEY_NUM5}, {Canvas.FIRE}, {GameCanvas.FIRE_PRESSED}},
	};

	protected void startApp() {
		if (canvas != null) {
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		try {
			switches = Integer.parseInt(getAppProperty(SWITCHES_PROPERTY).trim());
		} catch (Exception e) {
			switches = 0;
		}
		vibrateAvailable = Display.getDisplay(this).vibrate(0);
		canvas = new GameCanvas2(this);
		soundPlayer = new SoundPlayer(this);
		optionItems = new String[OPTION_COUNT];
		for (int i = 0; i < OPTION_COUNT; i++) {
			optionItems[i] = GameFonts.text(FIRST_OPTION_TEXT + i);
		}
		game = new Career();
		menu = new TextMenu(this, canvas);
		Display.getDisplay(this).setCurrent(canvas);
		showMenu();
		running = true;
		new Thread(this).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		soundPlayer.stopTrack();
		soundPlayer.closePlayer();
		soundPlayer.dispose();
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (race != null) {
				race.update();
			} else {
				menu.handleInput();
			}
			if (leaveRace) {
				closeRace();
			}
			canvas.repaint();
			canvas.serviceRepaints();
			long rest = TICK_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(Math.max(rest, 5));
			} catch (InterruptedException e) {
			}
		}
		destroyApp(true);
		notifyDestroyed();
	}

	public void selectMenuItem(int item) {
		switch (item) {
			case 0:
				startRace(game.event, false, false);
				break;
			case 1:
				startRace(game.event, true, false);
				break;
			case 2:
				startRace(TrackTables.DEMO_EVENT, false, true);
				break;
			case 3:
				setSoundOn(!soundOn);
				break;
			default:
				exitGame();
				break;
		}
	}

	public void menuBack() {
		exitGame();
	}

	/**
	 * True when the key code or its game action is one of those the key table gives the action.
	 */
	public boolean isKeyAction(int action, int key, int gameAction) {
		for (int i = 0; i < keys[action][0].length; i++) {
			if (keys[action][0][i] == key) {
				return true;
			}
		}
		for (int i = 0; i < keys[action][1].length; i++) {
			if (keys[action][1][i] == gameAction) {
				return true;
			}
		}
		return false;
	}

	public boolean isEnabled(int bit) {
		return (switches & (1 << bit)) != 0;
	}

	public int softKeyCode(int action) {
		return keys[action][0][0];
	}

	/**
	 * -1 vibrates when vibration is on; any other id plays that clip.
	 */
	public void sendCommand(byte id) {
		if (id == -1) {
			if (vibrateOn) {
				soundPlayer.vibrate();
			}
		} else {
			soundPlayer.playClip(id);
		}
	}

	public void setSoundOn(boolean on) {
		soundOn = on;
		if (!on) {
			soundPlayer.stopTrack();
		} else if (musicEnabled) {
			soundPlayer.queueIntro();
		}
	}

	public void setVibrateOn(boolean on) {
		vibrateOn = on;
	}

	public void setInverted(boolean inverted) {
		invertedControls = inverted;
	}

	/**
	 * Called from inside the race's update or init: the race is released once that call returns.
	 */
	public void returnToMenu() {
		leaveRace = true;
	}

	public void reportResult(boolean won, int winnings, int trackId, int score, byte difficulty) {
		if (!race.practice) {
			game.reportResult(won, winnings, score);
		}
		leaveRace = true;
	}

	public void exitGame() {
		running = false;
	}

	/**
	 * The phone hid the game: a running race opens its pause menu, one still loading opens it
	 * once loaded.
	 */
	public void pauseRace() {
		RaceScreen current = race;
		if (current != null && !current.demo) {
			if (raceReady) {
				current.openPauseMenu(true);
			} else {
				current.requestPause();
			}
		}
	}

	private void startRace(int event, boolean practice, boolean demo) {
		musicEnabled = false;
		soundPlayer.stopTrack();
		menu.hide();
		raceReady = false;
		leaveRace = false;
		race = new RaceScreen(this, canvas, null, keys, demo ? 0 : game.upgrades(), TrackTables.playerCars[event], TrackTables.rivalCars[event], (byte)event, demo, practice, isEnabled(1), isEnabled(2), isEnabled(3));
		if (demo) {
			canvas.addCommand(GameFonts.backCommand);
		}
		canvas.setScreen(race, false);
		race.activate();
		race.init();
		canvas.setScreen(race, true);
		raceReady = true;
	}

	private void closeRace() {
		leaveRace = false;
		synchronized (canvas) {
			race.release();
			race = null;
			raceReady = false;
			showMenu();
		}
	}

	private void showMenu() {
		canvas.setScreen(menu, true);
		menu.show();
		// A key pressed on the menu may have been released in the race: the menu takes that
		// release now, so that it comes back with no key held.
		menu.keyReleased(0);
		menu.handleInput();
		musicEnabled = true;
		if (soundOn) {
			soundPlayer.queueIntro();
		}
	}
}
