/*
 * Runs a single race on an M3G World and draws it with MIDP Graphics, driven by a byte state
 * machine that both update and paint switch on. The constructor copies the event settings from
 * midlet.game and sizes the menu panel. init loads the track, cars, path lines and HUD images and
 * moves from the loading state 0 to the camera state 1; it must have run before update is called.
 * Each update turns lastKey into held flags and menu moves, then steps the camera wait, the
 * countdown (2), racing (3), the stopped car (4), the pause and option menus (6, 16 to 19, 21),
 * the result panels (7 to 15) or the error screen (20). stateTicks and transitionPhase are shared
 * by update and the draw methods to slide panels open and shut over three updates, and release
 * drops every reference once the race is over.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.World;

/**
 * The RaceScreen class renders and manages the race: the 3D scene, the HUD and the in-race menus.
 */
public final class RaceScreen implements Screen, CommandListener {

	/**
	 * lineHeight is the row pitch for every panel list and is one pixel taller than the font.
	 * itemSpacing is how far the first row of the scrolling list sits below the panel top.
	 * itemInset is the side of the square check boxes in the options menu and part of that menu's
	 * highlight width.
	 */
	private final int lineHeight = GameFonts.fontHeight() + 1;
	private final int itemSpacing = lineHeight + 10;
	private final int itemInset = lineHeight - 5;
	/**
	 * Shared argument array for GameFonts.format. Each caller writes both slots right before
	 * formatting, so nothing stored here survives from one call to the next.
	 */
	private final Object[] tmpArgs = new Object[2];
	private GameMidlet midlet;
	private GameCanvas2 canvas;
	private World world;
	private Graphics3D graphics3d;
	private Group playerGroup;
	private Group rivalGroup;
	/**
	 * A TrackLine read only when hasSectors is set. sectorAt on the player's x and z gives a
	 * sector number, which is halved before use.
	 */
	private TrackLine sectorMap;
	private Car playerCar;
	private AutoCar rivalCar;
	private Image nosMeterImage;
	private Image nosFillImage;
	private Image damageMeterImage;
	private Image damageFillImage;
	private Image distanceMeterImage;
	private Image marker1Image;
	private Image marker2Image;
	private Image girlImage;
	private Image cashImage;
	private Image charactersImage;
	private Image trackImage;
	private Image stagesImage;
	private Image backgroundImage;
	private Image trackPreview;
	private Image panelImage;
	private CameraController cameraController;
	private String statusText;
	private String messageText;
	private String scoreText;
	private String popupText;
	private String hintText;
	private Random random = new Random();
	private Image[] posImages;
	/**
	 * Sixteen floats filled by rivalCar.fillMatrix and passed to playerCar.collides in the same
	 * step.
	 */
	private float[] matrixBuffer;
	/**
	 * Running path length. Entry i is the distance from the start line to path point 2i, and the
	 * last entry closes the loop back to the start, so it equals one lap.
	 */
	private float[] segmentDistances;
	/**
	 * Scratch vector for TrackLine.pointAt and the start-line maths. Slot 0 holds x and slot 1
	 * holds z.
	 */
	private float[] tmpVector;
	/**
	 * Per-event fuel table from TrackTables. Entry 0 sets the starting fuel. Later entries, picked
	 * by lap and rewardStride, are added when a lap ends or applyPenalty runs.
	 */
	private byte[] rewardTable;
	/**
	 * Key table indexed by group, then by code, then by a list of values; checkInput scans the
	 * innermost list.
	 */
	public int[][][] keys;
	private short[] posPositions;
	public String[] menuItems;
	private String[] messageLines;
	private String[] menuOptions;
	private Mesh[] checkpointMeshes;
	private Image[] turnArrows;
	/**
	 * laps times one lap of segmentDistances. The distance meter divides by it to place the
	 * markers.
	 */
	private float trackLength;
	/**
	 * Seconds since the last unpaused update, never above 0.12. It is handed to every drive call
	 * and taken off fuel.
	 */
	private float frameSeconds;
	private float carDistSq;
	/**
	 * Counts down by frameSeconds while racing, and lap ends and applyPenalty add to it. The HUD
	 * shows (int)fuel + 1, a warning fires under 5 and the race stops at -1.
	 */
	private float fuel;
	/**
	 * Squared distance under which the precise car-to-car collision test runs.
	 */
	private float proximitySq;
	/**
	 * x limits of the start line, found by ray picks in loadScene. Each one sits two units beyond
	 * the wall it hit, or is 0 when its ray missed.
	 */
	public float leftBound;
	public float rightBound;
	private float centerX;
	public float centerZ;
	private long nowMillis;
	private long lastMillis;
	/**
	 * -9999 marks no key. lastKey is the last key pressed, and prevKey is the value seen on the
	 * previous update, used to spot a change of key.
	 */
	private int lastKey;
	private int prevKey;
	/**
	 * Counts how often the current key has been acted on. Handlers fire only while it is 0, so one
	 * press triggers one action until the key changes.
	 */
	private int keyRepeat;
	private int hudHeight;
	/**
	 * Loading bar widths in pixels. showProgress sets the target, and drawLoading moves the shown
	 * width one pixel per paint toward it.
	 */
	private int progressTarget;
	private int progressShown;
	/**
	 * Updates since the last state change, reset whenever a state or a slide starts. The slides
	 * finish at 3, and the demo label blinks on it.
	 */
	private int stateTicks;
	private int upgrades;
	/**
	 * Countdown in milliseconds of a nominal clock. It drops 100 per update from 2999, whatever
	 * the real frame time.
	 */
	private int countdown;
	private int carIndex;
	private int rivalIndex;
	/**
	 * winnings is the prize earned; displayedWinnings is the value the cash panel counts up toward
	 * it.
	 */
	private int winnings;
	private int displayedWinnings;
	private int laneHeight;
	private int panelHeight;
	private int panelTop;
	private int panelWidth;
	/**
	 * Highlighted row in the list menus. In state 17 it is the first visible row of the scrolling
	 * list, and in state 19 it is the slider step from -5 to 5.
	 */
	private int selectedIndex;
	private int visibleRows;
	private int sectorIndex;
	/**
	 * popupTicks counts scroll steps of the popup, 3 pixels each; popupTickBase is the popup's
	 * text width.
	 */
	private int popupTicks;
	private int popupTickBase;
	private int listWidth;
	/**
	 * Whole fuel units already turned into winnings, so that each unit is paid only once.
	 */
	private int paidFuel;
	private int viewportY;
	private int viewportHeight;
	/**
	 * savedState is the state the pause menu was opened from. returnState is the state to enter
	 * once the current panel has slid shut.
	 */
	private byte state;
	private byte returnState;
	private byte savedState;
	private byte trackId;
	private byte maxBar;
	private byte barWidth;
	public byte difficulty;
	public byte laps;
	public byte eventId;
	/**
	 * messageTimer counts updates since setMessage, and past 25 the message is cleared.
	 * transitionPhase is 0 while a panel opens, 1 while it is open and 2 while it closes.
	 */
	public byte messageTimer;
	public byte transitionPhase;
	public boolean twoPlayer;
	private boolean active;
	public boolean demo;
	private boolean won;
	public boolean practice;
	public boolean noDamage;
	private boolean noFuel;
	private boolean autoSteer;
	private boolean soundOn;
	private boolean pendingPrize;
	private boolean hasRival;
	private boolean hasSectors;
	private boolean wideScreen;
	private boolean forcedEnd;
	public boolean upHeld;
	public boolean downHeld;
	public boolean leftHeld;
	public boolean rightHeld;
	public boolean fireHeld;
	private boolean brakeHeld;
	private boolean lowFuelWarned;
	private boolean pauseQueued;
	/**
	 * Key codes pressed and not yet released, in press order. They are handed to playerCar.drive
	 * while racing.
	 */
	private Vector keyEvents;

	/**
	 * Copies the event's track, difficulty, lap count, two-car flag and rival flag from
	 * midlet.game. It sizes the menu panel and the 3D viewport from the canvas and leaves state 0,
	 * so paint shows the loading screen until init has run.
	 */
	public RaceScreen(GameMidlet midlet, GameCanvas2 canvas, Image backgroundImage, int[][][] keys, int upgrades, byte carIndex, byte rivalIndex, byte eventId, boolean demo, boolean practice, boolean noDamage, boolean noFuel, boolean autoSteer) {
		this.midlet = midlet;
		this.canvas = canvas;
		this.backgroundImage = backgroundImage;
		this.keys = keys;
		this.upgrades = upgrades;
		this.eventId = eventId;
		this.trackId = midlet.game.trackIdOf(eventId);
		this.difficulty = midlet.game.difficultyOf(eventId);
		this.twoPlayer = midlet.game.hasTwoCars(eventId);
		this.demo = demo;
		this.practice = practice;
		this.carIndex = carIndex;
		this.rivalIndex = rivalIndex;
		this.noDamage = noDamage;
		this.noFuel = noFuel;
		this.autoSteer = autoSteer;
		this.laps = midlet.game.lapsOf(eventId);
		this.hasRival = midlet.game.rivalCountOf(eventId) > 0;
		GameFonts.setTextMode(false);
		this.menuItems = midlet.optionItems;
		GameFonts.setTextMode(true);
		this.state = 0;
		this.lastKey = -9999;
		this.prevKey = -9999;
		this.stateTicks = 0;
		this.winnings = 0;
		this.paidFuel = 0;
		// Starting at 2999 makes the first countdown update play command 4 and the HUD show 3,
		// since 2999 / 1000 + 1 = 3.
		this.countdown = 2999;
		this.won = false;
		this.lowFuelWarned = false;
		this.forcedEnd = false;
		this.upHeld = false;
		this.downHeld = false;
		this.leftHeld = false;
		this.rightHeld = false;
		this.fireHeld = false;
		this.messageText = new String();
		this.statusText = new String();
		this.scoreText = new String();
		this.maxBar = (byte)Math.min(this.getWidth() - 20, 127);
		this.barWidth = (byte)Math.min(this.getWidth() / 5, 40);
		this.matrixBuffer = new float[16];
		this.tmpVector = new float[4];
		// Sound plays only if the player has it on and the device supports it. The options menu
		// refreshes this copy.
		this.soundOn = midlet.soundOn && midlet.soundAvailable;
		this.graphics3d = Graphics3D.getInstance();
		this.hasSectors = midlet.game.hasSectorData(eventId);
		// A failed load is swallowed. trackPreview can stay null, which drawLoading checks before
		// drawing it.
		try {
			this.girlImage = Image.createImage("/girl.png");
			this.trackPreview = Image.createImage(new StringBuffer().append("/track").append(this.trackId).append(".png").toString());
		}
		catch (Exception ex) {
		}
		this.hudHeight = GameFonts.softKeyHeight() + 2;
		// The panel must fit the option rows plus two, or the girl image plus one row, whichever
		// is taller, and is capped to leave hudHeight + 10 pixels free. With lineHeight 13, five
		// items and a girl 80 pixels tall this gives max(93, 97) = 97, then min(97, 320 - 26) = 97
		// on a 320-pixel screen.
		this.panelHeight = Math.min(Math.max(2 + (this.menuItems.length + 2) * this.lineHeight, this.lineHeight + 4 + this.girlImage.getHeight()), this.getHeight() - (this.hudHeight + 10));
		this.panelWidth = Math.min(this.getWidth() - 10, 166);
		this.listWidth = this.panelWidth - 20;
		// One ARGB value fills every pixel, and createRGBImage is told to keep the alpha channel.
		int[] pixels = new int[this.panelWidth * this.panelHeight];
		for (int idx = 0;idx < pixels.length;++idx) {
			pixels[idx] = -2434342;
		}
		this.panelImage = Image.createRGBImage(pixels, this.panelWidth, this.panelHeight, true);
		// Screens at least 280 pixels tall get side pictures in the panels and narrower text
		// wrapping to leave room for them.
		this.wideScreen = this.getHeight() >= 280;
		// Full-screen mode keeps a 50-pixel band above and below the 3D viewport. Otherwise the
		// scene fills the canvas.
		if (midlet.fullScreen) {
			this.viewportY = 50;
			this.viewportHeight = this.getHeight() - 100;
		}
		else {
			this.viewportY = 0;
			this.viewportHeight = this.getHeight();
		}
	}

