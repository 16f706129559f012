/*
 * Tests of Career against the shipped event tables in TrackTables. The tests cover what a win or a
 * loss reports and check that the three events between them use every mode and every award bit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
	@Test
	public void aWinBringsTheAwardsTheBestScoreAndTheNextEvent() {
		Career career = new Career();
		// A new career is at event 0, whose awards are NOS and character but not the engine.
		assertTrue(career.hasNosUpgrade() && career.hasCharacters() && !career.hasEngine());
		assertEquals(1, career.nosLevel());
		// The first win pays its 300, moves on to event 1, and sets upgrades to 8. The has-checks
		// then follow event 1's awards: engine, tires and preview.
		career.reportResult(true, 300, 512);
		assertEquals(300, career.money);
		assertEquals(1, career.event);
		assertEquals(1 << 3, career.upgrades());
		assertEquals(1, career.characterIndex());
		assertTrue(career.hasEngine() && career.hasTires() && career.hasPreviewUpgrade());
		assertEquals(2, career.selectedTrack());
		// The second win adds 3 to the upgrades, 8 | 3 = 11, and moves on to event 2.
		career.reportResult(true, 0, 700);
		assertEquals(1 << 3 | 3, career.upgrades());
		assertEquals(2, career.event);
		assertEquals(2, career.selectedTrack());
		career.reportResult(true, 0, 900);
		assertEquals(900, career.bestScore());
		// Scores of 900, 800 and 850 reported on the last event leave 800, the lowest of the
		// three, as the best score. After five wins the upgrades are 8 | 7 = 15.
		career.reportResult(true, 0, 800);
		career.reportResult(true, 0, 850);
		assertEquals(800, career.bestScore());
		assertEquals(1 << 3 | 7, career.upgrades());
	}

	@Test
	public void aLossKeepsTheEventAndItsAwardsButPaysTheWinnings() {
		Career career = new Career();
		// A loss still pays the winnings but keeps event 0 and gives no upgrades and no new
		// character.
		career.reportResult(false, 120, 400);
		assertEquals(0, career.event);
		assertEquals(120, career.money);
		assertEquals(0, career.upgrades());
		assertEquals(0, career.characterIndex());
	}

	@Test
	public void theShippedEventsReachEveryBranch() {
		Career career = new Career();
		int awards = 0;
		boolean[] modes = new boolean[3];
		for (int event = 0; event < TrackTables.tracks.length; event++) {
			modes[career.difficultyOf(event)] = true;
			awards |= TrackTables.awards[event];
			assertFalse(career.hasSectorData(event));
			// Mode 1 needs laps times stride reward entries, and the other modes one per lap. For
			// example event 1 needs 2 × 3 = 6, event 0 needs 3 and event 2 needs 2, matching the
			// row lengths.
			int entries = career.difficultyOf(event) == 1 ? career.lapsOf(event) * career.rewardStride(event) : career.lapsOf(event);
			assertEquals(entries, TrackTables.rewards[event].length);
		}
		assertTrue(modes[0] && modes[1] && modes[2]);
		// 127 sets all seven award bits, from 1 to 64.
		assertEquals(127, awards);
		assertTrue(career.hasTwoCars(1) && !career.hasTwoCars(0));
		assertTrue(career.rivalCountOf(0) > 0 && career.rivalCountOf(1) == 0);
		assertTrue(career.trackIdOf(0) < 3 && career.trackIdOf(2) >= 3);
		assertEquals(1, career.trackIdOf(TrackTables.DEMO_EVENT));
	}
}
