/*
 * Checks the game's text helpers on a started phone: texts looked up by id, numbered placeholders
 * filled in, text wrapped to a pixel width, and the angle helper. Each test calls the static
 * GameFonts methods directly and compares their results.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameFontsTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start(0);
	}

	@Test
	public void textsComeFromTheTableByIdAndUnusedIdsAreBlank() {
		assertEquals("GO!", GameFonts.text(25));
		assertEquals("Inverted", GameFonts.text(235));
		assertEquals("", GameFonts.text(1));
		assertEquals("", GameFonts.text(999));
		assertEquals("Race", TextMenu.texts[0][0]);
		assertEquals("Exit", TextMenu.texts[4][0]);
	}

	@Test
	public void formatFillsNumberedArguments() {
		assertEquals("2/3", GameFonts.format("{0}/{1}", new Object[] {"2", "3"}));
		assertEquals("b a", GameFonts.format("{1} {0}", new Object[] {"a", "b"}));
		assertEquals("Level 2", GameFonts.formatCount(2));
		// formatDiff reads its argument as thousandths with two decimals, so 1250 gives 1.25 and
		// 50 gives 0.05.
		assertEquals("1.25", GameFonts.formatDiff(1250));
		assertEquals("0.05", GameFonts.formatDiff(50));
	}

	@Test
	public void wrapTextBreaksAtSpacesAtMarkersAndInsideLongWords() {
		// The width fits exactly "aaaa bbbb", so the third word must move to a second line.
		int width = GameFonts.textWidth("aaaa bbbb");
		assertArrayEquals(new String[] {"aaaa bbbb", "cccc"}, GameFonts.wrapText("aaaa bbbb cccc", width));
		// The newline acts as a break marker, and the spaces around it are kept in neither line.
		assertArrayEquals(new String[] {"a", "b"}, GameFonts.wrapText("a \n b", width));
		// A word wider than the width is split inside the word, and every piece must still fit.
		String[] lines = GameFonts.wrapText("java.lang.NullPointerException:", GameFonts.textWidth("java.lang"));
		assertTrue(lines.length > 2);
		for (int i = 0; i < lines.length; i++) {
			assertTrue(GameFonts.textWidth(lines[i]) <= GameFonts.textWidth("java.lang"));
		}
	}

	@Test
	public void angleToMeasuresFromZTowardXInEveryQuadrant() {
		// angleTo(x, z, false) gives degrees from +z toward +x: (1, -1) is 135 and (-1, 1) is -45.
		// With true it gives radians, matching atan2(x, z).
		assertEquals(0.0f, GameFonts.angleTo(0.0f, 1.0f, false), 0.2f);
		assertEquals(90.0f, GameFonts.angleTo(1.0f, 0.0f, false), 0.2f);
		assertEquals(-45.0f, GameFonts.angleTo(-1.0f, 1.0f, false), 0.2f);
		assertEquals(135.0f, GameFonts.angleTo(1.0f, -1.0f, false), 0.2f);
		assertEquals((float) Math.atan2(-3.0, -4.0), GameFonts.angleTo(-3.0f, -4.0f, true), 0.005f);
	}
}
