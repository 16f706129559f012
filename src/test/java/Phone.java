import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game on MicroEmulator's headless phone, as a player starts it, and plays
 * keys on it.
 */
public final class Phone {
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int SELECT = -5;
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static GameMidlet start(int switches) throws Exception {
		File jad = File.createTempFile("race", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		writer.write("Race-Switches: " + switches + "\n");
		writer.close();
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), "GameMidlet"});
		final GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				// startApp sets running once the menu shows and has the keys.
				return field(midlet, "running").equals(Boolean.TRUE);
			}
		});
		return midlet;
	}

	public static void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	public static void release(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/**
	 * A press held over a few ticks of the game loop, then released.
	 */
	public static void key(int key) throws Exception {
		press(key);
		Thread.sleep(200);
		release(key);
		Thread.sleep(150);
	}

	public static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	public static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	public static void setField(Object owner, String name, Object value) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	/**
	 * A race of the event built as GameMidlet builds one, but not shown: the test drives it.
	 */
	public static RaceScreen race(GameMidlet midlet, int event, boolean demo, boolean autoSteer) throws Exception {
		RaceScreen race = new RaceScreen(midlet, (GameCanvas2) field(midlet, "canvas"), null, (int[][][]) field(midlet, "keys"), 0, TrackTables.playerCars[event], TrackTables.rivalCars[event], (byte) event, demo, false, false, false, autoSteer);
		race.activate();
		race.init();
		return race;
	}
}
