/*
 * Tests of Car and AutoCar in races that Phone loads. They cover lap and checkpoint counting,
 * steering, the road edges, NOS, stopping, contact damage, passing popups and race endings. Most
 * tests drive the cars directly, frame by frame, with a fixed 0.05 s step and GameCanvas key-state
 * bits; the last two run whole race updates instead. The race's private fields are read with
 * reflection, and the midlet is shared, so each test's changes to it are undone afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Group;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class CarTest {
	private static final float DT = 0.05f;
	private static final int UP = GameCanvas.UP_PRESSED;
	private static GameMidlet midlet;
	private RaceScreen race;
	private Car car;
	private AutoCar rival;

	@BeforeClass
	public static void startPhone() throws Exception {
		midlet = Phone.start(0);
	}

	@After
	public void releaseRace() {
		midlet.invertedControls = false;
		race.release();
	}

	/**
	 * Loads the event's race, takes its player car and rival out by reflection, and resets the
	 * player car. A test that needs the rival at its start resets it too.
	 */
	private void load(int event, boolean autoSteer) throws Exception {
		race = Phone.race(midlet, event, false, autoSteer);
		car = (Car) Phone.field(race, "playerCar");
		rival = (AutoCar) Phone.field(race, "rivalCar");
		car.reset();
	}

	/**
	 * A new empty Vector each frame means no key codes are held besides the key-state bits.
	 */
	private void drive(int frames, int keyStates) {
		for (int i = 0; i < frames; i++) {
			car.drive(DT, keyStates, new Vector());
		}
	}

	@Test
	public void lapsCountAlongTheLapLineAcrossTheStartLine() throws Exception {
		load(0, true);
		int lapEnds = 0;
		// Drives with UP held until the lap counter leaves 1; the 2000-frame cap stops a failing
		// run. Exactly one frame is expected to report finished.
		for (int i = 0; i < 2000 && car.lap == 1; i++) {
			car.drive(DT, UP, new Vector());
			lapEnds += car.finished ? 1 : 0;
		}
		assertEquals(2, car.lap);
		assertEquals(1, lapEnds);
		assertEquals(0, car.segment);
		// Sector times of lap 1 are expected to be positive and to increase.
		assertTrue(car.timeAt(1, 0) > 0 && car.timeAt(1, 1) > car.timeAt(1, 0));
		assertTrue(car.label().startsWith("00:"));
		// Where the scene gives the start line's ends, a car outside them does not end a lap.
		race.leftBound = 100.0f;
		race.rightBound = 110.0f;
		for (int i = 0; i < 2000 && car.lap == 2; i++) {
			car.drive(DT, UP, new Vector());
		}
		assertEquals(2, car.lap);
		assertEquals(0, car.score);
	}

	@Test
	public void keysSteerAndTheInvertedLayoutSwapsLeftAndRight() throws Exception {
		load(0, false);
		// LEFT_PRESSED is expected to turn dirX positive in the normal layout. The inverted run
		// turns it below -0.1 with 40 frames rather than 20.
		drive(20, UP | GameCanvas.LEFT_PRESSED);
		assertTrue(car.dirX() > 0.1f);
		car.reset();
		midlet.invertedControls = true;
		drive(40, UP | GameCanvas.LEFT_PRESSED);
		assertTrue(car.dirX() < -0.1f);
		// KEY_NUM6 passed in the held list, with no key-state bit for it, is expected to raise
		// dirX.
		Vector held = new Vector();
		held.addElement(new Integer(javax.microedition.lcdui.Canvas.KEY_NUM6));
		float before = car.dirX();
		for (int i = 0; i < 10; i++) {
			car.drive(DT, UP, held);
		}
		assertTrue(car.dirX() > before);
	}

	@Test
	public void theEdgesHoldTheCarOnTheRoadAndDamageItOutsideTheNoContactMode() throws Exception {
		load(0, false);
		// Driving straight for 300 frames takes the car into an edge, which damages it on event 0.
		drive(300, UP);
		assertTrue(car.damageFraction() > 0.0f);
		// The name is trackId_lane_kind, so this is track 1's centre line. distanceFrom is
		// compared with 7.5 squared, so the car is expected within 7.5 units of the line's nearest
		// point.
		TrackLine centre = new TrackLine("1_1_2", (byte) 2);
		float[] point = new float[2];
		centre.pointAt(centre.sectorAt(car.x(), car.z()), point);
		assertTrue(car.distanceFrom(point[0], point[1]) < 7.5f * 7.5f);
		// In the no-contact mode the edges hold the car but leave the damage to contact.
		race.release();
		// Event 2 is in mode 2, the no-contact mode: after the same drive the edges still hold the
		// car, but the damage stays 0.
		load(2, false);
		drive(300, UP);
		assertEquals(0.0f, car.damageFraction(), 0.0f);
		centre = new TrackLine("3_1_2", (byte) 2);
		centre.pointAt(centre.sectorAt(car.x(), car.z()), point);
		assertTrue(car.distanceFrom(point[0], point[1]) < 7.5f * 7.5f);
	}

	@Test
	public void nosLiftsTheTopSpeedWhileItLasts() throws Exception {
		load(0, true);
		// rankValue serves here as the speed measure: 60 frames with UP set the top value before
		// NOS.
		drive(60, UP);
		int top = car.rankValue();
		drive(10, UP | GameCanvas.FIRE_PRESSED);
		assertTrue(car.nosFraction() < 1.0f);
		assertTrue(car.rankValue() > top);
		// 100 more frames with FIRE are expected to empty the NOS, and 100 frames without it to
		// bring the speed back to the same top value.
		drive(100, UP | GameCanvas.FIRE_PRESSED);
		assertEquals(0.0f, car.nosFraction(), 0.01f);
		drive(100, UP);
		assertEquals(top, car.rankValue());
	}

	@Test
	public void aStoppedCarOnlyBrakesAndLosesItsHealthAtRest() throws Exception {
		load(0, false);
		drive(40, UP);
		car.setStopped(true);
		// A null held list is passed here. The car keeps some health after one frame; after 100
		// braking frames its speed and health are expected to reach 0, and setStopped(false)
		// restores full health.
		car.drive(DT, GameCanvas.DOWN_PRESSED, null);
		assertTrue(car.health > 0.0f);
		for (int i = 0; i < 100; i++) {
			car.drive(DT, GameCanvas.DOWN_PRESSED, null);
		}
		assertEquals(0, car.rankValue());
		assertEquals(0.0f, car.health, 0.0f);
		car.setStopped(false);
		assertEquals(1.0f, car.health, 0.0f);
	}

	@Test
	public void contactIsFoundFromTheOtherCarsMatrixAndDamagesOncePerTouch() throws Exception {
		load(0, false);
		float[] matrix = new float[16];
		// The rival's matrix does not overlap the player car, while the car's own matrix does.
		rival.fillMatrix(matrix);
		Group rivalGroup = (Group) Phone.field(race, "rivalGroup");
		assertFalse(car.collides(matrix, rivalGroup));
		car.fillMatrix(matrix);
		assertTrue(car.collides(matrix, rivalGroup));
		// The test expects two calls in a row to count as one touch, adding 0.1 in all. After
		// twelve frames with no keys, the next call counts as a new touch and brings the damage to
		// 0.2.
		car.setHeading(0.5f, 0.0f, 1.0f);
		car.setHeading(0.5f, 0.0f, 1.0f);
		assertEquals(0.1f, car.damageFraction(), 0.001f);
		drive(12, 0);
		car.setHeading(0.5f, 0.0f, 1.0f);
		assertEquals(0.2f, car.damageFraction(), 0.001f);
		// The contact is expected to have pushed the car to the right of its start at x -2.5.
		assertTrue(car.x() > -2.5f);
	}

	@Test
	public void checkpointsPayTheirBonusesInOrderInTheCheckpointMode() throws Exception {
		// Event 1 is in mode 1, the checkpoint mode, with its reward row {30, 8, 8, 15, 8, 8}.
		load(1, true);
		float fuel = ((Float) Phone.field(race, "fuel")).floatValue();
		for (int i = 0; i < 2000 && car.lap == 1; i++) {
			car.drive(DT, UP, new Vector());
		}
		assertEquals(2, car.lap);
		byte[] rewards = TrackTables.rewards[1];
		// The fuel is expected to rise by rewards[1] + rewards[2] = 8 + 8 = 16 over the first lap,
		// with text 30 as the message.
		assertEquals(fuel + rewards[1] + rewards[2], ((Float) Phone.field(race, "fuel")).floatValue(), 0.001f);
		assertEquals(GameFonts.text(30), Phone.field(race, "messageText"));
	}

	@Test
	public void theRivalDrivesItsPathAndItsPassShowsThePopup() throws Exception {
		load(0, false);
		rival.reset();
		// Sixty frames with UP put the player ahead; then the player brakes until the rival passes
		// it and the popup appears, for at most 200 frames.
		for (int i = 0; i < 60; i++) {
			car.drive(DT, UP, new Vector());
			rival.driveWith(DT, car, false);
		}
		assertTrue(car.isAheadOf(rival));
		for (int i = 0; i < 200 && Phone.field(race, "popupText") == null; i++) {
			car.drive(DT, GameCanvas.DOWN_PRESSED, new Vector());
			rival.driveWith(DT, car, false);
		}
		assertTrue(rival.isAheadOf(car));
		assertNotNull(Phone.field(race, "popupText"));
		// With driveWith's last argument true the rival is expected to finish a lap on its own
		// within 2000 frames.
		for (int i = 0; i < 2000 && rival.lap == 1; i++) {
			rival.driveWith(DT, car, true);
		}
		assertEquals(2, rival.lap);
	}

	@Test
	public void inTheDemoAPassShowsNoPopup() throws Exception {
		load(0, false);
		rival.reset();
		// The player drives for 60 frames and then coasts. With driveWith's last argument true the
		// rival gets ahead, yet no popup is expected.
		for (int i = 0; i < 200; i++) {
			car.drive(DT, i < 60 ? UP : 0, new Vector());
			rival.driveWith(DT, car, true);
		}
		assertTrue(rival.isAheadOf(car));
		assertNull(Phone.field(race, "popupText"));
	}

	@Test
	public void contactBouncesBothCarsAndEndsTheRaceInTheNoContactMode() throws Exception {
		startRace(2);
		java.lang.reflect.Field x = Car.class.getDeclaredField("x");
		x.setAccessible(true);
		// Places the rival half a unit from the player car in x, so the next update finds contact.
		x.setFloat(rival, car.x() + 0.5f);
		race.update();
		// After the contact, one update is expected to leave state 4 and both cars damaged, and
		// ten more to reach state 7. The message's first line is a prefix of text 199.
		assertEquals(4, ((Byte) Phone.field(race, "state")).byteValue());
		assertTrue(car.damageFraction() > 0.0f && rival.damageFraction() > 0.0f);
		for (int i = 0; i < 10; i++) {
			race.update();
		}
		assertEquals(7, ((Byte) Phone.field(race, "state")).byteValue());
		String[] lines = (String[]) Phone.field(race, "messageLines");
		assertTrue(GameFonts.text(199).startsWith(lines[0]));
	}

	@Test
	public void aFullDamageMeterWrecksTheCarAndEndsTheRace() throws Exception {
		startRace(0);
		java.lang.reflect.Field damage = Car.class.getDeclaredField("damage");
		damage.setAccessible(true);
		// The damage is set to 0.95; one update keeps state 3. A touch then adds 0.1, making 1.05,
		// which wrecks the car.
		damage.setFloat(car, 0.95f);
		race.update();
		assertEquals(3, ((Byte) Phone.field(race, "state")).byteValue());
		car.setHeading(0.0f, 0.0f, 1.0f);
		assertTrue(car.isFinished());
		race.update();
		assertEquals(4, ((Byte) Phone.field(race, "state")).byteValue());
		// Text 87 is expected as the message after the wreck.
		assertEquals(GameFonts.text(87), Phone.field(race, "messageText"));
	}

	/**
	 * Loads the event's race and runs it through the countdown.
	 */
	private void startRace(int event) throws Exception {
		race = Phone.race(midlet, event, false, false);
		race.keyToAction(Phone.UP);
		race.update();
		race.releaseKey(Phone.UP);
		for (int i = 0; i < 40 && ((Byte) Phone.field(race, "state")).byteValue() != 3; i++) {
			race.update();
		}
		car = (Car) Phone.field(race, "playerCar");
		rival = (AutoCar) Phone.field(race, "rivalCar");
	}
}
