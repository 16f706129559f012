/*
 * Drives one midlet, started in @BeforeClass and shared by every test, through its menu and races
 * by pressing keys and reading private fields by reflection. Before each test, backAtTheMenu waits
 * until no race exists and the canvas shows the menu screen, then puts the selection back on row
 * 0. Because of this, choose can count its DOWN presses from the top. The helpers race, state and
 * waitForState read the race field afresh on each call, because it is null at the menu and a new
 * object for each start. Race tests leave through quit or, for the demo, a key, so the next test
 * finds the menu again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu and the race as a player reaches them, with keys on the running game.
 */
public class MenuTest {
	private static GameMidlet midlet;
	private static Object menu;

	@BeforeClass
	public static void startPhone() throws Exception {
		midlet = Phone.start(0);
		menu = Phone.field(midlet, "menu");
	}

	@Before
	public void backAtTheMenu() throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return race() == null && Phone.field(Phone.field(midlet, "canvas"), "screen") == menu;
			}
		});
		// Row 0 is the starting point that choose counts its DOWN presses from.
		Phone.setField(menu, "selected", new Integer(0));
	}

	private static RaceScreen race() throws Exception {
		return (RaceScreen) Phone.field(midlet, "race");
	}

	private static byte state() throws Exception {
		return ((Byte) Phone.field(race(), "state")).byteValue();
	}

	/**
	 * Waits until a race exists, the midlet has raceReady set, and the race's state byte equals
	 * the given one, all within the 30-second limit of Phone.waitFor.
	 */
	private static void waitForState(final int state) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return race() != null && Phone.field(midlet, "raceReady").equals(Boolean.TRUE) && state() == state;
			}
		});
	}

	/**
	 * With the rows used here, 0 and 1 start races, 2 starts the demo and 3 toggles the sound.
	 */
	private static void choose(int row) throws Exception {
		for (int i = 0; i < row; i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.SELECT);
	}

	@Test
	public void theStartShowsTheMenuAndQueuesTheIntroThatFollowsTheLowTone() throws Exception {
		// At start, music and sound are both on and the intro waits for the first tone to end.
		// Passing a synthetic endOfMedia event to playerUpdate clears introPending and starts the
		// music.
		assertTrue(midlet.musicEnabled && midlet.soundOn);
		SoundPlayer sound = (SoundPlayer) Phone.field(midlet, "soundPlayer");
		assertEquals(Boolean.TRUE, Phone.field(sound, "introPending"));
		sound.playerUpdate(null, "endOfMedia", null);
		assertEquals(Boolean.FALSE, Phone.field(sound, "introPending"));
		assertEquals(Boolean.TRUE, Phone.field(sound, "musicPlaying"));
	}

	@Test
	public void upAndDownMoveWithWrapAround() throws Exception {
		// UP from row 0 wraps to row 4, the last row, and two DOWN presses wrap past it to row 1.
		Phone.key(Phone.UP);
		assertEquals(new Integer(4), Phone.field(menu, "selected"));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		assertEquals(new Integer(1), Phone.field(menu, "selected"));
	}

	@Test
	public void theSoundRowTogglesTheSound() throws Exception {
		// Each select on row 3 flips soundOn, so the second select restores it for the tests that
		// follow.
		choose(3);
		assertFalse(midlet.soundOn);
		Phone.key(Phone.SELECT);
		assertTrue(midlet.soundOn);
	}

	@Test
	public void theDemoRacesTwoAutoCarsAndItsLastLapOrAnyKeyReturnsToTheMenu() throws Exception {
		choose(2);
		waitForState(3);
		assertTrue(race().demo);
		assertTrue(Phone.field(race(), "playerCar") instanceof AutoCar);
		// Ended as its last lap ends it, the demo leaves no key held in the menu: one select acts.
		midlet.returnToMenu();
		backAtTheMenu();
		Phone.setField(menu, "selected", new Integer(2));
		Phone.key(Phone.SELECT);
		assertNotNull(race());
		waitForState(3);
		// Any key in the running demo, here DOWN, returns to the menu, and music is enabled again
		// there.
		Phone.key(Phone.DOWN);
		backAtTheMenu();
		assertTrue(midlet.musicEnabled);
	}

	@Test
	public void aRaceSkipsTheSweepOnAccelerateCountsDownAndGoes() throws Exception {
		choose(0);
		waitForState(1);
		// Starting a real race turns music off.
		assertFalse(midlet.musicEnabled);
		Phone.key(Phone.UP);
		// UP leaves state 1 at once. Either 2 or 3 is accepted, because the race may have moved on
		// again by the time state() reads it.
		assertTrue(state() == 2 || state() == 3);
		waitForState(3);
		// Once the race runs, its message is text 25, which GameFontsTest shows to be "GO!".
		assertEquals(GameFonts.text(25), Phone.field(race(), "messageText"));
		quit();
	}

	/**
	 * Pause, Quit, then confirm: the race is reported lost and the menu returns.
	 */
	private static void quit() throws Exception {
		Phone.key(Phone.LEFT_SOFT);
		waitForState(6);
		// One UP from where the pause menu opens reaches Quit. SELECT there asks for confirmation
		// (state 18), and the second SELECT gives it.
		Phone.key(Phone.UP);
		Phone.key(Phone.SELECT);
		assertEquals(18, state());
		Phone.key(Phone.SELECT);
	}

	@Test
	public void thePauseMenuOpensTheOptionsAndTheControlLayout() throws Exception {
		choose(0);
		waitForState(1);
		Phone.key(Phone.LEFT_SOFT);
		waitForState(6);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT);
		// DOWN then SELECT in the pause menu (state 6) opens the options list (state 16), whose
		// last entry is text 233. UP wraps to that entry, and SELECT opens state 21.
		assertEquals(16, state());
		String[] options = (String[]) Phone.field(race(), "menuOptions");
		assertEquals(GameFonts.text(233), options[options.length - 1]);
		Phone.key(Phone.UP);
		Phone.key(Phone.SELECT);
		// In state 21 the second row sets invertedControls and returns to state 16. RIGHT_SOFT
		// then steps back to the pause menu.
		assertEquals(21, state());
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT);
		assertTrue(midlet.invertedControls);
		assertEquals(16, state());
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(6, state());
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT);
		assertEquals(17, state());
		// RIGHT_SOFT leaves state 17 for the pause menu, and the following SELECT takes the race
		// back to state 1.
		Phone.key(Phone.RIGHT_SOFT);
		Phone.key(Phone.SELECT);
		waitForState(1);
		// invertedControls lives on the shared midlet, so it is turned back off before the other
		// tests run.
		midlet.setInverted(false);
		Career career = midlet.game;
		quit();
		backAtTheMenu();
		// A quit race is reported lost, so the career object stays the same and its event stays at
		// 0.
		assertSame(career, midlet.game);
		assertEquals(0, career.event);
	}

	@Test
	public void hidingTheGameInARaceOpensThePauseMenu() throws Exception {
		choose(1);
		waitForState(1);
		Phone.key(Phone.UP);
		waitForState(3);
		Object canvas = Phone.field(midlet, "canvas");
		// Making a Form current hides the game canvas. The race must react to that by opening the
		// pause menu (state 6).
		Display.getDisplay(midlet).setCurrent(new Form("call"));
		waitForState(6);
		Display.getDisplay(midlet).setCurrent((GameCanvas2) canvas);
		// After the canvas is shown again, SELECT in the pause menu as it opened resumes the race
		// to state 3.
		Phone.key(Phone.SELECT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return state() == 3;
			}
		});
		quit();
		backAtTheMenu();
		// Once the menu is back, the midlet's race field is cleared to null.
		assertNull(race());
	}
}
