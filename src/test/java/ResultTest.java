/*
 * Runs real races from the menu and ends each one with key 0, recording which result panels
 * appear. raceAndEnd returns the distinct panel states in the order first seen, and presses SELECT
 * only while a panel's transitionPhase is 1. The won race must move the career on, while the
 * practice row must leave it as it was. Both tests share one midlet, so the practice test reads
 * the event and upgrades before racing and compares against those values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Races ended with key 0 (switch bit 4), with no damage (bit 1), and what their results do.
 */
public class ResultTest {
	private static GameMidlet midlet;
	/**
	 * Filled by raceAndEnd while the race runs, in this order: noDamage, noFuel, autoSteer.
	 */
	private static boolean[] switchesSeen;

	@BeforeClass
	public static void startPhone() throws Exception {
		// 1 << 4 | 1 << 1 is 18, with bits 4 and 1 set. Phone.start writes it into the jad's
		// Race-Switches property.
		midlet = Phone.start(1 << 4 | 1 << 1);
	}

	@Before
	public void backAtTheMenu() throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return race() == null;
			}
		});
		Phone.setField(Phone.field(midlet, "menu"), "selected", new Integer(0));
	}

	private static RaceScreen race() throws Exception {
		return (RaceScreen) Phone.field(midlet, "race");
	}

	private static byte state() throws Exception {
		RaceScreen race = race();
		// -1 stands for no race, so the waits can keep polling while the race field is null.
		return race == null ? -1 : ((Byte) Phone.field(race, "state")).byteValue();
	}

	/**
	 * Starts the menu row's race, ends it with key 0 once it runs, and presses Next on each
	 * result panel until the menu returns. Gives the panels seen.
	 */
	private static Vector raceAndEnd(int row) throws Exception {
		for (int i = 0; i < row; i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.SELECT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return state() == 1 && Phone.field(midlet, "raceReady").equals(Boolean.TRUE);
			}
		});
		Phone.key(Phone.UP);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return state() == 3;
			}
		});
		switchesSeen = new boolean[] {race().noDamage, Phone.field(race(), "noFuel").equals(Boolean.TRUE), Phone.field(race(), "autoSteer").equals(Boolean.TRUE)};
		Phone.key('0');
		Vector panels = new Vector();
		// At most 400 rounds of about 50 ms plus key time. The loop ends as soon as the race field
		// is null.
		for (int i = 0; i < 400 && race() != null; i++) {
			byte state = state();
			// A panel counts only in states 7 to 15 while transitionPhase is 1, and SELECT is
			// pressed only then. A state is added once even if it is seen again.
			if (state >= 7 && state <= 15 && ((Byte) Phone.field(race(), "transitionPhase")).byteValue() == 1) {
				if (!panels.contains(new Integer(state))) {
					panels.addElement(new Integer(state));
				}
				Phone.key(Phone.SELECT);
			}
			Thread.sleep(50);
		}
		return panels;
	}

	@Test
	public void aWonRaceShowsThePanelsOfItsAwardsAndMovesTheCareerOn() throws Exception {
		Vector panels = raceAndEnd(0);
		// The won first event shows panels 7 to 10, moves the event to 1, leaves an upgrade mask
		// holding only bit 3, and selects character 1.
		assertEquals("[7, 8, 9, 10]", panels.toString());
		assertEquals(1, midlet.game.event);
		assertEquals(1 << 3, midlet.game.upgrades());
		assertEquals(1, midlet.game.characterIndex());
	}

	@Test
	public void aPracticeLeavesFromTheFirstPanelAndKeepsTheCareer() throws Exception {
		int event = midlet.game.event;
		int upgrades = midlet.game.upgrades();
		Vector panels = raceAndEnd(1);
		// The practice leaves after panel 7, running with noDamage set but neither noFuel nor
		// autoSteer.
		assertEquals("[7]", panels.toString());
		assertTrue(switchesSeen[0] && !switchesSeen[1] && !switchesSeen[2]);
		assertEquals(event, midlet.game.event);
		assertEquals(upgrades, midlet.game.upgrades());
	}
}