	/**
	 * Called once to load resources and start the race.
	 */
	public final void init() {
		System.out.println("Enter init");
		try {
			// The car's third stats value, less half a unit, squared. A value of 4.5 gives 16, so
			// the collision test runs only when the cars are within 4 units.
			this.proximitySq = GameFonts.statsTable[this.carIndex][2] - 0.5f;
			this.proximitySq *= this.proximitySq;
			this.loadScene();
			this.cashImage = GameFonts.loadImage("/cash.png");
			this.nosMeterImage = GameFonts.loadImage("/nosmeter.png");
			this.nosFillImage = GameFonts.loadImage("/nosfill.png");
			this.damageMeterImage = GameFonts.loadImage("/damagemeter.png");
			this.damageFillImage = GameFonts.loadImage("/damagefill.png");
			this.distanceMeterImage = GameFonts.loadImage("/distancemeter.png");
			this.marker1Image = GameFonts.loadImage("/marker1.png");
			this.marker2Image = GameFonts.loadImage("/marker2.png");
			Image arrows = GameFonts.loadImage("/turnarrows.png");
			// The arrow strip holds four equal frames side by side. drawHud uses frame 0 for
			// straight, 1 for left, 2 for right and 3 for braking, and one buffer serves each
			// frame's pixels.
			int width = arrows.getWidth() / 4;
			int[] buffer = new int[width * arrows.getHeight()];
			this.turnArrows = new Image[4];
			for (int idx = 0;idx < this.turnArrows.length;++idx) {
				arrows.getRGB(buffer, 0, width, idx * width, 0, width, arrows.getHeight());
				this.turnArrows[idx] = Image.createRGBImage(buffer, width, arrows.getHeight(), true);
			}
			this.showProgress(90);
			if (!this.practice && !this.demo && this.midlet.game.hasStages()) {
				Image stages;
				// The stages strip holds three frames. currentStage() - 1 picks one, so stage 1
				// takes the leftmost third.
				int[] pixels = new int[((width = (stages = GameFonts.loadImage("/stages.png")).getWidth() / 3)) * stages.getHeight()];
				stages.getRGB(pixels, 0, width, (this.midlet.game.currentStage() - 1) * width, 0, width, stages.getHeight());
				this.stagesImage = Image.createRGBImage(pixels, width, stages.getHeight(), true);
				Runtime.getRuntime().gc();
			}
			if (!this.practice && !this.demo && this.midlet.game.hasCharacters()) {
				Image characters;
				// The character strip holds two frames. The chosen one is copied by drawing the
				// whole strip, shifted left by the frame's offset, into an image one frame wide.
				int charWidth = (characters = GameFonts.loadImage("/characters.png")).getWidth() / 2;
				int charOffset = this.midlet.game.characterIndex() * charWidth;
				this.charactersImage = Image.createImage(charWidth, characters.getHeight());
				this.charactersImage.getGraphics().drawImage(characters, -charOffset, 0, 20);
				Runtime.getRuntime().gc();
			}
			if (!this.practice && !this.demo && this.midlet.game.hasPreviewUpgrade()) {
				byte previewTrack;
				// When the previewed track is the one being raced, the preview already loaded is
				// copied, because trackPreview is dropped at the end of init.
				if ((previewTrack = this.midlet.game.trackIdOf(this.midlet.game.selectedTrack())) == this.trackId) {
					this.trackImage = Image.createImage(this.trackPreview);
				}
				else {
					this.trackImage = GameFonts.loadImage(new StringBuffer().append("/track").append(previewTrack).append(".png").toString());
				}
			}
			// Rows that fit under the heading gap: a 97-pixel panel with itemSpacing 23 and
			// lineHeight 13 gives (97 - 23) / 13 = 5.
			this.visibleRows = (this.panelHeight - this.itemSpacing) / this.lineHeight;
			// Centres the panel vertically in the space above the soft key band.
			this.panelTop = (this.getHeight() - this.hudHeight - this.panelHeight) / 2;
			this.loadPositions();
			if (!this.demo) {
				// Fuel starts a tenth below the table value so the HUD's (int)fuel + 1 shows that
				// value at once: 30 becomes 29.9 and shows as 30.
				this.rewardTable = TrackTables.rewards[this.eventId];
				this.fuel = this.rewardTable[0] - 0.1f;
			}
			// The lap counter reads lap/laps, with lap capped at laps.
			this.tmpArgs[0] = Integer.toString(Math.min(this.playerCar.lap, this.laps));
			this.tmpArgs[1] = Integer.toString(this.laps);
			this.scoreText = GameFonts.format("{0}/{1}", this.tmpArgs);
			this.showProgress(100);
			if (this.hasRival) {
				// The hint shown beside the popup joins the rival's label and text 206.
				this.tmpArgs[0] = GameFonts.formatLabel(this.rivalIndex);
				this.tmpArgs[1] = GameFonts.text(206);
				this.hintText = GameFonts.format("{0}{1}", this.tmpArgs);
			}
			// State 1 is reached only when every loading step above succeeded.
			this.state = 1;
		}
		catch (Throwable ex) {
			this.state = 20;
			if (this.demo) {
				this.exitToMenu();
				return;
			}
			this.messageLines = GameFonts.wrapText(ex.toString(), this.getWidth() - 2);
			this.girlImage = null;
			this.trackPreview = null;
			this.panelImage = null;
			this.world = null;
		}
		// The preview is needed only by the loading screen. A pause asked for during loading is
		// applied below, after the first update.
		this.trackPreview = null;
		Runtime.getRuntime().gc();
		this.update();
		if (this.pauseQueued) {
			this.openPauseMenu(true);
			this.pauseQueued = false;
		}
		// keyEvents is created last; keyToAction adds to it from here on.
		this.keyEvents = new Vector();
	}

	/**
	 * State 0 and a reset bar make the repaint inside showProgress draw the loading screen before
	 * control goes back to the midlet.
	 */
	private void exitToMenu() {
		this.state = 0;
		this.showProgress(0);
		this.midlet.returnToMenu();
	}

	/**
	 * The same hand-over as exitToMenu, but it reports the outcome, winnings, track, score and
	 * difficulty.
	 */
	private void exitWithResult(boolean won, int winnings, int trackId, int score, byte difficulty) {
		this.state = 0;
		this.showProgress(0);
		this.midlet.reportResult(won, winnings, trackId, score, difficulty);
	}

	/**
	 * Main per-frame update: runs car physics, handles collision detection, manages game state transitions, and advances animations.
	 */
	public final void update() {
		// An inactive screen does nothing: no ticks, no key handling and no physics.
		if (!this.active) {
			return;
		}
		++this.stateTicks;
		int gameAction;
		// getGameAction can throw for a key with no game action. That key then counts as no
		// action, -9999.
		if (this.lastKey != -9999) {
			try {
				gameAction = this.canvas.getGameAction(this.lastKey);
			}
			catch (Exception ex) {
				gameAction = -9999;
			}
		}
		else {
			gameAction = -9999;
		}
		// A different key, or a release to -9999, restarts the once-per-press counter.
		if (this.prevKey != this.lastKey) {
			this.keyRepeat = 0;
		}
		this.prevKey = this.lastKey;
		// The held flags follow lastKey alone and are re-read on every update outside state 0.
		if (this.state != 0) {
			this.brakeHeld = this.keyPressed(5, this.lastKey, gameAction);
			this.upHeld = this.keyPressed(4, this.lastKey, gameAction);
			this.downHeld = this.keyPressed(14, this.lastKey, gameAction);
			this.leftHeld = this.keyPressed(15, this.lastKey, gameAction);
			this.rightHeld = this.keyPressed(16, this.lastKey, gameAction);
			this.fireHeld = this.keyPressed(17, this.lastKey, gameAction);
		}
		switch (this.state) {
			default: {
				break;
			}
			// On an open result panel, action 12 or 11 advances the result chain once per press.
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15: {
				if ((this.keyPressed(12, this.lastKey, gameAction) || this.keyPressed(11, this.lastKey, gameAction)) && this.keyRepeat++ == 0) {
					this.handleTransition(this.state);
				}
				break;
			}
		}
		// Each branch that fires bumps keyRepeat, so the general key block below sees a non-zero
		// count and skips the same press. On the error screen action 13 quits the game; in a menu
		// it goes up one level.
		if (this.keyPressed(13, this.lastKey, gameAction) && this.keyRepeat++ == 0) {
			if (this.state == 20) {
				this.active = false;
				this.midlet.exitGame();
				return;
			}
			if (this.isMenuState()) {
				this.goBack();
			}
		}
		else if (this.keyPressed(12, this.lastKey, gameAction) && this.keyRepeat++ == 0) {
			if (this.state == 20) {
				this.active = false;
				this.midlet.exitGame();
				return;
			}
			if (this.demo) {
				this.canvas.removeCommand(GameFonts.backCommand);
				this.exitToMenu();
				return;
			}
			if (!this.isMenuState()) {
				this.openPauseMenu(true);
			}
			else {
				this.selectItem();
			}
		}
		// Any other key is handled once per press, and in the demo any key ends it.
		if (this.state != 0 && this.lastKey != -9999 && this.keyRepeat++ == 0) {
			if (this.demo) {
				this.canvas.removeCommand(GameFonts.backCommand);
				this.exitToMenu();
				return;
			}
			if (this.state == 20) {
				this.active = false;
				this.midlet.exitGame();
				return;
			}
			// In state 1, action 4 or 11 cuts the camera move short and starts the countdown at
			// once.
			if (this.state == 1) {
				if (this.keyPressed(4, this.lastKey, gameAction) || this.keyPressed(11, this.lastKey, gameAction)) {
					this.cameraController.reset();
					this.cameraController.track(this.world, this.playerCar);
					this.stateTicks = 0;
					this.state = 2;
				}
			}
			else if (this.keyPressed(6, this.lastKey, gameAction)) {
				this.cameraController.cycle();
			}
			else if (this.isMenuState() && this.keyPressed(8, this.lastKey, gameAction) && this.state != 19) {
				if (this.state == 17) {
					if (this.menuItems.length > this.visibleRows && ++this.selectedIndex >= this.menuItems.length - this.visibleRows) {
						this.selectedIndex = this.menuItems.length - this.visibleRows;
					}
				}
				else if (++this.selectedIndex >= this.menuOptions.length) {
					this.selectedIndex = 0;
				}
			}
			else if (this.isMenuState() && this.keyPressed(7, this.lastKey, gameAction) && this.state != 19) {
				if (this.state == 17) {
					if (this.menuItems.length > this.visibleRows && --this.selectedIndex < 0) {
						this.selectedIndex = 0;
					}
				}
				else if (--this.selectedIndex < 0) {
					this.selectedIndex = this.menuOptions.length - 1;
				}
			}
			else if (this.state == 19 && this.keyPressed(9, this.lastKey, gameAction)) {
				if (--this.selectedIndex < -5) {
					this.selectedIndex = -5;
				}
			}
			else if (this.state == 19 && this.keyPressed(10, this.lastKey, gameAction)) {
				if (++this.selectedIndex > 5) {
					this.selectedIndex = 5;
				}
			}
			else if (this.isMenuState() && this.keyPressed(11, this.lastKey, gameAction)) {
				this.selectItem();
			}
			else if (!this.isMenuState() && this.midlet.isEnabled(4) && this.lastKey == Canvas.KEY_NUM0) {
				this.state = 4;
				this.forcedEnd = true;
				this.won = true;
			}
		}
		this.cameraController.brakeHeld = this.brakeHeld;
		// The popup moves left 3 pixels per tick, and drawHud ticks it too. It is removed once its
		// right edge, width - ticks * 3 + text width, falls below 0: a 176-pixel screen and
		// 100-pixel text clear it after 93 ticks.
		if (this.popupText != null && this.getWidth() - ++this.popupTicks * 3 + this.popupTickBase < 0) {
			this.popupText = null;
		}
		// lastMillis advances only outside the menus, so the first step after a menu spans the
		// whole pause and is cut to 0.12 seconds.
		this.nowMillis = System.currentTimeMillis();
		this.frameSeconds = (this.nowMillis - this.lastMillis) / 1000.0f;
		this.frameSeconds = Math.min(this.frameSeconds, 0.12f);
		if (!this.isMenuState()) {
			this.lastMillis = this.nowMillis;
			// In the demo the camera keeps both cars in view.
			if (this.demo) {
				this.cameraController.trackCars(this.world, this.playerGroup, this.rivalGroup);
			}
		}
		// Raw held-key bits from GameCanvas, passed to the player car together with keyEvents.
		int keyStates = this.canvas.getKeyStates();
		// Racing states leave this block directly; panel states fall through to the slide transition below.
		stateUpdate: {
			switch (this.state) {
				// Until the camera move ends, update returns here and skips camera tracking, the
				// message timer and key clearing.
				case 1: {
					if (this.cameraController.isDone()) {
						this.stateTicks = 0;
						this.state = 2;
						break stateUpdate;
					}
					return;
				}
				case 2: {
					int delta = 0;
					// Command 4 plays on the first step and each time the thousands digit is about
					// to change. The steps run 2999, 2899 and so on down to 99 and then -1, so the
					// command plays at 2999, 2099 and 1099. The 30th step reaches -1, plays
					// command 5 and starts the race.
					if (this.countdown == 2999) {
						this.sendCommand((byte)4);
					}
					else if (this.countdown % 1000 < (this.countdown - 100) % 1000) {
						this.sendCommand((byte)4);
					}
					if ((this.countdown -= 100) <= 0) {
						this.sendCommand((byte)5);
						this.state = 3;
						this.setMessage(GameFonts.text(25));
						this.stateTicks = 0;
						// Both cars are reset as the race starts. The demo's player car is reset
						// from state 3 instead.
						if (this.hasRival) {
							this.rivalCar.reset();
						}
						if (!this.demo) {
							this.playerCar.reset();
						}
					}
					break stateUpdate;
				}
				case 3: {
					// The demo runs by itself: the player car is an AutoCar, and it
					// is reset at tick 15 if it is not counting down.
					if (this.demo && !this.playerCar.isCountingDown() && this.stateTicks == 15) {
						this.playerCar.reset();
					}
					if (this.demo) {
						((AutoCar)this.playerCar).driveWith(this.frameSeconds, this.rivalCar, true);
						this.rivalCar.driveWith(this.frameSeconds, this.playerCar, true);
					}
					else {
						this.playerCar.drive(this.frameSeconds, keyStates, this.keyEvents);
						if (this.hasRival) {
							this.rivalCar.driveWith(this.frameSeconds, this.playerCar, false);
						}
					}
					if (this.hasRival) {
						this.trackGap();
						// Distance squared on the ground plane. Beyond 5000, about 70.7 units, the
						// rival is not drawn.
						float dx = this.playerCar.x() - this.rivalCar.x();
						float dz = this.playerCar.z() - this.rivalCar.z();
						this.carDistSq = dx * dx + dz * dz;
						this.rivalGroup.setRenderingEnable(this.carDistSq < 5000.0f);
						// Only inside proximitySq is the rival's transform fetched for the exact
						// test.
						if (this.carDistSq <= this.proximitySq) {
							this.rivalCar.fillMatrix(this.matrixBuffer);
							if (this.playerCar.collides(this.matrixBuffer, this.rivalGroup)) {
								// On contact the race may end (difficulty 2) and a sound plays.
								// Then the cars are turned: the rival gets the angle of the
								// difference of the two direction vectors and the player the
								// opposite angle, plus pi and wrapped at 2 pi, so 1.0 becomes
								// 4.1416. Each setHeading call also passes the other car's
								// direction.
								this.endOnContact();
								this.playCollision();
								float angle = this.computeAngle();
								this.rivalCar.setHeading(angle, this.playerCar.dirX(), this.playerCar.dirZ());
								float flipped = (float)(angle + Math.toRadians(180.0));
								float reversed = (float)(flipped % Math.toRadians(360.0));
								this.playerCar.setHeading(reversed, this.rivalCar.dirX(), this.rivalCar.dirZ());
							}
						}
						// The car ahead ranks 1 and the other ranks 2. Without a rival the player
						// is always 1.
						boolean rivalAhead = this.playerCar.isAheadOf(this.rivalCar);
						this.playerCar.rank = (rivalAhead ? 1 : 2);
						this.rivalCar.rank = (rivalAhead ? 2 : 1);
					}
					else {
						this.playerCar.rank = 1;
					}
					// A lap line crossing runs the lap end, and the low-fuel warning is re-armed
					// for the new lap.
					if (this.playerCar.finished) {
						this.onLapFinished();
						this.lowFuelWarned = false;
					}
					int half;
					// Sector changes are tracked in halves. Checkpoint visibility is reset only
					// when the half changes.
					if (this.hasSectors && (half = this.sectorMap.sectorAt(this.playerCar.x(), this.playerCar.z()) / 2) != this.sectorIndex) {
						this.sectorIndex = half;
						this.setSectorMask(this.sectorIndex);
					}
					if (this.playerCar.passed) {
						this.setMessage(GameFonts.text(26));
					}
					// Fuel drains only outside the demo and when noFuel is off. The
					// short-circuit keeps the subtraction from running otherwise. The race stops
					// once fuel reaches -1.0.
					if (!this.demo && !this.noFuel && (this.fuel -= this.frameSeconds) <= -1.0f) {
						this.state = 4;
						this.playerCar.setStopped(true);
						this.setMessage(GameFonts.text(27));
						this.stateTicks = 0;
					}
					else if (!this.demo && this.fuel < 5.0f && !this.lowFuelWarned) {
						this.sendCommand((byte)6);
						this.setMessage(GameFonts.text(28));
						this.lowFuelWarned = true;
					}
					// isFinished() stops the race with text 87 unless damage is off.
					if (!this.demo && this.playerCar.isFinished() && !this.noDamage) {
						this.state = 4;
						this.playerCar.setStopped(true);
						this.setMessage(GameFonts.text(87));
						this.stateTicks = 0;
					}
					break stateUpdate;
				}
				// State 4: the player's car slows to a halt while the rival keeps driving, and
				// each update checks whether the race can resume.
				case 4: {
					if (this.demo) {
						((AutoCar)this.playerCar).driveWith(this.frameSeconds, this.rivalCar, true);
						this.rivalCar.driveWith(this.frameSeconds, this.playerCar, true);
					}
					else {
						// While stopped, the player car is driven with only
						// GameCanvas.DOWN_PRESSED set and no key events, whatever the player
						// holds.
						this.playerCar.drive(this.frameSeconds, GameCanvas.DOWN_PRESSED, null);
						if (this.hasRival) {
							this.rivalCar.driveWith(this.frameSeconds, this.playerCar, false);
						}
					}
					// The same sector tracking as in racing.
					int half;
					if (this.hasSectors && (half = this.sectorMap.sectorAt(this.playerCar.x(), this.playerCar.z()) / 2) != this.sectorIndex) {
						this.sectorIndex = half;
						this.setSectorMask(this.sectorIndex);
					}
					// Racing resumes when the car crosses a lap line while stopped, at difficulty
					// 2 only with no damage. At difficulty 1 it also resumes whenever the car can
					// still run: not finished, fuel above -1, health above 0 and laps left. A
					// crossing handled here runs the lap end again.
					if ((this.playerCar.finished && this.difficulty != 2) || (this.playerCar.finished && this.difficulty == 2 && this.playerCar.damageFraction() <= 0.0f) || (this.difficulty == 1 && !this.playerCar.isFinished() && this.fuel > -1.0f && this.playerCar.health > 0.0f && this.playerCar.lap <= this.laps)) {
						this.state = 3;
						this.playerCar.setStopped(false);
						if (this.playerCar.finished) {
							this.messageText = null;
							this.onLapFinished();
						}
						break stateUpdate;
					}
					// With no health left the result panel (7) opens. A race that is neither
					// finished nor forced loses its winnings and plays command 4.
					if (this.playerCar.health <= 0.0f) {
						this.tmpArgs[0] = Integer.toString(this.winnings);
						this.setMenuText(7);
						if (this.playerCar.lap <= this.laps && !this.forcedEnd) {
							this.winnings = 0;
						}
						this.state = 7;
						this.transitionPhase = 0;
						this.stateTicks = 0;
						if (this.playerCar.lap <= this.laps) {
							this.sendCommand((byte)4);
						}
					}
					break stateUpdate;
				}
				// Panel states leave the switch by break and reach the shared slide code below.
				case 6:
				case 7:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15: {
					break;
				}
				// Once the cash panel is open, the shown prize climbs 100 per update and then
				// snaps to the total: 250 shows 100, 200 and then 250.
				case 8: {
					if (this.transitionPhase == 1 && this.pendingPrize) {
						if (this.displayedWinnings + 100 > this.winnings) {
							this.displayedWinnings = this.winnings;
							this.pendingPrize = false;
							break;
						}
						this.displayedWinnings += 100;
					}
					break;
				}
				default: {
					break stateUpdate;
				}
			}
			// Opening takes three updates, after which the panel is fully open, and the cash panel
			// arms its count-up at that point. Closing also takes three updates, then returnState
			// is entered: state 6 opens at once, and any other state starts its own slide.
			if (this.transitionPhase == 0) {
				if (this.stateTicks >= 3) {
					this.transitionPhase = 1;
					if (this.state == 8) {
						this.pendingPrize = true;
					}
				}
			}
			else if (this.transitionPhase == 2 && this.stateTicks >= 3) {
				this.state = this.returnState;
				if (this.state == 6) {
					this.transitionPhase = 1;
				}
				else {
					this.transitionPhase = 0;
				}
				this.stateTicks = 0;
			}
		}
		// The camera follows the player unless the controller is focused elsewhere; the error screen
		// (20) may have no world or car. Messages clear 25 updates after setMessage, except in
		// state 4, where the stop message stays.
		if (!this.isMenuState() && this.state != 1 && this.state != 20) {
			this.cameraController.track(this.world, this.cameraController.isFocusedOn(this.playerGroup) ? this.playerCar : this.rivalCar);
			this.cameraController.shake(this.playerCar.random);
			if (this.state != 4 && ++this.messageTimer > 25) {
				this.messageText = "";
			}
		}
		// Outside the loading and racing states lastKey is cleared each update, so a key acts once
		// in menus and panels. In states 0 to 5 it stays until releaseKey, so held keys stay held.
		if (this.state != 0 && this.state != 1 && this.state != 2 && this.state != 3 && this.state != 4 && this.state != 5) {
			this.lastKey = -9999;
		}
	}

