/*
 * Builds TrackLine objects from a name and a byte and checks how setCenter, setCar and pointAt
 * place and index their points. The names join a track number, a lane of 1 or 2, and the same
 * number that is passed as the byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrackLineTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start(0);
	}

	@Test
	public void setCenterEndsTheLapLineAtThePointNearestTheStart() {
		TrackLine line = new TrackLine("1_1_10", (byte) 10);
		float[] point = new float[2];
		line.setCenter(0.0f, 31.0f);
		line.pointAt(line.count - 1, point);
		assertEquals(30.1f, point[1], 0.01f);
		line.pointAt(0, point);
		assertEquals(40.1f, point[1], 0.01f);
		// Index -1 wraps to the last point, and a position just past it, (0.5, 30), falls in the
		// last sector.
		assertEquals(line.count - 1, line.sectorAt(0.5f, 30.0f));
		line.pointAt(-1, point);
		assertEquals(30.1f, point[1], 0.01f);
	}

	@Test
	public void setCarMovesBothEdgesInwardByTheHalfWidth() {
		TrackLine left = new TrackLine("1_1_0", (byte) 0);
		TrackLine right = new TrackLine("1_1_1", (byte) 1);
		float[] a = new float[2];
		float[] b = new float[2];
		left.pointAt(2, a);
		right.pointAt(2, b);
		float before = Math.abs(a[0] - b[0]);
		left.setCar(0);
		right.setCar(0);
		left.pointAt(2, a);
		right.pointAt(2, b);
		// Each edge moves inward by statsTable[0][3], so the gap between them shrinks by twice
		// that.
		assertEquals(before - 2.0f * GameFonts.statsTable[0][3], Math.abs(a[0] - b[0]), 0.01f);
	}

	@Test
	public void everyLineThatTheEventsLoadHasPoints() {
		for (int event = 0; event < TrackTables.tracks.length; event++) {
			int track = TrackTables.tracks[event];
			int lane = TrackTables.twoCars[event] ? 2 : 1;
			assertTrue(new TrackLine(track + "_1_0", (byte) 0).count > 0);
			assertTrue(new TrackLine(track + "_" + lane + "_2", (byte) 2).count > 0);
			assertTrue(new TrackLine(track + "_" + lane + "_10", (byte) 10).count > 0);
			assertTrue(new TrackLine(track + "_" + lane + "_9", (byte) 9).count > 0);
		}
		assertEquals(12, new TrackLine("2_2_12", (byte) 12).count);
	}
}
