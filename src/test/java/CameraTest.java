/*
 * Tests of CameraController. One test drives the camera by hand; the others read it out of a race
 * that Phone loads with reflection. The midlet is started once for the class, and a race, when a
 * test makes one, is released after it so the next test loads a fresh one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class CameraTest {
	private static GameMidlet midlet;
	private RaceScreen race;

	@BeforeClass
	public static void startPhone() throws Exception {
		midlet = Phone.start(0);
	}

	@After
	public void releaseRace() {
		if (race != null) {
			race.release();
		}
	}

	/**
	 * The car stands at (-2.5, 0.5, -2.75) and the camera starts far away at z 50. The test
	 * expects the sweep to end 8 units behind the car, at z -2.75 - 8 = -10.75, level with it in
	 * x.
	 */
	@Test
	public void theSweepEndsBehindTheCarByItselfOrAtOnceOnReset() {
		CameraController camera = new CameraController(false);
		World world = new World();
		camera.setCamera(new Camera(), 240, 220);
		Group car = new Group();
		car.setTranslation(-2.5f, 0.5f, -2.75f);
		camera.cameraNode.setTranslation(0.0f, 2.5f, 50.0f);
		camera.attach(car, world);
		// Counts the isDone calls that return false; the test expects 40 of them.
		int steps = 0;
		while (!camera.isDone()) {
			++steps;
		}
		assertEquals(40, steps);
		float[] position = new float[3];
		camera.cameraNode.getTranslation(position);
		assertEquals(-2.5f, position[0], 0.01f);
		assertEquals(-10.75f, position[2], 0.01f);
		// A second attach starts a new sweep; reset must end it at once.
		camera.attach(car, world);
		assertFalse(camera.isDone());
		camera.reset();
		assertTrue(camera.isDone());
	}

	@Test
	public void trackFollowsTheCarInTheViewThatCycleSteps() throws Exception {
		race = Phone.race(midlet, 0, false, false);
		CameraController camera = (CameraController) Phone.field(race, "cameraController");
		Car car = (Car) Phone.field(race, "playerCar");
		float[] position = new float[3];
		float[] distances = new float[4];
		// Each view is tracked once, its distance behind the car is stored, and cycle steps to the
		// next view; the camera stays level with the car in x in every view.
		for (int view = 0; view < 4; view++) {
			camera.track(null, car);
			camera.cameraNode.getTranslation(position);
			distances[view] = car.z() - position[2];
			assertEquals(car.x(), position[0], 0.01f);
			camera.cycle();
		}
		// View 1 sits farther back than view 0 and view 2 nearer, while view 3 matches view 0.
		assertTrue(distances[1] > distances[0] && distances[2] < distances[0]);
		assertEquals(distances[0], distances[3], 0.01f);
		// With brakeHeld the camera is expected to sit even farther back than view 1, the farthest
		// of the views above.
		camera.brakeHeld = true;
		camera.track(null, car);
		camera.cameraNode.getTranslation(position);
		assertTrue(car.z() - position[2] > distances[1]);
	}

	@Test
	public void theDemoCameraStandsOnItsLineAndTurnsBetweenTheCars() throws Exception {
		race = Phone.race(midlet, TrackTables.DEMO_EVENT, true, false);
		CameraController camera = (CameraController) Phone.field(race, "cameraController");
		Group player = (Group) Phone.field(race, "playerGroup");
		Group rival = (Group) Phone.field(race, "rivalGroup");
		assertTrue(camera.focusLine != null && camera.isFocusedOn(player));
		float[] position = new float[3];
		float[] point = new float[2];
		// init's own update already made the first call.
		for (int i = 2; i < 120; i++) {
			camera.trackCars(null, player, rival);
		}
		assertTrue(camera.isFocusedOn(player));
		camera.trackCars(null, player, rival);
		assertTrue(camera.isFocusedOn(rival));
		camera.cameraNode.getTranslation(position);
		// After the switch the camera stands on the focus line's point nearest (2.5, -2.75), in
		// both x and z.
		camera.focusLine.pointAt(camera.focusLine.sectorAt(2.5f, -2.75f), point);
		assertEquals(point[0], position[0], 0.01f);
		assertEquals(point[1], position[2], 0.01f);
		// A seeded Random makes the shake repeatable; the height may stray at most 0.025 from 4.0.
		camera.shake(new Random(1));
		camera.cameraNode.getTranslation(position);
		assertTrue(Math.abs(position[1] - 4.0f) <= 0.025f);
	}
}
