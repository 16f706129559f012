import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * Shared fonts, texts, images, M3G helpers and tables.
 */
public final class GameFonts {
	private static final int COUNT_TEXT = 42;
	private static final int LABEL_TEXT = 60;
	private static final int CAR_COUNT = 3;

	/**
	 * Line id is text id; unused ids are blank lines.
	 */
	private static final String[] texts = readLines("/texts.txt");
	private static final Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static Font font = hudFont;

	public static final Command backCommand = new Command(text(11), Command.BACK, 0);
	public static Image iconImage;
	/**
	 * Per car: top speed, acceleration, collision reach, half width.
	 */
	public static final float[][] statsTable = {
		{30.0f, 12.0f, 3.0f, 1.0f},
		{28.0f, 11.0f, 3.0f, 1.0f},
		{29.0f, 12.5f, 3.2f, 1.1f},
	};
	/**
	 * Per sector pair: the bits of the sector meshes 9000 to 9005 that are shown.
	 */
	public static final int[] sectorMasks = {0x03, 0x06, 0x0c, 0x18, 0x30, 0x21};
	public static final Group[] carGroups = new Group[CAR_COUNT];

	static {
		try {
			iconImage = loadImage("/icon.png");
			for (int i = 0; i < CAR_COUNT; i++) {
				Object3D[] roots = loadObjects(new StringBuffer().append("/car").append(i).append(".m3g").toString());
				for (int j = 0; j < roots.length; j++) {
					if (roots[j] instanceof Group && !(roots[j] instanceof World)) {
						carGroups[i] = (Group) roots[j];
					}
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * true selects the bold HUD font, false the plain body font.
	 */
	public static void setTextMode(boolean hud) {
		font = hud ? hudFont : bodyFont;
	}

	public static Font currentFont() {
		return font;
	}

	public static Font getBodyFont() {
		return bodyFont;
	}

	public static int fontHeight() {
		return font.getHeight();
	}

	public static int fontAscent() {
		return font.getBaselinePosition();
	}

	public static int softKeyHeight() {
		return bodyFont.getHeight();
	}

	public static String text(int id) {
		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	/**
	 * Replaces {0}, {1}, ... with the arguments.
	 */
	public static String format(String pattern, Object[] args) {
		StringBuffer result = new StringBuffer();
		int i = 0;
		while (i < pattern.length()) {
			int close = pattern.indexOf('}', i);
			char c = pattern.charAt(i);
			if (c == '{' && close > i + 1) {
				int arg = Integer.parseInt(pattern.substring(i + 1, close));
				result.append(args[arg]);
				i = close + 1;
			} else {
				result.append(c);
				i++;
			}
		}
		return result.toString();
	}

	/**
	 * A driver's name.
	 */
	public static String formatLabel(int driver) {
		return text(LABEL_TEXT + driver);
	}

	public static String formatCount(int count) {
		return format(text(COUNT_TEXT), new Object[] {Integer.toString(count)});
	}

	/**
	 * A time gap in milliseconds as seconds with two decimals: 1250 gives "1.25".
	 */
	public static String formatDiff(int millis) {
		int hundredths = millis / 10;
		StringBuffer result = new StringBuffer().append(hundredths / 100).append('.');
		if (hundredths % 100 < 10) {
			result.append('0');
		}
		return result.append(hundredths % 100).toString();
	}

	/**
	 * Breaks the text into lines no wider than width in the current font: at spaces, always at
	 * " \n ", and inside a word that is wider than a line.
	 */
	public static String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			String word = text.substring(start, end);
			start = end + 1;
			if (word.equals("\n")) {
				lines.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0) {
				line.append(' ');
			}
			for (int i = 0; i < word.length(); i++) {
				if (line.length() > 0 && font.stringWidth(line.toString() + word.charAt(i)) > width) {
					lines.addElement(line.toString());
					line.setLength(0);
				}
				line.append(word.charAt(i));
			}
		}
		lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static String[] readLines(String filename) {
		InputStream inputStream = null;

		try {
			// Through this class, not Object: on Java SE a class of the platform's own module does
			// not see the game's resources.
			inputStream = GameFonts.class.getResourceAsStream(filename);
		} catch (Exception e) {
		}

		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int b;
		try {
			// Each byte becomes one char, so only single-byte text reads correctly. trim removes a
			// trailing '\r', and blank lines stay as empty entries. A missing resource yields an
			// empty array.
			b = inputStream.read();
			char ch = (char) b;
			while (b != -1) {
				if (ch == '\n') {
					lines.addElement(line.toString().trim());
					line = new StringBuffer();
				} else {
					line.append(ch);
				}
				b = inputStream.read();
				ch = (char) b;
			}
			// The text after the last '\n' is always added, so a file ending in a newline gives a
			// final empty entry.
			lines.addElement(line.toString().trim());
			inputStream.close();
		} catch (Exception e) {
		}

		String[] linesArray = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			linesArray[i] = (String) lines.elementAt(i);
		}

		return linesArray;
	}

	public static int textWidth(String text) {
		return font.stringWidth(text);
	}

	public static int numberWidth(int number) {
		return font.stringWidth(Integer.toString(number));
	}

	public static void drawText(Graphics g, String text, int x, int y) {
		drawTextAligned(g, text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * White text with a black outline, readable on the 3D view and on the panels alike.
	 */
	public static void drawTextAligned(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(0);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(0xffffff);
		g.drawString(text, x, y, anchor);
	}

	public static void drawNumber(Graphics g, int number, int x, int y) {
		drawText(g, Integer.toString(number), x, y);
	}

	public static Image loadImage(String path) throws IOException {
		return Image.createImage(path);
	}

	public static Object3D[] loadObjects(String path) throws IOException {
		return Loader.load(path);
	}

	/**
	 * The World among the loaded roots.
	 */
	public static World loadWorld(Object3D[] roots) {
		for (int i = 0; i < roots.length; i++) {
			if (roots[i] instanceof World) {
				return (World) roots[i];
			}
		}
		return null;
	}

	/**
	 * Gives the world an active camera when the scene brought none.
	 */
	public static void prepareWorld(World world) {
		if (world.getActiveCamera() == null) {
			Camera camera = new Camera();
			world.addChild(camera);
			world.setActiveCamera(camera);
		}
	}

	/**
	 * Puts a car model back to its rest pose; a hidden car is not rendered.
	 */
	public static void setupCar(Group car, int carIndex, boolean hidden) {
		car.setTranslation(0.0f, 0.0f, 0.0f);
		car.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
		car.setRenderingEnable(!hidden);
	}

	/**
	 * A flat square of one colour, 1 x 1 units in x and z, to be scaled into place.
	 */
	public static Mesh createFillMesh(int rgb) {
		VertexArray positions = new VertexArray(4, 3, 1);
		positions.set(0, 4, new byte[] {-1, 0, -1, 1, 0, -1, -1, 0, 1, 1, 0, 1});
		VertexBuffer vertices = new VertexBuffer();
		vertices.setPositions(positions, 0.5f, null);
		vertices.setDefaultColor(rgb);
		return new Mesh(vertices, new TriangleStripArray(0, new int[] {4}), new Appearance());
	}

	/**
	 * Detaches a car model from its world so that the next race can add it again.
	 */
	public static void releaseGroup(Group car) {
		Node parent = car.getParent();
		if (parent instanceof Group) {
			((Group) parent).removeChild(car);
		}
	}

	/**
	 * The angle of the vector (dx, dz) from the z axis toward x, as a rotation about y turns +z:
	 * in radians or degrees. CLDC has no atan2, so it is built from an atan approximation.
	 */
	public static float angleTo(float dx, float dz, boolean radians) {
		float ax = Math.abs(dx);
		float az = Math.abs(dz);
		float angle;
		if (ax == 0.0f && az == 0.0f) {
			angle = 0.0f;
		} else if (ax <= az) {
			angle = atan(ax / az);
		} else {
			angle = (float) (Math.PI / 2) - atan(az / ax);
		}
		if (dz < 0.0f) {
			angle = (float) Math.PI - angle;
		}
		if (dx < 0.0f) {
			angle = -angle;
		}
		return radians ? angle : (float) Math.toDegrees(angle);
	}

	/**
	 * atan for 0 <= x <= 1, within about 0.0015 radians.
	 */
	private static float atan(float x) {
		return (float) (Math.PI / 4) * x - x * (x - 1.0f) * (0.2447f + 0.0663f * x);
	}
}
