/*
 * Paints every race state without showing the race on screen. Each RaceScreen is built directly on
 * the shared canvas, stepped with update and key calls, and painted into an off-screen Image after
 * each step. paint counts each state byte it sees in seen, and drawEveryScreen asserts that every
 * listed state was painted at least once. The canvas size is overwritten for the run and restored
 * in finally, along with the career event. For every event the test drives the race, its pause
 * menus and its result panels, then runs the demo, then a failed load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every screen a race shows is drawn, on a narrow and on a wide phone, with no exception.
 */
public class ScreensTest {
	private static GameMidlet midlet;
	private static GameCanvas2 canvas;
	private RaceScreen race;
	private Graphics graphics;
	/**
	 * Indexed by state byte for states 0 to 21. JUnit makes a new instance for each test, so each
	 * screen size counts from zero.
	 */
	private int[] seen = new int[22];

	@BeforeClass
	public static void startPhone() throws Exception {
		midlet = Phone.start(0);
		canvas = (GameCanvas2) Phone.field(midlet, "canvas");
	}

	@Test
	public void everyScreenDrawsAt176x220() throws Exception {
		drawEveryScreen(176, 220);
	}

	@Test
	public void everyScreenDrawsAt240x320() throws Exception {
		drawEveryScreen(240, 320);
	}

	private void drawEveryScreen(int width, int height) throws Exception {
		int oldWidth = canvas.width;
		int oldHeight = canvas.height;
		canvas.width = width;
		canvas.height = height;
		graphics = Image.createImage(width, height).getGraphics();
		TextMenu menu = (TextMenu) Phone.field(midlet, "menu");
		// The menu is painted once at the new size as well, before any race.
		menu.paint(graphics);
		try {
			for (int event = 0; event < TrackTables.tracks.length; event++) {
				// The award panels follow the career's current event, as in a race from the menu.
				midlet.game.event = event;
				race(event, false);
				pauseMenus();
				results();
				race.release();
			}
			race(TrackTables.DEMO_EVENT, true);
			race.release();
			// A track with no line data fails to load: the error screen.
			byte track = TrackTables.tracks[0];
			// The swapped track value holds only while the race is built. It is restored before
			// painting, so later runs see the real table.
			TrackTables.tracks[0] = 9;
			race = Phone.race(midlet, 0, false, false);
			TrackTables.tracks[0] = track;
			paint();
		} finally {
			// These resets run even when a step fails, so the shared midlet and canvas are
			// restored. race here is the last one built.
			midlet.game.event = 0;
			race.release();
			canvas.width = oldWidth;
			canvas.height = oldHeight;
		}
		// State 5 is not listed, so it need not be reached.
		int[] states = {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};
		for (int i = 0; i < states.length; i++) {
			assertTrue("state " + states[i], seen[states[i]] > 0);
		}
	}

	private void paint() throws Exception {
		race.paint(graphics);
		seen[((Byte) Phone.field(race, "state")).byteValue()]++;
	}

	private void tick(int updates) throws Exception {
		for (int i = 0; i < updates; i++) {
			race.update();
			paint();
		}
	}

	private void press(int key) throws Exception {
		// Acts on the RaceScreen directly through keyToAction and releaseKey rather than the
		// phone's key events, with one update and paint after each.
		race.keyToAction(key);
		tick(1);
		race.releaseKey(key);
		tick(1);
	}

	/**
	 * Loading, the sweep skipped, the countdown, and the race under way.
	 */
	private void race(int event, boolean demo) throws Exception {
		// Built like Phone.race but on this test's canvas, with autoSteer true. The paint before
		// init covers the loading screen.
		race = new RaceScreen(midlet, canvas, null, (int[][][]) Phone.field(midlet, "keys"), 0, TrackTables.playerCars[event], TrackTables.rivalCars[event], (byte) event, demo, false, false, false, true);
		race.activate();
		paint();
		race.init();
		paint();
		if (!demo) {
			press(Phone.UP);
		}
		// The demo gets 80 updates and a race gets 40 to reach state 3, which is asserted next.
		tick(demo ? 80 : 40);
		assertEquals(3, ((Byte) Phone.field(race, "state")).byteValue());
		// For events with rivals, the popup is also drawn for one update.
		if (!demo && TrackTables.rivals[event] > 0) {
			race.showPopup();
			tick(1);
		}
	}

	/**
	 * Opens the pause menu and walks its sub-screens, with each RIGHT_SOFT stepping back out. The
	 * final SELECT leaves the menu, and the four updates after it are painted too.
	 */
	private void pauseMenus() throws Exception {
		press(Phone.LEFT_SOFT);
		tick(4);
		press(Phone.DOWN);
		press(Phone.SELECT);
		press(Phone.UP);
		press(Phone.SELECT);
		press(Phone.RIGHT_SOFT);
		press(Phone.UP);
		press(Phone.UP);
		press(Phone.SELECT);
		press(Phone.SELECT);
		press(Phone.RIGHT_SOFT);
		press(Phone.DOWN);
		press(Phone.DOWN);
		press(Phone.SELECT);
		press(Phone.RIGHT_SOFT);
		press(Phone.UP);
		press(Phone.SELECT);
		press(Phone.RIGHT_SOFT);
		press(Phone.SELECT);
		tick(4);
	}

	/**
	 * The race ended as won, then every panel its awards bring, up to the last one.
	 */
	private void results() throws Exception {
		// Forces the end state 4 as a won, forced end with negative fuel, so the result panels
		// follow without racing.
		Phone.setField(race, "state", new Byte((byte) 4));
		Phone.setField(race, "won", Boolean.TRUE);
		Phone.setField(race, "forcedEnd", Boolean.TRUE);
		Phone.setField(race, "fuel", new Float(-2.0f));
		paint();
		tick(5);
		for (int i = 0; i < 8; i++) {
			byte state = ((Byte) Phone.field(race, "state")).byteValue();
			// A panel above 8 with no later award panel is the last one, so the loop stops before
			// pressing past it. Eight presses cap the loop.
			boolean last = state > 8 && !hasLaterPanel(state);
			if (last) {
				break;
			}
			press(Phone.SELECT);
			tick(8);
		}
	}

	/**
	 * Panels 9 to 15 map in order onto the seven awards listed, so panel p belongs to awards[p -
	 * 9]. For state 10, panels 11 to 15 are checked.
	 */
	private boolean hasLaterPanel(int state) {
		Career career = midlet.game;
		boolean[] awards = {career.hasNosUpgrade(), career.hasCharacters(), career.hasEngine(), career.hasTires(), career.hasBrakes(), career.hasStages(), career.hasPreviewUpgrade()};
		for (int panel = state + 1; panel <= 15; panel++) {
			if (awards[panel - 9]) {
				return true;
			}
		}
		return false;
	}
}
