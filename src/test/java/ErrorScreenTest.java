import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorScreenTest {
	@Test
	public void aFailedLoadShowsTheErrorAndAKeyLeavesTheGame() throws Exception {
		final GameMidlet midlet = Phone.start(0);
		// A track with no line data fails to load.
		TrackTables.tracks[0] = 9;
		Phone.key(Phone.SELECT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				Object race = Phone.field(midlet, "race");
				return race != null && ((Byte) Phone.field(race, "state")).byteValue() == 20 && Phone.field(midlet, "raceReady").equals(Boolean.TRUE);
			}
		});
		String[] lines = (String[]) Phone.field(Phone.field(midlet, "race"), "messageLines");
		assertTrue(lines[0].startsWith("java.lang."));
		Phone.key(Phone.DOWN);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.field(midlet, "running").equals(Boolean.FALSE);
			}
		});
	}
}
