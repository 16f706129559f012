import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Group;

import org.junit.Test;

public class ErrorScreenTest {
	@Test
	public void aFailedLoadShowsTheErrorAndAKeyLeavesTheGame() throws Exception {
		final GameMidlet midlet = Phone.start(0);
		// A car model that another scene still holds fails the load before the player's car exists.
		Group holder = new Group();
		holder.addChild(GameFonts.carGroups[0]);
		assertEquals(new Byte((byte) 20), Phone.field(Phone.race(midlet, 0, false, false), "state"));
		holder.removeChild(GameFonts.carGroups[0]);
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