	public final int gameAction(int key) {
		return (this.canvas.getGameAction(key));
	}

	/**
	 * Main paint method for rendering everything: the 3D world, the HUD, the lap counters, and the player's fuel, etc.
	 */
	public final void paint(Graphics graphics) {
		if (!this.active) {
			return;
		}
		// The loading state draws only the loading screen with text 20.
		if (this.state == 0) {
			this.drawLoading(graphics, GameFonts.text(20));
			return;
		}
		// The error screen lists messageLines centred and offers only the right soft key, text 7.
		if (this.state == 20) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			graphics.setFont(GameFonts.currentFont());
			graphics.setColor(0);
			for (int idx = 0;idx < this.messageLines.length;++idx) {
				graphics.drawString(this.messageLines[idx], this.getWidth() / 2, 1 + idx * (GameFonts.currentFont().getHeight() + 1), 17);
			}
			this.drawSoftKeys(graphics, -1, 7);
			return;
		}
		// Clears the canvas, renders the 3D viewport, then draws the HUD on top of it.
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		this.renderScene(graphics);
		this.drawHud(graphics);
	}

	/**
	 * Records the newest key for update and adds it to the list of held keys.
	 */
	public final void keyToAction(int key) {
		this.lastKey = key;
		this.keyEvents.addElement(new Integer(key));
	}

	/**
	 * Handles a key release.
	 * @param key key to release
	 */
	public final void releaseKey(int key) {
		// While loading or racing, a release clears lastKey. The exception is when lastKey is the
		// soft key for action 12, so that press is still there for update to act on.
		if ((this.state == 0 || this.state == 1 || this.state == 2 || this.state == 3 || this.state == 4 || this.state == 5) && this.lastKey != this.midlet.softKeyCode(12)) {
			this.lastKey = -9999;
		}
		// Only the first matching entry is removed.
		int keyIndex = RaceScreen.indexOfKey(this.keyEvents, key);
		if (keyIndex >= 0) {
			this.keyEvents.removeElementAt(keyIndex);
		}
	}

	/**
	 * Linear search for the first element equal to key, giving -1 when it is absent. Every element
	 * must be an Integer.
	 */
	public static final int indexOfKey(Vector vector, int key) {
		int result = -1;
		for (int idx = 0;idx < vector.size();++idx) {
			if (((Integer)vector.elementAt(idx)).intValue() == key) {
				result = idx;
				break;
			}
		}
		return (result);
	}

	/**
	 * Commands go to the midlet only with sound on and outside the demo.
	 */
	public final void sendCommand(byte command) {
		if (this.soundOn && !this.demo) {
			this.midlet.sendCommand(command);
		}
	}

	public final void playSkid() {
		this.sendCommand((byte)2);
	}

	/**
	 * Command -1 goes out outside the demo even with sound off.
	 */
	public final void playNos() {
		this.sendCommand((byte)1);
		if (!this.demo) {
			this.midlet.sendCommand((byte)-1);
		}
	}

	/**
	 * Ends the race on contact when the difficulty is 2.
	 */
	public final void endOnContact() {
		if (this.state != 4 && this.difficulty == 2) {
			this.state = 4;
			this.playerCar.setStopped(true);
			this.won = false;
		}
	}

	/**
	 * Like playNos: command 0 goes out with sound on, and command -1 goes out outside the demo
	 * even with sound off.
	 */
	public final void playCollision() {
		this.sendCommand((byte)0);
		if (!this.demo) {
			this.midlet.sendCommand((byte)-1);
		}
	}

	/**
	 * Sums each car's times for the laps before lap, adds the time at (lap, split), and shows the
	 * absolute gap, with "-" on the player side and "+" on the rival side. Nothing is shown while
	 * that side's time is 0. Player 30 + 32 + 10 against rival 31 + 31 + 12 shows 2.
	 */
	public final void showLapDiff(boolean playerSide, int lap, int split) {
		int sumPlayer = 0;
		int sumRival = 0;
		if (playerSide) {
			if (this.playerCar.timeAt(lap, split) != 0) {
				for (int step = 1;step < lap;++step) {
					sumPlayer += this.playerCar.timeAt(step, 1);
					sumRival += this.rivalCar.timeAt(step, 1);
				}
				int diff = Math.abs(sumPlayer + this.playerCar.timeAt(lap, split) - (sumRival + this.rivalCar.timeAt(lap, split)));
				this.tmpArgs[0] = GameFonts.text(98);
				this.tmpArgs[1] = new StringBuffer().append("-").append(GameFonts.formatDiff(diff)).toString();
				this.setMessage(GameFonts.format("{0} {1}", this.tmpArgs));
			}
		}
		else if (this.rivalCar.timeAt(lap, split) != 0) {
			for (int step = 1;step < lap;++step) {
				sumPlayer += this.playerCar.timeAt(step, 1);
				sumRival += this.rivalCar.timeAt(step, 1);
			}
			int diff = Math.abs(sumPlayer + this.playerCar.timeAt(lap, split) - (sumRival + this.rivalCar.timeAt(lap, split)));
			this.tmpArgs[0] = GameFonts.text(98);
			this.tmpArgs[1] = new StringBuffer().append("+").append(GameFonts.formatDiff(diff)).toString();
			this.setMessage(GameFonts.format("{0} {1}", this.tmpArgs));
		}
	}

	/**
	 * Only one popup runs at a time. A new one picks one of three texts for this eventId.
	 */
	public final void showPopup() {
		if (this.popupText == null) {
			byte popupIndex = (byte)(Math.abs(this.random.nextInt()) % 3);
			this.popupText = this.midlet.game.pickPopup(this.midlet.game.popupIndexOf(this.eventId), popupIndex);
			// Storing the text width lets update wait until the whole text has scrolled past the
			// left edge.
			this.popupTickBase = GameFonts.textWidth(this.popupText);
			this.popupTicks = 0;
		}
	}

	/**
	 * Grants fuel from rewardTable at (lap - 1) * rewardStride + penalty, so stride 3, lap 2 and
	 * penalty 1 read entry 4. Nothing happens once isFinished() holds.
	 */
	public final void applyPenalty(int penalty) {
		if (!this.playerCar.isFinished()) {
			this.setMessage(GameFonts.text(30));
			int rewardIndex = (this.playerCar.lap - 1) * this.midlet.game.rewardStride(this.eventId) + penalty;
			this.fuel += this.rewardTable[rewardIndex];
			this.sendCommand((byte)5);
		}
	}

	/**
	 * Resetting the timer keeps the message up for 25 more updates.
	 */
	public final void setMessage(String text) {
		this.messageText = text;
		this.messageTimer = 0;
	}

	/**
	 * The demo ignores the request.
	 */
	public final void requestPause() {
		if (!this.demo) {
			this.pauseQueued = true;
		}
	}

	/**
	 * Opens the in-race menu and remembers the state to return to.
	 * @param slide whether the panel slides open or appears at once
	 */
	public final void openPauseMenu(boolean slide) {
		// Only the camera, countdown, racing and stopped states can pause, so the pause menu never
		// stacks on itself. Resume or back later restores savedState.
		if (this.state == 3 || this.state == 1 || this.state == 4 || this.state == 2) {
			this.savedState = this.state;
			this.state = 6;
			this.selectedIndex = 0;
			if (slide) {
				this.stateTicks = 0;
				this.transitionPhase = 0;
			}
			else {
				this.transitionPhase = 1;
			}
			this.buildMenu();
		}
	}

	/**
	 * midlet and canvas are dropped first, so nothing may call into this screen afterwards. The
	 * rival's group is released only when a rival exists.
	 */
	public final void release() {
		this.active = false;
		this.midlet = null;
		this.canvas = null;
		this.backgroundImage = null;
		this.graphics3d = null;
		if (this.playerGroup != null) {
			GameFonts.releaseGroup(this.playerGroup);
		}
		if (this.hasRival && this.rivalGroup != null) {
			GameFonts.releaseGroup(this.rivalGroup);
		}
		if (this.playerCar != null) {
			this.playerCar.dispose();
			this.playerCar = null;
		}
		if (this.hasRival && this.rivalCar != null) {
			this.rivalCar.dispose();
			this.rivalCar = null;
		}
		this.playerGroup = null;
		this.rivalGroup = null;
		this.world = null;
		this.nosMeterImage = null;
		this.nosFillImage = null;
		this.damageMeterImage = null;
		this.damageFillImage = null;
		this.distanceMeterImage = null;
		this.marker1Image = null;
		this.marker2Image = null;
		this.turnArrows = null;
		this.girlImage = null;
		this.cashImage = null;
		this.charactersImage = null;
		this.stagesImage = null;
		if (this.cameraController != null) {
			this.cameraController.release();
			this.cameraController = null;
		}
		this.statusText = null;
		this.messageText = null;
		this.scoreText = null;
		this.posImages = null;
		this.matrixBuffer = null;
		this.segmentDistances = null;
		this.tmpVector = null;
		this.panelImage = null;
		this.rewardTable = null;
		this.keys = null;
		this.posPositions = null;
		this.menuItems = null;
		this.messageLines = null;
		this.menuOptions = null;
		this.hintText = null;
		this.popupText = null;
		this.trackPreview = null;
		this.trackImage = null;
		this.random = null;
		this.checkpointMeshes = null;
		if (this.sectorMap != null) {
			this.sectorMap.release();
			this.sectorMap = null;
		}
	}

	public final void activate() {
		this.active = true;
	}

	/**
	 * Pending key events are discarded together with deactivation.
	 */
	public final void deactivate() {
		this.active = false;
		if (this.keyEvents != null) {
			this.keyEvents.removeAllElements();
		}
	}

	public final int getWidth() {
		return (this.canvas.width);
	}

	public final int getHeight() {
		return (this.canvas.height);
	}

	/**
	 * Code 2 entries are bit masks and match any shared bit; every other code needs exact
	 * equality. With an entry of 0x24 and a mask of 0x04, code 2 matches and any other code does
	 * not. An empty list gives false.
	 */
	public final boolean checkInput(int group, int code, int mask) {
		boolean result = false;
		for (int idx = 0;idx < this.keys[group][code].length;++idx) {
			if (code == 2) {
				if ((mask & this.keys[group][code][idx]) > 0) {
					result = true;
					break;
				}
			}
			else if (mask == this.keys[group][code][idx]) {
				result = true;
				break;
			}
		}
		return result;
	}

	public final boolean keyPressed(int action, int key, int gameAction) {
		return (this.midlet.isKeyAction(action, key, gameAction));
	}

	public final void commandAction(Command command, Displayable displayable) {
	}

	/**
	 * Advances the loading bar from 10 to 80 percent. Any failure propagates to init.
	 */
	private void loadScene() throws Throwable {
		System.out.println("Enter load scene");
		System.gc();
		this.cameraController = new CameraController(this.twoPlayer);
		this.showProgress(10);
		this.world = GameFonts.loadWorld(GameFonts.loadObjects(new StringBuffer().append("/track").append(this.trackId).append(".m3g").toString()));
		System.gc();
		Object3D found;
		// Every node with user ID 7000 in the track file is removed before anything is added. The
		// checkpoint template below is tagged 7000 as well.
		while ((found = this.world.find(7000)) != null) {
			this.world.removeChild((Node)found);
		}
		this.showProgress(20);
		GameFonts.prepareWorld(this.world);
		// Each direct child that is a Light gets the same colour.
		for (int idx = 0;idx < this.world.getChildCount();++idx) {
			if (this.world.getChild(idx) instanceof Light) {
				((Light)this.world.getChild(idx)).setColor(10461087);
			}
		}
		// The camera projection is set for the full width and the viewport height.
		this.cameraController.setCamera(this.world.getActiveCamera(), this.getWidth(), this.viewportHeight);
		this.showProgress(30);
		// The player's group comes from the shared GameFonts.carGroups and is attached to this
		// world.
		this.playerGroup = GameFonts.carGroups[this.carIndex];
		this.world.addChild(this.playerGroup);
		GameFonts.setupCar(this.playerGroup, this.carIndex, false);
		if (this.demo) {
			this.playerCar = new AutoCar(this, this.midlet, this.carIndex, this.playerGroup, this.world, this.upgrades, this.twoPlayer);
		}
		else {
			this.playerCar = new Car(this, this.midlet, this.carIndex, this.playerGroup, this.world, null, this.upgrades, this.twoPlayer, this.autoSteer);
		}
		if (this.hasRival) {
			// An M3G node can have only one parent, so when both cars use the same model the rival
			// gets a duplicate instead of the shared group.
			if (this.rivalIndex == this.carIndex) {
				this.rivalGroup = (Group)GameFonts.carGroups[this.rivalIndex].duplicate();
			}
			else {
				this.rivalGroup = GameFonts.carGroups[this.rivalIndex];
			}
			GameFonts.setupCar(this.rivalGroup, this.rivalIndex, false);
			this.world.addChild(this.rivalGroup);
			this.rivalCar = new AutoCar(this, this.midlet, this.rivalIndex, this.rivalGroup, this.world, 0, this.twoPlayer);
		}
		boolean earlyTrack = this.trackId < 3;
		// Path lines are named track_lane_kind, with lane 2 on two-car tracks, and kinds 0 and 1
		// always use lane 1 and are tied to the car. Difficulty 1 adds slot 9 (kind 12). Slot 2
		// (kind 4) is filled only on tracks below 3 and is left null otherwise.
		TrackLine[] lines = new TrackLine[10 - (this.difficulty == 1 ? 0 : 1)];
		int lane = this.twoPlayer ? 2 : 1;
		lines[0] = new TrackLine(new StringBuffer().append(this.trackId).append("_1_0").toString(), (byte)0);
		lines[1] = new TrackLine(new StringBuffer().append(this.trackId).append("_1_1").toString(), (byte)1);
		lines[3] = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_6").toString(), (byte)6);
		lines[4] = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_7").toString(), (byte)7);
		lines[5] = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_8").toString(), (byte)8);
		lines[6] = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_9").toString(), (byte)9);
		lines[7] = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_10").toString(), (byte)10);
		lines[8] = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_10").toString(), (byte)10);
		if (earlyTrack) {
			lines[2] = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_4").toString(), (byte)4);
		}
		if (this.difficulty == 1) {
			lines[9] = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_12").toString(), (byte)12);
		}
		lines[0].setCar(this.carIndex);
		lines[1].setCar(this.carIndex);
		this.playerCar.lines = lines;
		// The demo on track 1 with one lane adds kind 3 at position 8 and, further down, a camera
		// focus line of kind 5.
		if (this.demo && this.trackId == 1 && lane == 1) {
			TrackLine extraLine = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_3").toString(), (byte)3);
			this.playerCar.addLine(extraLine, 8);
		}
		if (this.hasRival) {
			TrackLine[] rivalLines;
			(rivalLines = new TrackLine[9])[0] = new TrackLine(new StringBuffer().append(this.trackId).append("_1_0").toString(), (byte)0);
			rivalLines[1] = new TrackLine(new StringBuffer().append(this.trackId).append("_1_1").toString(), (byte)1);
			rivalLines[3] = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_6").toString(), (byte)6);
			rivalLines[4] = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_7").toString(), (byte)7);
			rivalLines[5] = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_8").toString(), (byte)8);
			rivalLines[6] = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_9").toString(), (byte)9);
			rivalLines[7] = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_10").toString(), (byte)10);
			rivalLines[8] = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_2").toString(), (byte)2);
			rivalLines[0].setCar(this.rivalIndex);
			rivalLines[1].setCar(this.rivalIndex);
			this.rivalCar.lines = rivalLines;
		}
		this.showProgress(40);
		// The first point of kind 2 is the start position. pointAt puts x in slot 0 and z in slot
		// 1, the order used below.
		TrackLine centerLine = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_2").toString(), (byte)2);
		RayIntersection intersection = new RayIntersection();
		centerLine.pointAt(0, this.tmpVector);
		this.centerZ = this.tmpVector[1];
		// Rays cast from 0.5 above the start point, along -x and +x in every scope, find the
		// walls, and each bound sits two units past its hit. A start x of 10 with hits at 4 and 6
		// gives leftBound 4, rightBound 18 and centerX 11.
		if (this.world.pick(-1, this.tmpVector[0], 0.5f, this.tmpVector[1], -1.0f, 0.0f, 0.0f, intersection)) {
			this.leftBound = this.tmpVector[0] - intersection.getDistance() - 2.0f;
		}
		else {
			this.leftBound = 0.0f;
		}
		if (this.world.pick(-1, this.tmpVector[0], 0.5f, this.tmpVector[1], 1.0f, 0.0f, 0.0f, intersection)) {
			this.rightBound = this.tmpVector[0] + intersection.getDistance() + 2.0f;
		}
		else {
			this.rightBound = 0.0f;
		}
		this.centerX = this.leftBound + (this.rightBound - this.leftBound) / 2.0f;
		int side;
		// Two-car tracks put the camera 50 units to the -z side of the start line and other tracks
		// to the +z side. The cars start 2.75 units toward the opposite side.
		if (this.twoPlayer) {
			side = -1;
		}
		else {
			side = 1;
		}
		this.cameraController.cameraNode.setTranslation(this.centerX, 2.5f, this.centerZ + side * 50.0f);
		this.cameraController.attach(this.playerGroup, this.world);
		if (this.demo && this.trackId == 1 && lane == 1) {
			TrackLine focus = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_5").toString(), (byte)5);
			this.cameraController.focusLine = focus;
		}
		this.showProgress(50);
		// With a rival the two cars stand 5 units apart along the line, the player on the lower x
		// side. Each car's init runs after it is placed.
		if (this.hasRival) {
			this.playerGroup.setTranslation(this.centerX - 2.5f, 0.5f, this.centerZ - side * 2.75f);
			this.playerCar.init();
			this.rivalGroup.setTranslation(this.centerX + 2.5f, 0.5f, this.centerZ - side * 2.75f);
			this.rivalCar.init();
		}
		else {
			this.playerGroup.setTranslation(this.centerX, 0.5f, this.centerZ - side * 2.75f);
			this.playerCar.init();
		}
		// The start line is a fill mesh stretched across the full bound width, 0.2 deep, at the
		// line's centre.
		Mesh mesh;
		(mesh = GameFonts.createFillMesh(16777215)).setScale(this.rightBound - this.leftBound, 1.0f, 0.2f);
		mesh.setTranslation(this.centerX, 0.25f, this.centerZ);
		this.world.addChild(mesh);
		this.playerCar.setStart(this.centerX, this.centerZ);
		if (this.hasRival) {
			this.rivalCar.setStart(this.centerX, this.centerZ);
		}
		this.showProgress(60);
		// Difficulty 1 places a checkpoint post at every sixth point of the player's built line.
		// Each post is turned toward point idx + 4, plus 90 degrees, and scaled in x and z by the
		// distance to that point.
		if (this.difficulty == 1) {
			Object3D checkpoint;
			(checkpoint = (Mesh)GameFonts.loadObjects("/checkpoint.m3g")[0].duplicate()).setUserID(7000);
			TrackLine pathLine = this.playerCar.buildLine();
			for (int idx = 0;idx < pathLine.count;idx += 6) {
				pathLine.pointAt(idx, this.tmpVector);
				float px = this.tmpVector[0];
				float pz = this.tmpVector[1];
				Mesh post;
				(post = (Mesh)checkpoint.duplicate()).setTranslation(px, 0.1f, pz);
				pathLine.pointAt(idx + 4, this.tmpVector);
				float dx = px - this.tmpVector[0];
				float dz = pz - this.tmpVector[1];
				post.setOrientation(GameFonts.angleTo(dx, dz, false) + 90.0f, 0.0f, 1.0f, 0.0f);
				float len = (float)Math.sqrt(dx * dx + dz * dz);
				post.setScale(len, 1.0f, len);
				this.world.addChild(post);
			}
		}
		this.showProgress(70);
		TrackLine pathLine;
		(pathLine = new TrackLine(new StringBuffer().append(this.trackId).append("_").append(lane).append("_10").toString(), (byte)10)).setCenter(this.centerX, this.centerZ);
		// One entry per even path point, plus one that closes back to the start. With count 4,
		// entry 0 is start to point 0, entry 1 adds point 0 to point 2, and entry 2 adds point 2
		// back to the start, which is one lap.
		this.segmentDistances = new float[pathLine.count / 2 + 1];
		float lastX = this.centerX;
		float lastZ = this.centerZ;
		for (int idx = 0;idx < this.segmentDistances.length;++idx) {
			int pointIndex;
			if ((pointIndex = idx * 2) < pathLine.count) {
				pathLine.pointAt(pointIndex, this.tmpVector);
			}
			else {
				this.tmpVector[0] = this.centerX;
				this.tmpVector[1] = this.centerZ;
			}
			float dx = this.tmpVector[0] - lastX;
			float dz = this.tmpVector[1] - lastZ;
			if (idx > 0) {
				this.segmentDistances[idx] = this.segmentDistances[idx - 1];
			}
			this.segmentDistances[idx] = (float)(this.segmentDistances[idx] + Math.sqrt(dx * dx + dz * dz));
			lastX = this.tmpVector[0];
			lastZ = this.tmpVector[1];
		}
		this.trackLength = this.laps * this.segmentDistances[this.segmentDistances.length - 1];
		pathLine.release();
		this.showProgress(80);
		// Sector data uses the meshes with user IDs 9000 to 9005 and a lane-1 sector line of kind
		// 11. The first mask is applied right away.
		if (this.hasSectors) {
			this.checkpointMeshes = new Mesh[6];
			for (int idx = 0;idx < this.checkpointMeshes.length;++idx) {
				this.checkpointMeshes[idx] = (Mesh)this.world.find(9000 + idx);
			}
			this.sectorMap = new TrackLine(new StringBuffer().append(this.trackId).append("_1_11").toString(), (byte)11);
			this.sectorIndex = this.sectorMap.sectorAt(this.playerCar.x(), this.playerCar.z());
			this.sectorIndex /= 2;
			this.setSectorMask(this.sectorIndex);
		}
		Runtime.getRuntime().gc();
	}

	private float trackGap() {
		float baseA = 0.0F, baseB = 0.0F;
		baseA += (this.playerCar.lap - 1) * this.segmentDistances[this.segmentDistances.length - 1];
		baseB += (this.rivalCar.lap - 1) * this.segmentDistances[this.segmentDistances.length - 1];
		float distA = baseA + this.segmentDistances[this.playerCar.segment / 2];
		float distB = baseB + this.segmentDistances[this.rivalCar.segment / 2];
		float gapA;
		if (this.playerCar.segment / 2 == this.segmentDistances.length - 2) {
			this.tmpVector[0] = this.centerX;
			this.tmpVector[1] = this.centerZ;
			gapA = (float)(distA - Math.sqrt(this.playerCar.distanceFrom(this.tmpVector[0], this.tmpVector[1])));
		}
		else {
			gapA = (float)(distA - Math.sqrt(this.playerCar.distanceAlong()));
		}
		float gapB;
		if (this.rivalCar.segment / 2 == this.segmentDistances.length - 2) {
			this.tmpVector[0] = this.centerX;
			this.tmpVector[1] = this.centerZ;
			gapB = (float)(distB - Math.sqrt(this.rivalCar.distanceFrom(this.tmpVector[0], this.tmpVector[1])));
		}
		else {
			gapB = (float)(distB - Math.sqrt(this.rivalCar.distanceAlong()));
		}
		return (gapA - gapB);
	}

	/**
	 * Runs for each lap line the player crosses. It updates the lap counter, pays out fuel above
	 * paidFuel, and then either ends the race or adds the next lap's fuel.
	 */
	private void onLapFinished() {
		if (!this.demo) {
			this.sendCommand((byte)5);
		}
		this.tmpArgs[0] = Integer.toString(Math.min(this.playerCar.lap, this.laps));
		this.tmpArgs[1] = Integer.toString(this.laps);
		this.scoreText = GameFonts.format("{0}/{1}", this.tmpArgs);
		if (!this.practice) {
			// paidFuel holds the whole fuel units already paid out. Only units above it earn money,
			// and fuel below zero counts as zero. Fuel 12.7 with paidFuel 5 pays 7 units and leaves
			// paidFuel at 12.
			int gained = Math.max(0, (int)Math.max(0.0f, this.fuel) - this.paidFuel);
			int prize = this.midlet.game.winningsPerFuel() * gained;
			this.paidFuel += gained;
			this.winnings += prize;
		}
		// The race is over once lap passes laps. won is set true when the player is ahead of
		// the rival, or always when there is none, and winnings are capped before the finish
		// state.
		if (this.playerCar.lap > this.laps) {
			if (this.demo) {
				this.canvas.removeCommand(GameFonts.backCommand);
				this.exitToMenu();
				return;
			}
			if (this.hasRival) {
				this.won = this.playerCar.isAheadOf(this.rivalCar);
			}
			else {
				this.won = true;
			}
			if (!this.practice) {
				this.winnings = Math.min(this.winnings, this.midlet.game.maxWinnings());
			}
			this.state = 4;
			this.playerCar.setStopped(true);
			this.setMessage(GameFonts.text(29));
			this.stateTicks = 0;
			return;
		}
		// With laps left, difficulty 1 adds entry (lap - 1) * rewardStride and brakes the car,
		// while other difficulties add entry lap - 1. With lap at 2, stride 3 reads entry 3 and
		// the others read entry 1.
		this.setMessage(GameFonts.text(30));
		if (!this.demo) {
			if (this.difficulty == 1) {
				this.fuel += this.rewardTable[(this.playerCar.lap - 1) * this.midlet.game.rewardStride(this.eventId)];
				this.playerCar.brake();
				return;
			}
			this.fuel += this.rewardTable[this.playerCar.lap - 1];
		}
	}

	/**
	 * An IllegalStateException skips only this frame. Any other failure switches to the error
	 * screen, or back to the menu in the demo. releaseTarget runs on every path.
	 */
	private void renderScene(Graphics graphics) {
		try {
			this.graphics3d.bindTarget(graphics);
			this.graphics3d.setViewport(0, this.viewportY, this.getWidth(), this.viewportHeight);
			this.graphics3d.render(this.world);
			// The return still runs the finally block, so the target is released on success as
			// well.
			return;
		}
		catch (IllegalStateException ex) {
		}
		catch (Throwable ex2) {
			if (this.demo) {
				this.exitToMenu();
				return;
			}
			// The large images are dropped and memory is collected before showing error text 230.
			// world is nulled so the scene is not rendered again.
			this.girlImage = null;
			this.trackPreview = null;
			this.panelImage = null;
			Runtime.getRuntime().gc();
			this.state = 20;
			this.messageLines = GameFonts.wrapText(GameFonts.text(230), this.getWidth() - 2);
			this.world = null;
		}
		finally {
			this.graphics3d.releaseTarget();
		}
	}

	/**
	 * Sets the shown width to the previous target, then repaints at once before setting the new
	 * target, so later paints move the bar one pixel each toward it. With a width of 176, 50
	 * percent gives a target of 88.
	 */
	private void showProgress(int percent) {
		this.progressShown = this.progressTarget;
		this.canvas.repaint();
		this.canvas.serviceRepaints();
		this.progressTarget = this.getWidth() * percent / 100;
	}

	private void drawLoading(Graphics graphics, String text) {
		GameFonts.setTextMode(false);
		// Without a background image the screen is filled with a solid colour instead.
		if (this.backgroundImage == null) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		}
		else {
			graphics.drawImage(this.backgroundImage, 0, 0, 20);
		}
		// A 22-pixel progress bar runs along the bottom, and its fill is one pixel inset from the
		// top.
		graphics.setColor(16777215);
		graphics.fillRect(0, this.getHeight() - 22, this.getWidth(), 22);
		if (++this.progressShown > this.progressTarget) {
			this.progressShown = this.progressTarget;
		}
		graphics.setColor(16724805);
		graphics.fillRect(0, this.getHeight() - 22 + 1, this.progressShown, 20);
		// Outside the demo, tall screens show a panel listing menuItems under heading 88, with the
		// track preview centred between the panel and the bar. Shorter screens show only the
		// preview.
		if (!this.demo) {
			if (this.getHeight() >= 280) {
				int boxHeight = (this.menuItems.length + 1) * this.lineHeight + 5;
				int top = 0;
				int boxX = (this.getWidth() - this.panelWidth) / 2;
				graphics.setClip(boxX, 5 + top, this.panelWidth, boxHeight);
				graphics.drawImage(this.panelImage, boxX, 5 + top, 20);
				graphics.setClip(0, 0, this.getWidth(), this.getHeight());
				graphics.setColor(41152);
				graphics.drawRect(boxX, 5 + top, this.panelWidth, boxHeight);
				if (this.trackPreview != null) {
					int iconY = 5 + top + boxHeight + (this.getHeight() - (5 + top) - boxHeight - 22) / 2;
					graphics.drawImage(this.trackPreview, this.getWidth() / 2, iconY, 3);
				}
				GameFonts.drawTextAligned(graphics, GameFonts.text(88), this.getWidth() / 2, 6 + top, 17);
				for (int idx = 0;idx < this.menuItems.length;++idx) {
					GameFonts.drawTextAligned(graphics, this.menuItems[idx], this.getWidth() / 2, 6 + top + this.lineHeight + idx * this.lineHeight, 17);
				}
			}
			else if (this.trackPreview != null) {
				int iconY = (this.getHeight() - 22) / 2;
				graphics.drawImage(this.trackPreview, this.getWidth() / 2, iconY, 3);
			}
		}
		GameFonts.setTextMode(true);
		graphics.setFont(GameFonts.currentFont());
		graphics.setColor(0);
		graphics.drawString(text, this.getWidth() / 2, this.getHeight() - 22 + 9 - 4, 17);
	}

	private void drawHud(Graphics graphics) {
		// arrowY sits below two text rows, messageY sits below the arrow frame, and popupY sits
		// above the damage meter and two font rows.
		int midX = this.getWidth() / 2;
		int arrowY;
		int messageY = (arrowY = GameFonts.fontHeight() + GameFonts.fontAscent() + 4) + this.turnArrows[0].getHeight() + 4;
		int popupY = this.getHeight() - this.damageMeterImage.getHeight() - 2 * GameFonts.fontHeight() - 4;
		// The demo draws only text 3, shown on 4 of every 8 ticks.
		if (this.demo) {
			if (this.stateTicks % 8 < 4) {
				GameFonts.drawTextAligned(graphics, GameFonts.text(3), midX, 15, 17);
			}
			return;
		}
		String s = this.playerCar.label();
		// Narrow screens drop the label's first character.
		if (this.getWidth() < 150) {
			s = s.substring(1);
		}
		GameFonts.drawText(graphics, s, 1, 1);
		GameFonts.drawTextAligned(graphics, GameFonts.text(34), midX, 1, 17);
		// Fuel shows as (int)fuel + 1, and the cast rounds toward zero: 4.7 shows 5 and -0.5 shows
		// 1.
		GameFonts.drawNumber(graphics, (int)this.fuel + 1, (this.getWidth() - GameFonts.numberWidth((int)this.fuel + 1)) / 2, GameFonts.fontHeight() + 1);
		if (this.hasRival) {
			// The flag image ends just left of the position text, which counts as at least 10
			// pixels wide; Graphics anchor 24 is TOP|RIGHT.
			if (this.playerCar.rank == 1) {
				this.statusText = GameFonts.text(35);
				int flagX = this.getWidth() - Math.max(GameFonts.textWidth(this.statusText), 10) - 2;
				graphics.drawImage(this.posImages[0], flagX, 2, 24);
			}
			else {
				this.statusText = GameFonts.text(36);
				int flagX = this.getWidth() - Math.max(GameFonts.textWidth(this.statusText), 10) - 2;
				graphics.drawImage(this.posImages[1], flagX, 2, 24);
			}
			GameFonts.drawTextAligned(graphics, this.statusText, this.getWidth() - Math.max(GameFonts.textWidth(this.statusText), 10), 1, 20);
			GameFonts.drawTextAligned(graphics, GameFonts.text(108), this.getWidth() - 1, GameFonts.fontHeight() + 1, 24);
		}
		GameFonts.drawTextAligned(graphics, GameFonts.text(107), this.getWidth() - 1, this.getHeight() - this.nosMeterImage.getHeight() - 2, 40);
		GameFonts.drawNumber(graphics, this.playerCar.rankValue(), this.getWidth() - 5 - GameFonts.numberWidth(this.playerCar.rankValue()) - GameFonts.textWidth(GameFonts.text(107)), this.getHeight() - this.nosMeterImage.getHeight() - GameFonts.fontAscent() - 2);
		// The NOS fill is clipped to nosFraction of its width, measured leftward from 9 pixels
		// inside the right edge, so it grows from the right. A 60-pixel fill at 0.5 shows its
		// rightmost 30 pixels. Anchor 40 is BOTTOM|RIGHT.
		graphics.setClip(this.getWidth() - 9 - (int)(this.nosFillImage.getWidth() * this.playerCar.nosFraction()), this.getHeight() - 4 - this.nosFillImage.getHeight(), (int)(this.nosFillImage.getWidth() * this.playerCar.nosFraction()), this.nosFillImage.getHeight());
		graphics.drawImage(this.nosFillImage, this.getWidth() - 9, this.getHeight() - 4, 40);
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		graphics.drawImage(this.nosMeterImage, this.getWidth() - 1, this.getHeight() - 1, 40);
		if (!this.noDamage) {
			// The damage fill is clipped from the left and grows rightward with damageFraction;
			// anchor 36 is BOTTOM|LEFT.
			graphics.setClip(5, this.getHeight() - 5 - this.damageFillImage.getHeight(), (int)(this.damageFillImage.getWidth() * this.playerCar.damageFraction()), this.damageFillImage.getHeight());
			graphics.drawImage(this.damageFillImage, 5, this.getHeight() - 5, 36);
			graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		}
		graphics.drawImage(this.damageMeterImage, 1, this.getHeight() - 1, 36);
		GameFonts.drawTextAligned(graphics, GameFonts.text(86), 1, this.getHeight() - this.damageMeterImage.getHeight() - 2, 36);
		GameFonts.drawText(graphics, this.scoreText, 1, 2 + GameFonts.fontHeight());
		// Anchor 10 is VCENTER|RIGHT, so the meter is centred on the right edge.
		graphics.drawImage(this.distanceMeterImage, this.getWidth() - 1, this.getHeight() / 2, 10);
		// Tick lines split the meter into laps equal parts: a height of 100 and 3 laps give ticks
		// 33 and 66 pixels above the bottom.
		int stepY = this.distanceMeterImage.getHeight() / this.laps;
		int barCenterY = this.getHeight() / 2 + this.distanceMeterImage.getHeight() / 2;
		graphics.setColor(0);
		for (int lapIdx = 0;lapIdx < this.laps - 1;++lapIdx) {
			int tickY = barCenterY - (lapIdx + 1) * stepY;
			graphics.drawLine(this.getWidth() - 1 - this.distanceMeterImage.getWidth(), tickY, this.getWidth() - 2, tickY);
		}
		if (this.hasRival) {
			// The marker's height is the covered distance over trackLength times the meter height,
			// clamped so the marker stays inside. Lap 2 of 3, with a lap length of 1000 and 500
			// into the lap, gives 1500 / 3000 * 100 = 50 pixels up.
			int rivalMin = Math.min(Math.max((int)(((this.rivalCar.lap - 1) * this.segmentDistances[this.segmentDistances.length - 1] + this.segmentDistances[this.rivalCar.segment / 2]) / this.trackLength * this.distanceMeterImage.getHeight()), this.marker1Image.getHeight() / 2), this.distanceMeterImage.getHeight() - this.marker1Image.getHeight() / 2);
			graphics.drawImage(this.marker2Image, this.getWidth() - 2, barCenterY - rivalMin, 10);
		}
		int min = Math.min(Math.max((int)(((this.playerCar.lap - 1) * this.segmentDistances[this.segmentDistances.length - 1] + this.segmentDistances[this.playerCar.segment / 2]) / this.trackLength * this.distanceMeterImage.getHeight()), this.marker1Image.getHeight() / 2), this.distanceMeterImage.getHeight() - this.marker1Image.getHeight() / 2);
		graphics.drawImage(this.marker1Image, this.getWidth() - 2, barCenterY - min, 10);
		switch (this.state) {
			case 2: {
				// 2999 shows 3, 1999 shows 2 and 999 shows 1.
				GameFonts.drawNumber(graphics, this.countdown / 1000 + 1, midX - GameFonts.numberWidth(this.countdown / 1000 + 1) / 2, messageY);
				break;
			}
			case 3: {
				int arrowX = midX - this.turnArrows[0].getWidth() / 2;
				// Only one arrow is drawn, chosen in this order of priority.
				if (this.playerCar.goingStraight) {
					graphics.drawImage(this.turnArrows[0], arrowX, arrowY, 20);
				}
				else if (this.playerCar.goingRight) {
					graphics.drawImage(this.turnArrows[2], arrowX, arrowY, 20);
				}
				else if (this.playerCar.goingLeft) {
					graphics.drawImage(this.turnArrows[1], arrowX, arrowY, 20);
				}
				else if (this.playerCar.braking) {
					graphics.drawImage(this.turnArrows[3], arrowX, arrowY, 20);
				}
				GameFonts.setTextMode(false);
				if (this.messageText.length() > 0) {
					GameFonts.drawTextAligned(graphics, this.messageText, midX, messageY, 17);
				}
				// Each paint redraws the popup strip with the text moved left by the ticks
				// advanced here. The hint is then drawn over its left end on its own filled box.
				if (this.popupText != null) {
					graphics.setColor(0);
					graphics.fillRect(0, popupY - this.lineHeight - 1, this.getWidth(), GameFonts.fontHeight() + 2);
					GameFonts.drawTextAligned(graphics, this.popupText, this.getWidth() - ++this.popupTicks * 3, popupY - this.lineHeight, 20);
					graphics.fillRect(0, popupY - this.lineHeight - 1, GameFonts.textWidth(this.hintText) + 2, GameFonts.fontHeight() + 2);
					GameFonts.drawTextAligned(graphics, this.hintText, 1, popupY - this.lineHeight, 20);
				}
				GameFonts.setTextMode(true);
				break;
			}
			case 4: {
				GameFonts.setTextMode(false);
				if (this.messageText.length() > 0) {
					GameFonts.drawTextAligned(graphics, this.messageText, midX, messageY, 17);
				}
				GameFonts.setTextMode(true);
				break;
			}
			case 6:
			case 16:
			case 17:
			case 18:
			case 19:
			case 21: {
				this.drawMenuPanel(graphics);
				break;
			}
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15: {
				// Result panels slide open from the middle and shut toward it, in steps of a sixth
				// of their height. With a height of 96 the clip at tick 1 is 32 pixels tall and
				// centred, and it is full at tick 3.
				int slide = this.panelHeight / 2 / 3;
				int panelLeft = (this.getWidth() - this.panelWidth) / 2;
				int clipY = this.panelTop;
				int clipHeight = this.panelHeight;
				if (this.transitionPhase == 0) {
					clipY = this.panelTop + this.panelHeight / 2 - this.stateTicks * slide;
					clipHeight = slide * this.stateTicks * 2;
				}
				else if (this.transitionPhase == 2) {
					clipY = this.panelTop + this.stateTicks * slide;
					clipHeight = this.panelHeight - slide * this.stateTicks * 2;
				}
				graphics.setClip(panelLeft, clipY, this.panelWidth, clipHeight);
				graphics.drawImage(this.panelImage, panelLeft, this.panelTop, 20);
				if (this.transitionPhase == 1) {
					// On wide screens panel 7 puts the girl at the lower right and centres text in
					// the space left of her. At difficulty 0 a finished race shows a win note, the
					// position flag with text 229 or 36, and text 126; otherwise the wrapped
					// reason lines are shown.
					if (this.state == 7) {
						if (this.wideScreen) {
							graphics.drawImage(this.girlImage, panelLeft + this.panelWidth, this.panelTop + this.panelHeight, 40);
							if (this.difficulty == 0 && (this.playerCar.lap > this.laps || this.forcedEnd)) {
								int noteY = this.panelTop + 5;
								if (this.won) {
									GameFonts.drawTextAligned(graphics, GameFonts.text(125), midX, noteY + 4, 17);
								}
								int rowY = this.panelTop + (this.panelHeight - this.lineHeight * 3) / 2;
								int iconX;
								if (this.won) {
									this.statusText = GameFonts.text(229);
									int textX = panelLeft + (this.panelWidth - this.girlImage.getWidth() - (2 + this.posImages[0].getWidth() + GameFonts.textWidth(this.statusText))) / 2;
									graphics.drawImage(this.posImages[0], textX, rowY, 20);
									iconX = textX + (this.posImages[0].getWidth() + 2);
								}
								else {
									this.statusText = GameFonts.text(36);
									int textX = panelLeft + (this.panelWidth - this.girlImage.getWidth() - (2 + this.posImages[1].getWidth() + GameFonts.textWidth(this.statusText))) / 2;
									graphics.drawImage(this.posImages[1], textX, rowY, 20);
									iconX = textX + (this.posImages[1].getWidth() + 2);
								}
								GameFonts.drawTextAligned(graphics, this.statusText, iconX, rowY + (this.laneHeight - GameFonts.fontHeight()), 20);
								int resultY = rowY + this.lineHeight * 2;
								GameFonts.drawTextAligned(graphics, GameFonts.text(126), panelLeft + (this.panelWidth - this.girlImage.getWidth()) / 2, resultY, 17);
							}
							else if (this.playerCar.lap > this.laps || this.forcedEnd) {
								int listY = this.panelTop + (this.panelHeight - this.lineHeight * this.messageLines.length) / 2;
								for (int row = 0;row < this.messageLines.length;++row) {
									GameFonts.drawTextAligned(graphics, this.messageLines[row], panelLeft + 4, listY + row * (this.lineHeight + 1), 20);
								}
							}
							else {
								int listY = this.panelTop + (this.panelHeight - this.lineHeight * this.messageLines.length) / 2;
								for (int row = 0;row < this.messageLines.length;++row) {
									GameFonts.drawTextAligned(graphics, this.messageLines[row], panelLeft + 5, listY + row * (this.lineHeight + 1), 20);
								}
							}
						}
						else if (this.difficulty == 0 && (this.playerCar.lap > this.laps || this.forcedEnd)) {
							int noteY = this.panelTop + 2;
							if (this.won) {
								GameFonts.drawTextAligned(graphics, GameFonts.text(125), midX, noteY + 4, 17);
							}
							int rowY = this.panelTop + (this.panelHeight - this.lineHeight * 3) / 2;
							int iconX;
							if (this.won) {
								this.statusText = GameFonts.text(229);
								int textX = panelLeft + (this.panelWidth - (2 + this.posImages[0].getWidth() + GameFonts.textWidth(this.statusText))) / 2;
								graphics.drawImage(this.posImages[0], textX, rowY, 20);
								iconX = textX + (this.posImages[0].getWidth() + 2);
							}
							else {
								this.statusText = GameFonts.text(36);
								int textX = panelLeft + (this.panelWidth - (2 + this.posImages[1].getWidth() + GameFonts.textWidth(this.statusText))) / 2;
								graphics.drawImage(this.posImages[1], textX, rowY, 20);
								iconX = textX + (this.posImages[1].getWidth() + 2);
							}
							GameFonts.drawTextAligned(graphics, this.statusText, iconX, rowY + (this.laneHeight - GameFonts.fontHeight()), 20);
							int resultY = rowY + this.lineHeight * 2;
							GameFonts.drawTextAligned(graphics, GameFonts.text(126), panelLeft + this.panelWidth / 2, resultY, 17);
						}
						else if (this.playerCar.lap > this.laps || this.forcedEnd) {
							int listY = this.panelTop + (this.panelHeight - this.lineHeight * this.messageLines.length) / 2;
							for (int row = 0;row < this.messageLines.length;++row) {
								GameFonts.drawTextAligned(graphics, this.messageLines[row], panelLeft + this.panelWidth / 2, listY + row * this.lineHeight, 17);
							}
						}
						else {
							int listY = this.panelTop + (this.panelHeight - this.lineHeight * this.messageLines.length) / 2;
							for (int row = 0;row < this.messageLines.length;++row) {
								GameFonts.drawTextAligned(graphics, this.messageLines[row], panelLeft + this.panelWidth / 2, listY + row * this.lineHeight, 17);
							}
						}
					}
					else if (this.state == 8) {
						// The cash panel centres heading 41 and the icon with displayedWinnings
						// vertically, with the cash image on the right edge.
						int headY = this.panelTop + this.panelHeight / 2 - (this.lineHeight + GameFonts.iconImage.getHeight()) / 2;
						graphics.drawImage(this.cashImage, panelLeft + this.panelWidth, this.panelTop + this.panelHeight / 2, 10);
						int textX = panelLeft + 5;
						GameFonts.drawTextAligned(graphics, GameFonts.text(41), textX, headY, 20);
						int iconY = headY + this.lineHeight;
						graphics.drawImage(GameFonts.iconImage, textX, iconY, 20);
						int numX = textX + (GameFonts.iconImage.getWidth() + 1);
						int numY = iconY + (GameFonts.iconImage.getHeight() - GameFonts.fontAscent()) / 2;
						GameFonts.drawNumber(graphics, this.displayedWinnings, numX, numY);
					}
					else if (this.state == 9 || this.state == 11 || this.state == 12 || this.state == 13) {
						int listY = this.panelTop + (this.panelHeight - this.lineHeight * this.messageLines.length) / 2;
						for (int row = 0;row < this.messageLines.length;++row) {
							GameFonts.drawTextAligned(graphics, this.messageLines[row], midX, listY + row * (this.lineHeight + 1), 17);
						}
					}
					else if (this.state == 15) {
						// On wide screens panel 15 shows the track image on the right with the
						// text to its left.
						if (this.wideScreen) {
							int listY = this.panelTop + (this.panelHeight - this.lineHeight * this.messageLines.length) / 2;
							graphics.drawImage(this.trackImage, panelLeft + this.panelWidth, this.panelTop + this.panelHeight / 2, 10);
							for (int row = 0;row < this.messageLines.length;++row) {
								GameFonts.drawTextAligned(graphics, this.messageLines[row], panelLeft + 5, listY + row * (this.lineHeight + 1), 20);
							}
						}
						else {
							int listY = this.panelTop + (this.panelHeight - (this.lineHeight + 1) * this.messageLines.length) / 2;
							for (int row = 0;row < this.messageLines.length;++row) {
								GameFonts.drawTextAligned(graphics, this.messageLines[row], panelLeft + this.panelWidth / 2, listY + row * (this.lineHeight + 1), 17);
							}
						}
					}
					else if (this.state == 10) {
						if (this.wideScreen) {
							int listY = this.panelTop + (this.panelHeight - this.messageLines.length * this.lineHeight) / 2;
							graphics.drawImage(this.charactersImage, panelLeft + this.panelWidth - 5 + 1, this.panelTop + this.panelHeight / 2, 10);
							for (int row = 0;row < this.messageLines.length;++row) {
								GameFonts.drawTextAligned(graphics, this.messageLines[row], panelLeft + 5 - 1, listY + (this.lineHeight + 1) * row, 20);
							}
						}
						else {
							int listY = this.panelTop + (this.panelHeight - this.messageLines.length * this.lineHeight) / 2;
							for (int row = 0;row < this.messageLines.length;++row) {
								GameFonts.drawTextAligned(graphics, this.messageLines[row], panelLeft + this.panelWidth / 2, listY + (this.lineHeight + 1) * row, 17);
							}
						}
					}
					else if (this.state == 14) {
						// Panel 14 centres its text and stage image as one block, or uses 10
						// pixels of padding when the block would not fit with 20 to spare.
						if (this.wideScreen) {
							int blockY;
							int blockPad;
							if ((blockY = (this.lineHeight + 1) * this.messageLines.length + this.stagesImage.getHeight()) > this.panelHeight - 20) {
								blockPad = 10;
							}
							else {
								blockPad = (this.panelHeight - blockY) / 2;
							}
							int textTop = this.panelTop + blockPad;
							graphics.drawImage(this.stagesImage, midX, this.panelTop + this.panelHeight - blockPad, 33);
							for (int row = 0;row < this.messageLines.length;++row) {
								GameFonts.drawTextAligned(graphics, this.messageLines[row], midX, textTop + (this.lineHeight + 1) * row, 17);
							}
						}
						else {
							int listY = this.panelTop + (this.panelHeight - this.messageLines.length * this.lineHeight) / 2;
							for (int row = 0;row < this.messageLines.length;++row) {
								GameFonts.drawTextAligned(graphics, this.messageLines[row], midX, listY + 2 + (this.lineHeight + 1) * row, 17);
							}
						}
					}
				}
				// The clip is reset so the outline is drawn around the visible part only.
				graphics.setClip(0, 0, this.getWidth(), this.getHeight());
				graphics.setColor(11861831);
				graphics.drawRect(panelLeft, clipY, this.panelWidth, clipHeight);
				break;
			}
		}
		this.drawFooter(graphics);
	}

	/**
	 * pospositions.txt holds x boundaries in pos.png, and n boundaries give n - 1 slices: 0, 20
	 * and 45 give slices 20 and 25 wide. Any failure is swallowed, and posImages is left as it
	 * was.
	 */
	private void loadPositions() {
		try {
			String[] lines = GameFonts.readLines("/pospositions.txt");
			this.posPositions = new short[lines.length];
			for (int idx = 0;idx < this.posPositions.length;++idx) {
				this.posPositions[idx] = (short)Integer.parseInt(lines[idx]);
			}
			Image image = Image.createImage("/pos.png");
			this.laneHeight = image.getHeight();
			this.posImages = new Image[this.posPositions.length - 1];
			for (int idx = 0;idx < this.posImages.length;++idx) {
				int posWidth;
				int[] posPixels = new int[(posWidth = this.posPositions[idx + 1] - this.posPositions[idx]) * this.laneHeight];
				image.getRGB(posPixels, 0, posWidth, this.posPositions[idx], 0, posWidth, this.laneHeight);
				this.posImages[idx] = Image.createRGBImage(posPixels, posWidth, this.laneHeight, true);
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * The angle of the difference between the rival's and the player's direction vectors.
	 */
	private float computeAngle() {
		return GameFonts.angleTo(this.rivalCar.dirX() - this.playerCar.dirX(), this.rivalCar.dirZ() - this.playerCar.dirZ(), true);
	}

	/**
	 * Builds the wrapped messageLines for result panel id. On wide screens the width leaves room
	 * for the side image of panels 7, 10 and 15.
	 */
	private void setMenuText(int id) {
		switch (id) {
			case 10: {
				if (this.wideScreen) {
					this.messageLines = GameFonts.wrapText(new StringBuffer().append(GameFonts.text(129)).append(" \n ").append(GameFonts.formatLabel(this.midlet.game.characterIndex())).toString(), this.panelWidth - 10 - this.charactersImage.getWidth());
				}
				else {
					this.messageLines = GameFonts.wrapText(new StringBuffer().append(GameFonts.text(129)).append(" \n ").append(GameFonts.formatLabel(this.midlet.game.characterIndex())).toString(), this.panelWidth - 4);
				}
				break;
			}
			case 7: {
				// An unfinished race explains its end: text 199 for damage at difficulty 2, text
				// 27 when fuel ran out, and text 87 otherwise. A finished or forced race gets
				// texts 125 and 29.
				if (this.playerCar.lap <= this.laps && !this.forcedEnd) {
					if (this.difficulty == 2 && this.playerCar.damageFraction() > 0.0f) {
						if (this.wideScreen) {
							this.messageLines = GameFonts.wrapText(GameFonts.text(199), this.panelWidth - this.girlImage.getWidth());
						}
						else {
							this.messageLines = GameFonts.wrapText(GameFonts.text(199), this.panelWidth - 4);
						}
					}
					else if (this.fuel <= -1.0f) {
						if (this.wideScreen) {
							this.messageLines = GameFonts.wrapText(GameFonts.text(27), this.panelWidth - this.girlImage.getWidth());
						}
						else {
							this.messageLines = GameFonts.wrapText(GameFonts.text(27), this.panelWidth - 4);
						}
					}
					else if (this.wideScreen) {
						this.messageLines = GameFonts.wrapText(GameFonts.text(87), this.panelWidth - this.girlImage.getWidth());
					}
					else {
						this.messageLines = GameFonts.wrapText(GameFonts.text(87), this.panelWidth - 4);
					}
				}
				else if (this.wideScreen) {
					this.messageLines = GameFonts.wrapText(new StringBuffer().append(GameFonts.text(125)).append(" \n ").append(GameFonts.text(29)).toString(), this.panelWidth - this.girlImage.getWidth());
				}
				else {
					this.messageLines = GameFonts.wrapText(new StringBuffer().append(GameFonts.text(125)).append(" \n ").append(GameFonts.text(29)).toString(), this.panelWidth - 4);
				}
				break;
			}
			case 14: {
				this.tmpArgs[0] = GameFonts.text(133);
				this.tmpArgs[1] = GameFonts.text(56 + (this.midlet.game.currentStage() - 1));
				this.messageLines = GameFonts.wrapText(GameFonts.format("{0} {1}", this.tmpArgs), this.panelWidth - 4);
				break;
			}
			case 15: {
				if (this.wideScreen) {
					this.messageLines = GameFonts.wrapText(new StringBuffer().append(GameFonts.text(128)).append(" \n ").append(this.midlet.game.bestScore()).toString(), this.panelWidth - this.trackImage.getWidth());
				}
				else {
					this.messageLines = GameFonts.wrapText(new StringBuffer().append(GameFonts.text(128)).append(" \n ").append(this.midlet.game.bestScore()).toString(), this.panelWidth - 4);
				}
				break;
			}
			case 9: {
				this.messageLines = GameFonts.wrapText(new StringBuffer().append(GameFonts.text(127)).append(" \n ").append(GameFonts.formatCount(this.midlet.game.nosLevel())).toString(), this.panelWidth - 4);
				break;
			}
			case 11: {
				this.messageLines = GameFonts.wrapText(GameFonts.text(130), this.panelWidth - 4);
				break;
			}
			case 12: {
				this.messageLines = GameFonts.wrapText(GameFonts.text(131), this.panelWidth - 4);
				break;
			}
			case 13: {
				this.messageLines = GameFonts.wrapText(GameFonts.text(132), this.panelWidth - 4);
				break;
			}
		}
	}

	/**
	 * Acts only on a fully open panel. Panel 7 goes to 8, or reports at once in practice. From 9
	 * to 15, each step opens its panel if midlet.game offers that feature and it is not the
	 * current panel, and otherwise moves on to the next; after 15 the result is reported. Setting
	 * returnState and phase 2 lets update slide the current panel shut and open the next.
	 */
	private void handleTransition(int state) {
		if (this.transitionPhase == 1) {
			switch (state) {
				case 7: {
					if (this.practice) {
						this.exitWithResult(this.won, this.winnings, this.trackId, this.playerCar.score, this.difficulty);
						break;
					}
					this.returnState = 8;
					this.transitionPhase = 2;
					this.stateTicks = 0;
					this.sendCommand((byte)5);
					break;
				}
				// The first press during the count-up only jumps the shown prize to its final
				// value. A later press either reports the result at once (won false) or
				// continues the chain at 9.
				case 8: {
					if (this.pendingPrize) {
						this.displayedWinnings = this.winnings;
						this.pendingPrize = false;
						break;
					}
					if (!this.won) {
						this.midlet.reportResult(this.won, this.winnings, this.trackId, this.playerCar.score, this.difficulty);
						break;
					}
					this.handleTransition(9);
					break;
				}
				case 9: {
					if (this.midlet.game.hasNosUpgrade() && this.state != 9) {
						this.returnState = 9;
						this.transitionPhase = 2;
						this.stateTicks = 0;
						this.setMenuText(this.returnState);
						this.sendCommand((byte)5);
						break;
					}
					this.handleTransition(10);
					break;
				}
				case 10: {
					if (this.midlet.game.hasCharacters() && this.state != 10) {
						this.returnState = 10;
						this.transitionPhase = 2;
						this.stateTicks = 0;
						this.setMenuText(this.returnState);
						this.sendCommand((byte)5);
						break;
					}
					this.handleTransition(11);
					break;
				}
				case 11: {
					if (this.midlet.game.hasEngine() && this.state != 11) {
						this.returnState = 11;
						this.transitionPhase = 2;
						this.stateTicks = 0;
						this.setMenuText(this.returnState);
						this.sendCommand((byte)5);
						break;
					}
					this.handleTransition(12);
					break;
				}
				case 12: {
					if (this.midlet.game.hasTires() && this.state != 12) {
						this.returnState = 12;
						this.transitionPhase = 2;
						this.stateTicks = 0;
						this.setMenuText(this.returnState);
						this.sendCommand((byte)5);
						break;
					}
					this.handleTransition(13);
					break;
				}
				case 13: {
					if (this.midlet.game.hasBrakes() && this.state != 13) {
						this.returnState = 13;
						this.transitionPhase = 2;
						this.stateTicks = 0;
						this.setMenuText(this.returnState);
						this.sendCommand((byte)5);
						break;
					}
					this.handleTransition(14);
					break;
				}
				case 14: {
					if (this.midlet.game.hasStages() && this.state != 14) {
						this.returnState = 14;
						this.transitionPhase = 2;
						this.stateTicks = 0;
						this.setMenuText(this.returnState);
						this.sendCommand((byte)5);
						break;
					}
					this.handleTransition(15);
					break;
				}
				case 15: {
					if (this.midlet.game.hasPreviewUpgrade() && this.state != 15) {
						this.returnState = 15;
						this.transitionPhase = 2;
						this.stateTicks = 0;
						this.setMenuText(this.returnState);
						this.sendCommand((byte)5);
						break;
					}
					this.midlet.reportResult(this.won, this.winnings, this.trackId, this.playerCar.score, this.difficulty);
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Uses the same slide geometry as the result panels. Once open, the girl is drawn at the lower
	 * right except over the scrolling list (17).
	 */
	private void drawMenuPanel(Graphics graphics) {
		int slide = this.panelHeight / 2 / 3;
		int panelLeft;
		int textCenter = (panelLeft = (this.getWidth() - this.panelWidth) / 2) + this.panelWidth / 2;
		int clipY = this.panelTop;
		int clipHeight = this.panelHeight;
		if (this.transitionPhase == 0) {
			clipY = this.panelTop + this.panelHeight / 2 - this.stateTicks * slide;
			clipHeight = slide * this.stateTicks * 2;
		}
		else if (this.transitionPhase == 2) {
			clipY = this.panelTop + this.stateTicks * slide;
			clipHeight = this.panelHeight - slide * this.stateTicks * 2;
		}
		graphics.setClip(panelLeft, clipY, this.panelWidth, clipHeight);
		graphics.drawImage(this.panelImage, panelLeft, this.panelTop, 20);
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(11861831);
		graphics.drawRect(panelLeft, clipY, this.panelWidth, clipHeight);
		if (this.transitionPhase == 1) {
			if (this.state != 17) {
				graphics.drawImage(this.girlImage, panelLeft + this.panelWidth, this.panelTop + this.panelHeight, 40);
			}
			GameFonts.setTextMode(false);
			int itemTop = this.panelTop + this.itemSpacing;
			switch (this.state) {
				case 6: {
					GameFonts.drawTextAligned(graphics, GameFonts.text(37), textCenter, this.panelTop + 2, 17);
					int menuTop = this.panelTop + (this.panelHeight - this.menuOptions.length * this.lineHeight) / 2;
					graphics.setColor(0);
					// The highlight box is the selected text's width plus 4.
					int highlightWidth = GameFonts.textWidth(this.menuOptions[this.selectedIndex]) + 4;
					graphics.fillRect(panelLeft + 2, menuTop + this.selectedIndex * this.lineHeight - 1, highlightWidth, this.lineHeight);
					for (int idx = 0;idx < this.menuOptions.length;++idx) {
						GameFonts.drawTextAligned(graphics, this.menuOptions[idx], panelLeft + 4, menuTop + idx * this.lineHeight, 20);
					}
					break;
				}
				case 16: {
					GameFonts.drawTextAligned(graphics, GameFonts.text(4), textCenter, this.panelTop + 2, 17);
					int highlightWidth = GameFonts.textWidth(this.menuOptions[this.selectedIndex]) + 8 + this.itemInset;
					int menuTop = this.panelTop + (this.panelHeight - this.menuOptions.length * this.lineHeight) / 2;
					graphics.setColor(0);
					graphics.fillRect(panelLeft + 2, menuTop + this.selectedIndex * this.lineHeight - 1, highlightWidth, this.lineHeight);
					for (int idx = 0;idx < this.menuOptions.length;++idx) {
						GameFonts.drawTextAligned(graphics, this.menuOptions[idx], panelLeft + 4, menuTop + idx * this.lineHeight, 20);
						boolean checked;
						// Each row's box shows soundOn for text 14 and vibrateOn for any other
						// row. The two navigation rows, text 207 or 215 and text 233, get no box,
						// and the selected row draws its box in the other colour so it shows on
						// the highlight.
						if (this.menuOptions[idx].equals(GameFonts.text(14))) {
							checked = this.midlet.soundOn;
						}
						else {
							checked = this.midlet.vibrateOn;
						}
						if (!this.menuOptions[idx].equals(GameFonts.text(207)) && !this.menuOptions[idx].equals(GameFonts.text(233)) && !this.menuOptions[idx].equals(GameFonts.text(215))) {
							int boxX = panelLeft + GameFonts.textWidth(this.menuOptions[idx]) + 4 + 2;
							int boxY = menuTop - 1 + idx * this.lineHeight + (this.lineHeight - this.itemInset) / 2;
							if (idx == this.selectedIndex) {
								graphics.setColor(16777215);
							}
							else {
								graphics.setColor(0);
							}
							graphics.drawRect(boxX, boxY, this.itemInset, this.itemInset);
							if (checked) {
								graphics.drawLine(boxX, boxY, boxX + this.itemInset, boxY + this.itemInset);
								graphics.drawLine(boxX, boxY + this.itemInset, boxX + this.itemInset, boxY);
							}
						}
					}
					break;
				}
				case 17: {
					GameFonts.drawTextAligned(graphics, GameFonts.text(5), textCenter, this.panelTop + 2, 17);
					// Shows up to visibleRows items, starting from offset selectedIndex.
					for (int idx = 0;idx < Math.min(this.menuItems.length, this.visibleRows);++idx) {
						GameFonts.drawTextAligned(graphics, this.menuItems[idx + this.selectedIndex], panelLeft + this.panelWidth / 2, itemTop + idx * this.lineHeight, 17);
					}
					break;
				}
				case 18: {
					GameFonts.drawTextAligned(graphics, GameFonts.text(159), textCenter, this.panelTop + 2, 17);
					for (int idx = 0;idx < this.menuOptions.length;++idx) {
						GameFonts.drawTextAligned(graphics, this.menuOptions[idx], panelLeft + 4, itemTop + idx * this.lineHeight, 20);
					}
					break;
				}
				case 19: {
					GameFonts.drawTextAligned(graphics, this.wideScreen ? GameFonts.text(207) : GameFonts.text(215), textCenter, this.panelTop + 2, 17);
					int barY = this.panelTop + this.lineHeight * 2;
					GameFonts.drawTextAligned(graphics, GameFonts.text(209), panelLeft + 2, barY, 20);
					GameFonts.drawTextAligned(graphics, GameFonts.text(208), panelLeft + this.panelWidth - 2, barY, 24);
					int lineY = barY + (this.lineHeight + 4);
					int lineX = panelLeft + 10;
					graphics.setColor(0);
					graphics.drawLine(lineX, lineY, lineX + this.listWidth, lineY);
					graphics.drawLine(lineX, lineY - 1, lineX, lineY + 1);
					graphics.drawLine(lineX + this.listWidth, lineY - 1, lineX + this.listWidth, lineY + 1);
					// The knob sits at the line centre plus selectedIndex tenths of listWidth.
					// With listWidth 146 each step is 14 pixels, so -5 is 70 pixels left of
					// centre.
					graphics.fillRect(lineX + this.listWidth / 2 + this.selectedIndex * (this.listWidth / 10) - 1, lineY - 3, 3, 6);
					break;
				}
				case 21: {
					GameFonts.drawTextAligned(graphics, GameFonts.text(233), textCenter, this.panelTop + 2, 17);
					int menuTop = this.panelTop + (this.panelHeight - this.menuOptions.length * this.lineHeight) / 2;
					graphics.setColor(0);
					int highlightWidth = GameFonts.textWidth(this.menuOptions[this.selectedIndex]) + 4;
					graphics.fillRect(panelLeft + 2, menuTop + this.selectedIndex * this.lineHeight - 1, highlightWidth, this.lineHeight);
					for (int idx = 0;idx < this.menuOptions.length;++idx) {
						GameFonts.drawTextAligned(graphics, this.menuOptions[idx], panelLeft + 4, menuTop + idx * this.lineHeight, 20);
					}
					break;
				}
			}
			GameFonts.setTextMode(true);
		}
	}

	/**
	 * The menu states are pause 6, options 16, list 17, 18 (whose selection ends the race), slider
	 * 19 and layout 21. update runs no physics in them.
	 */
	private boolean isMenuState() {
		if (this.state != 6 && this.state != 16 && this.state != 21 && this.state != 17 && this.state != 18 && this.state != 19) {
			return false;
		}
		return true;
	}

	/**
	 * The options menu always ends with the steering and control layout entries, so count starts
	 * at 2. State 18 lists wrapped text lines rather than choices.
	 */
	private void buildMenu() {
		switch (this.state) {
			case 16: {
				int count = 2;
				if (this.midlet.soundAvailable) {
					++count;
				}
				if (this.midlet.vibrateAvailable) {
					++count;
				}
				this.menuOptions = new String[count];
				int optionIdx = 0;
				if (this.midlet.soundAvailable) {
					this.menuOptions[optionIdx++] = GameFonts.text(14);
				}
				if (this.midlet.vibrateAvailable) {
					this.menuOptions[optionIdx++] = GameFonts.text(15);
				}
				this.menuOptions[optionIdx++] = this.wideScreen ? GameFonts.text(207) : GameFonts.text(215);
				this.menuOptions[optionIdx] = GameFonts.text(233);
				break;
			}
			case 6: {
				this.menuOptions = new String[4];
				this.menuOptions[0] = GameFonts.text(157);
				this.menuOptions[1] = GameFonts.text(4);
				this.menuOptions[2] = GameFonts.text(5);
				this.menuOptions[3] = GameFonts.text(159);
				break;
			}
			case 18: {
				this.menuOptions = GameFonts.wrapText(GameFonts.text(18), this.panelWidth - 2);
				break;
			}
			case 21: {
				this.menuOptions = new String[]{GameFonts.text(234), GameFonts.text(235)};
				break;
			}
		}
	}

	/**
	 * Acts on the highlighted option by comparing its text with the localized labels, so
	 * menuOptions must hold those same strings.
	 */
	private void selectItem() {
		switch (this.state) {
			case 6: {
				// Resume slides the pause panel shut and returns to savedState.
				if (this.menuOptions[this.selectedIndex].equals(GameFonts.text(157))) {
					this.returnState = this.savedState;
					this.transitionPhase = 2;
					this.stateTicks = 0;
					break;
				}
				if (this.menuOptions[this.selectedIndex].equals(GameFonts.text(4))) {
					this.state = 16;
					this.buildMenu();
					this.selectedIndex = 0;
					break;
				}
				if (this.menuOptions[this.selectedIndex].equals(GameFonts.text(5))) {
					this.state = 17;
					this.selectedIndex = 0;
					break;
				}
				if (this.menuOptions[this.selectedIndex].equals(GameFonts.text(159))) {
					this.state = 18;
					this.buildMenu();
					this.selectedIndex = 0;
					break;
				}
				break;
			}
			case 16: {
				if (this.menuOptions[this.selectedIndex].equals(GameFonts.text(14))) {
					// Sound is toggled on the midlet and the local flag is refreshed, so
					// sendCommand follows the change at once.
					this.midlet.setSoundOn(!this.midlet.soundOn);
					this.soundOn = this.midlet.soundOn;
					break;
				}
				if (this.menuOptions[this.selectedIndex].equals(GameFonts.text(15))) {
					this.midlet.setVibrateOn(!this.midlet.vibrateOn);
					break;
				}
				if (this.menuOptions[this.selectedIndex].equals(GameFonts.text(207)) || this.menuOptions[this.selectedIndex].equals(GameFonts.text(215))) {
					this.state = 19;
					// On entry the slider index is sensitivity / 2, truncated, and selecting
					// writes 2 * index back. Values therefore run from -10 to 10 in steps of 2,
					// and 7.0 becomes 3 and then 6.0.
					this.selectedIndex = (int)(this.midlet.steerSensitivity / 2.0f);
					break;
				}
				if (this.menuOptions[this.selectedIndex].equals(GameFonts.text(233))) {
					this.state = 21;
					this.buildMenu();
					this.selectedIndex = 0;
					break;
				}
				break;
			}
			case 19: {
				this.midlet.steerSensitivity = 2.0f * this.selectedIndex;
				this.playerCar.snap();
				this.state = 16;
				this.selectedIndex = 0;
				this.buildMenu();
				return;
			}
			case 18: {
				// Quitting reports a loss with no winnings.
				this.exitWithResult(false, 0, this.trackId, this.playerCar.score, this.difficulty);
				break;
			}
			case 21: {
				// Picking the option that matches the current layout changes nothing. Afterwards
				// the panel size, viewport and camera projection are rebuilt as in the constructor
				// before returning to the options menu.
				if (this.menuOptions[this.selectedIndex].equals(GameFonts.text(234))) {
					if (this.midlet.invertedControls) {
						this.midlet.setInverted(false);
					}
				}
				else if (this.menuOptions[this.selectedIndex].equals(GameFonts.text(235)) && !this.midlet.invertedControls) {
					this.midlet.setInverted(true);
				}
				this.maxBar = (byte)Math.min(this.getWidth() - 20, 127);
				this.barWidth = (byte)Math.min(this.getWidth() / 5, 40);
				this.panelHeight = Math.min(Math.max(2 + (this.menuItems.length + 2) * this.lineHeight, this.lineHeight + 4 + this.girlImage.getHeight()), this.getHeight() - (this.hudHeight + 10));
				this.panelWidth = Math.min(this.getWidth() - 10, 166);
				this.listWidth = this.panelWidth - 20;
				int[] pixels = new int[this.panelWidth * this.panelHeight];
				for (int idx = 0;idx < pixels.length;++idx) {
					pixels[idx] = -2434342;
				}
				this.panelImage = Image.createRGBImage(pixels, this.panelWidth, this.panelHeight, true);
				this.wideScreen = this.getHeight() >= 280;
				if (this.midlet.fullScreen) {
					this.viewportY = 50;
					this.viewportHeight = this.getHeight() - 100;
				}
				else {
					this.viewportY = 0;
					this.viewportHeight = this.getHeight();
				}
				this.cameraController.setCamera(this.world.getActiveCamera(), this.getWidth(), this.viewportHeight);
				this.state = 16;
				this.selectedIndex = 0;
				this.buildMenu();
				break;
			}
		}
	}

	/**
	 * Back climbs one level. The pause menu resumes the race with a slide, options, the list and
	 * 18 return to the pause menu, and the slider and layout menus return to options.
	 */
	private void goBack() {
		switch (this.state) {
			case 6: {
				this.returnState = this.savedState;
				this.transitionPhase = 2;
				this.stateTicks = 0;
				break;
			}
			case 16:
			case 17:
			case 18: {
				this.state = 6;
				this.selectedIndex = 0;
				this.buildMenu();
				break;
			}
			case 19:
			case 21: {
				this.state = 16;
				this.selectedIndex = 0;
				this.buildMenu();
				break;
			}
		}
	}

	/**
	 * Bit i of the chosen mask shows or hides checkpoint mesh i. Nothing is done in the demo,
	 * and callers run it only when hasSectors is set, since only then do the meshes exist.
	 */
	private void setSectorMask(int mask) {
		if (!this.demo) {
			for (int bit = 0;bit < 6;++bit) {
				if ((GameFonts.sectorMasks[mask] & 1 << bit) > 0) {
					this.checkpointMeshes[bit].setRenderingEnable(true);
				}
				else {
					this.checkpointMeshes[bit].setRenderingEnable(false);
				}
			}
			return;
		}
	}

	/**
	 * Picks the soft key labels for each state as text ids, with -1 for none. The racing states
	 * draw no footer.
	 */
	private void drawFooter(Graphics graphics) {
		switch (this.state) {
			case 16:
			case 19:
			case 21: {
				this.drawSoftKeys(graphics, 10, 11);
				return;
			}
			case 17: {
				this.drawSoftKeys(graphics, -1, 11);
				return;
			}
			case 18: {
				this.drawSoftKeys(graphics, 8, 9);
				return;
			}
			case 6: {
				this.drawSoftKeys(graphics, 10, 11);
				return;
			}
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15: {
				this.drawSoftKeys(graphics, 22, -1);
				return;
			}
		}
	}

	/**
	 * Draws a band hudHeight tall at the bottom with a line above it. The left label uses
	 * BOTTOM|LEFT (36) and the right label BOTTOM|RIGHT (40).
	 */
	private void drawSoftKeys(Graphics graphics, int leftId, int rightId) {
		graphics.setColor(16777215);
		graphics.fillRect(0, this.getHeight() - this.hudHeight, this.getWidth(), this.hudHeight);
		graphics.setColor(0);
		graphics.drawLine(0, this.getHeight() - this.hudHeight - 1, this.getWidth(), this.getHeight() - this.hudHeight - 1);
		graphics.setFont(GameFonts.currentFont());
		if (leftId != -1) {
			graphics.drawString(GameFonts.text(leftId), 2, this.getHeight() - 1, 36);
		}
		if (rightId != -1) {
			graphics.drawString(GameFonts.text(rightId), this.getWidth() - 2, this.getHeight() - 1, 40);
		}
	}
}
