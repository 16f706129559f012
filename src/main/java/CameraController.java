import java.util.Random;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

/**
 * The race camera: the opening sweep from where loadScene puts it to behind the player's car, the
 * chase views that cycle steps through, and the demo's camera, which stands on the focus line and
 * turns between the two cars.
 */
public final class CameraController {
	private static final int SWEEP_TICKS = 40;
	private static final int FOCUS_TICKS = 120;
	/**
	 * Per view: distance behind the car and height. Chase, far chase, bumper.
	 */
	private static final float[][] VIEWS = {{8.0f, 3.0f}, {14.0f, 5.0f}, {0.5f, 1.2f}};
	private static final float BRAKE_LAG = 2.0f;
	private static final float SHAKE = 0.05f;
	private static final float FOCUS_HEIGHT = 4.0f;

	public Node cameraNode;
	public TrackLine focusLine;
	public boolean brakeHeld;
	private Camera camera;
	private boolean twoPlayer;
	private Group followed;
	private Group focus;
	private int view;
	private int sweepTick;
	private int focusTicks;
	private float[] from = new float[3];
	private float[] position = new float[3];
	private float[] point = new float[2];

	public CameraController(boolean twoPlayer) {
		this.twoPlayer = twoPlayer;
	}

	public void setCamera(Camera camera, int width, int height) {
		this.camera = camera;
		this.cameraNode = camera;
		camera.setPerspective(60.0f, (float) width / (float) height, 0.5f, 1000.0f);
	}

	/**
	 * Follows the group from here on; the sweep starts from where the camera stands now.
	 */
	public void attach(Group group, World world) {
		this.followed = group;
		this.focus = group;
		this.sweepTick = 0;
		this.camera.getTranslation(this.from);
		if (this.camera.getParent() == null) {
			world.addChild(this.camera);
		}
	}

	/**
	 * Each call moves the sweep one step along an arc to the chase view behind the car, which
	 * faces along its lane; true once the sweep has ended.
	 */
	public boolean isDone() {
		if (this.sweepTick >= SWEEP_TICKS) {
			return true;
		}
		float t = (float) ++this.sweepTick / SWEEP_TICKS;
		this.followed.getTranslation(this.position);
		float carX = this.position[0];
		float carZ = this.position[2];
		float back = this.twoPlayer ? VIEWS[0][0] : -VIEWS[0][0];
		float arc = (float) Math.sin(t * Math.PI) * 20.0f;
		this.camera.setTranslation(this.from[0] + (carX - this.from[0]) * t + arc, this.from[1] + (VIEWS[0][1] - this.from[1]) * t, this.from[2] + (carZ + back - this.from[2]) * t);
		this.lookAt(carX, carZ);
		return false;
	}

	/**
	 * Ends the sweep at once.
	 */
	public void reset() {
		this.sweepTick = SWEEP_TICKS;
	}

	/**
	 * Behind the car in the current view, further back while the brake is held; on the demo's
	 * focus line the camera stays where it stands and turns to the car.
	 */
	public void track(World world, Car car) {
		if (this.focusLine == null) {
			float back = VIEWS[this.view][0] + (this.brakeHeld ? BRAKE_LAG : 0.0f);
			this.camera.setTranslation(car.x() - car.dirX() * back, VIEWS[this.view][1], car.z() - car.dirZ() * back);
		}
		this.lookAt(car.x(), car.z());
	}

	/**
	 * The demo's camera: the focus moves to the other car every FOCUS_TICKS calls, and the camera
	 * stands at the focus-line point nearest the car in focus.
	 */
	public void trackCars(World world, Group first, Group second) {
		if (++this.focusTicks >= FOCUS_TICKS) {
			this.focusTicks = 0;
			this.focus = this.focus == first ? second : first;
		}
		if (this.focusLine != null) {
			this.focus.getTranslation(this.position);
			this.focusLine.pointAt(this.focusLine.sectorAt(this.position[0], this.position[2]), this.point);
			this.camera.setTranslation(this.point[0], FOCUS_HEIGHT, this.point[1]);
		}
	}

	public void cycle() {
		this.view = (this.view + 1) % VIEWS.length;
	}

	public boolean isFocusedOn(Group group) {
		return this.focus == group;
	}

	/**
	 * A slight tremble of the camera's height.
	 */
	public void shake(Random random) {
		this.camera.getTranslation(this.position);
		this.camera.setTranslation(this.position[0], this.position[1] + (random.nextFloat() - 0.5f) * SHAKE, this.position[2]);
	}

	public void release() {
		if (this.focusLine != null) {
			this.focusLine.release();
			this.focusLine = null;
		}
		this.camera = null;
		this.cameraNode = null;
		this.followed = null;
		this.focus = null;
	}

	/**
	 * The camera looks along its -z axis, so turning it by the angle of (camera - target) faces it
	 * to the target.
	 */
	private void lookAt(float x, float z) {
		this.camera.getTranslation(this.position);
		this.camera.setOrientation(GameFonts.angleTo(this.position[0] - x, this.position[2] - z, false), 0.0f, 1.0f, 0.0f);
	}
}
