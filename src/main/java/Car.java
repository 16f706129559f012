import java.util.Random;
import java.util.Vector;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.World;

/**
 * The player's car: moves its model over the ground from the keys, keeps to the road between the
 * edge lines, counts laps along the lap line and keeps the times, damage, NOS and the turn-arrow
 * flags that the HUD shows.
 */
public class Car {
	/**
	 * A lap-line point counts as reached once the car is past it and within this squared distance.
	 */
	private static final float REACH_SQ = 400.0f;
	/**
	 * The squared distance within which a zone point (arrows, patches, checkpoints) applies.
	 */
	private static final float ZONE_SQ = 81.0f;
	private static final float STEER_RATE = 1.8f;
	private static final float BRAKE_POWER = 25.0f;
	private static final float DRAG = 4.0f;
	private static final float NOS_BOOST = 1.35f;
	private static final float NOS_USE = 0.5f;
	private static final float NOS_REFILL = 0.04f;
	private static final float WALL_DAMAGE = 0.05f;
	private static final float CONTACT_DAMAGE = 0.1f;
	private static final float BOUNCE = 6.0f;
	private static final int CONTACT_MILLIS = 500;
	/**
	 * Points apart that the checkpoint posts stand on the checkpoint path, as loadScene sets them.
	 */
	private static final int POST_STEP = 6;

	public TrackLine[] lines;
	public int lap = 1;
	public int segment;
	public boolean finished;
	public boolean passed;
	public int rank;
	public float health = 1.0f;
	public int score;
	public Random random = new Random();
	public boolean goingStraight;
	public boolean goingLeft;
	public boolean goingRight;
	public boolean braking;
	/**
	 * The lap and split (0 half-way, 1 the whole lap) reached this frame; lap 0 when none.
	 */
	public int splitLap;
	public int splitIndex;
	protected RaceScreen race;
	protected GameMidlet midlet;
	protected Group group;
	protected float topSpeed;
	protected float speed;
	protected boolean running;
	private float x;
	private float z;
	private float heading;
	private float lastZ;
	private float driftX;
	private float driftZ;
	private float acceleration;
	private float grip;
	private float brakePower;
	private float steerRate;
	private float nosCapacity;
	private float nos;
	private float damage;
	private boolean stopped;
	private boolean nosFiring;
	private boolean skidding;
	private boolean autoSteer;
	private boolean twoPlayer;
	private int carIndex;
	private int nextPoint;
	private int pathTarget;
	private int checkpoint;
	private int raceMillis;
	private int lapStart;
	private int lastContact = -CONTACT_MILLIS - 1;
	private int[][] times;
	private float[] point = new float[2];
	private float[] other = new float[2];

	/**
	 * upgrades holds the bits that Career.upgrades gives.
	 */
	public Car(RaceScreen race, GameMidlet midlet, int carIndex, Group group, World world, Light light, int upgrades, boolean twoPlayer, boolean autoSteer) {
		this.race = race;
		this.midlet = midlet;
		this.group = group;
		this.carIndex = carIndex;
		this.twoPlayer = twoPlayer;
		this.autoSteer = autoSteer;
		float[] stats = GameFonts.statsTable[carIndex];
		this.topSpeed = stats[0] * ((upgrades & 1) != 0 ? 1.1f : 1.0f);
		this.acceleration = stats[1] * ((upgrades & 1) != 0 ? 1.1f : 1.0f);
		this.grip = (upgrades & 2) != 0 ? 1.2f : 1.0f;
		this.brakePower = BRAKE_POWER * ((upgrades & 4) != 0 ? 1.3f : 1.0f);
		this.nosCapacity = 1.0f + 0.5f * (upgrades >> 3);
		this.nos = this.nosCapacity;
		this.times = new int[race.laps + 2][2];
		this.snap();
	}

	/**
	 * Takes the steering sensitivity the player set, -10 to 10.
	 */
	public void snap() {
		this.steerRate = STEER_RATE * this.grip * (1.0f + this.midlet.steerSensitivity / 20.0f);
	}

	public void addLine(TrackLine line, int slot) {
		if (this.lines[slot] != null) {
			this.lines[slot].release();
		}
		this.lines[slot] = line;
	}

	/**
	 * Takes the place loadScene gave the model; the car faces along its lane.
	 */
	public void init() {
		float[] position = new float[3];
		this.group.getTranslation(position);
		this.x = position[0];
		this.z = position[2];
		this.lastZ = this.z;
		this.heading = this.twoPlayer ? (float) Math.PI : 0.0f;
		this.place();
	}

	/**
	 * The start line's centre: the lap line then ends there.
	 */
	public void setStart(float x, float z) {
		this.lines[7].setCenter(x, z);
		if (this.lines[8].kind == 10) {
			this.lines[8].setCenter(x, z);
		}
		this.pathTarget = this.lines[8].sectorAt(this.x, this.z) + 1;
	}

	public TrackLine buildLine() {
		return this.lines[9];
	}

	/**
	 * Starts the car's clock: from now on it drives.
	 */
	public void reset() {
		this.running = true;
		this.raceMillis = 0;
		this.lapStart = 0;
		this.health = 1.0f;
	}

	public boolean isCountingDown() {
		return this.running;
	}

	public void drive(float dt, int keyStates, Vector keyEvents) {
		this.startFrame();
		if (!this.running) {
			return;
		}
		boolean held = keyEvents != null;
		boolean accelerate = !this.stopped && (held && this.race.upHeld || this.pressed(4, keyStates, keyEvents));
		boolean brake = this.stopped || held && this.race.downHeld || this.pressed(14, keyStates, keyEvents);
		boolean left = held && this.race.leftHeld || this.pressed(15, keyStates, keyEvents);
		boolean right = held && this.race.rightHeld || this.pressed(16, keyStates, keyEvents);
		boolean fire = !this.stopped && (held && this.race.fireHeld || this.pressed(17, keyStates, keyEvents));
		if (this.midlet.invertedControls) {
			boolean swap = left;
			left = right;
			right = swap;
		}
		float steer = left ? 1.0f : (right ? -1.0f : 0.0f);
		if (this.autoSteer) {
			steer = this.steerAlong(this.lines[8]);
		}
		this.move(dt, accelerate, brake, steer, fire);
	}

	public float x() {
		return this.x;
	}

	public float z() {
		return this.z;
	}

	public float dirX() {
		return (float) Math.sin(this.heading);
	}

	public float dirZ() {
		return (float) Math.cos(this.heading);
	}

	/**
	 * Squared distance to the next lap-line point.
	 */
	public float distanceAlong() {
		this.lines[7].pointAt(this.nextPoint, this.point);
		return this.distanceFrom(this.point[0], this.point[1]);
	}

	public float distanceFrom(float px, float pz) {
		return (this.x - px) * (this.x - px) + (this.z - pz) * (this.z - pz);
	}

	/**
	 * The model's transform, row by row, as M3G's Transform.get gives it.
	 */
	public void fillMatrix(float[] m) {
		float sin = this.dirX();
		float cos = this.dirZ();
		m[0] = cos;
		m[1] = 0.0f;
		m[2] = sin;
		m[3] = this.x;
		m[4] = 0.0f;
		m[5] = 1.0f;
		m[6] = 0.0f;
		m[7] = 0.5f;
		m[8] = -sin;
		m[9] = 0.0f;
		m[10] = cos;
		m[11] = this.z;
		m[12] = 0.0f;
		m[13] = 0.0f;
		m[14] = 0.0f;
		m[15] = 1.0f;
	}

	/**
	 * Whether this car's centre lies within the other car's body, given the other's transform:
	 * twice the half width across it, the collision reach along it.
	 */
	public boolean collides(float[] m, Group otherGroup) {
		float dx = this.x - m[3];
		float dz = this.z - m[11];
		float across = dx * m[0] + dz * m[8];
		float along = dx * m[2] + dz * m[10];
		return Math.abs(across) < 2.0f * GameFonts.statsTable[this.carIndex][3] && Math.abs(along) < GameFonts.statsTable[this.carIndex][2];
	}

	/**
	 * Contact: the car is pushed along angle, carried along the other car's direction, slowed and
	 * damaged.
	 */
	public void setHeading(float angle, float dirX, float dirZ) {
		this.driftX = (float) Math.sin(angle) * BOUNCE + dirX * this.speed * 0.2f;
		this.driftZ = (float) Math.cos(angle) * BOUNCE + dirZ * this.speed * 0.2f;
		this.speed *= 0.5f;
		// One touch damages once, however many frames the cars overlap.
		if (this.raceMillis - this.lastContact > CONTACT_MILLIS) {
			this.damage += CONTACT_DAMAGE;
		}
		this.lastContact = this.raceMillis;
	}

	/**
	 * Ahead on laps, then on lap-line points, then on the distance left to the next point.
	 */
	public boolean isAheadOf(Car car) {
		if (this.lap != car.lap) {
			return this.lap > car.lap;
		}
		if (this.nextPoint != car.nextPoint) {
			return this.nextPoint > car.nextPoint;
		}
		return this.distanceAlong() < car.distanceAlong();
	}

	/**
	 * A stopped car only brakes, until it stands still.
	 */
	public void setStopped(boolean stopped) {
		this.stopped = stopped;
		if (!stopped) {
			this.health = 1.0f;
		}
	}

	/**
	 * Wrecked: the damage is full.
	 */
	public boolean isFinished() {
		return this.damage >= 1.0f;
	}

	public float damageFraction() {
		return Math.min(this.damage, 1.0f);
	}

	public float nosFraction() {
		return this.nos / this.nosCapacity;
	}

	/**
	 * Milliseconds: split 0 from the lap's start to half-way, split 1 the whole lap; 0 until
	 * reached.
	 */
	public int timeAt(int lap, int split) {
		return lap < this.times.length ? this.times[lap][split] : 0;
	}

	/**
	 * The race time as mm:ss.t.
	 */
	public String label() {
		int tenths = this.raceMillis / 100;
		StringBuffer text = new StringBuffer();
		if (tenths / 600 < 10) {
			text.append('0');
		}
		text.append(tenths / 600).append(':');
		if (tenths / 10 % 60 < 10) {
			text.append('0');
		}
		return text.append(tenths / 10 % 60).append('.').append(tenths % 10).toString();
	}

	/**
	 * The speed in km/h, a unit being a metre.
	 */
	public int rankValue() {
		return (int) (this.speed * 3.6f);
	}

	/**
	 * The lap-end brake of the checkpoint races.
	 */
	public void brake() {
		this.speed *= 0.3f;
	}

	public void dispose() {
		for (int i = 0; i < this.lines.length; i++) {
			if (this.lines[i] != null) {
				this.lines[i].release();
			}
		}
		this.lines = null;
		this.race = null;
		this.midlet = null;
		this.group = null;
	}

	protected void startFrame() {
		this.finished = false;
		this.passed = false;
		this.splitLap = 0;
	}

	/**
	 * Steering, -1 to 1, toward the next point of the path; the target moves on once near.
	 */
	protected float steerAlong(TrackLine path) {
		path.pointAt(this.pathTarget, this.point);
		if (this.distanceFrom(this.point[0], this.point[1]) < 100.0f) {
			this.pathTarget = (this.pathTarget + 1) % path.count;
			path.pointAt(this.pathTarget, this.point);
		}
		float turn = GameFonts.angleTo(this.point[0] - this.x, this.point[1] - this.z, true) - this.heading;
		while (turn > Math.PI) {
			turn -= 2.0f * (float) Math.PI;
		}
		while (turn < -Math.PI) {
			turn += 2.0f * (float) Math.PI;
		}
		return Math.max(-1.0f, Math.min(1.0f, turn * 3.0f));
	}

	protected void move(float dt, boolean accelerate, boolean brake, float steer, boolean fire) {
		float limit = this.topSpeed;
		boolean firing = fire && this.nos > 0.0f;
		if (firing) {
			if (!this.nosFiring) {
				this.race.playNos();
			}
			this.nos = Math.max(0.0f, this.nos - NOS_USE * dt);
			limit *= NOS_BOOST;
		} else {
			this.nos = Math.min(this.nosCapacity, this.nos + NOS_REFILL * dt);
		}
		this.nosFiring = firing;
		if (!accelerate && !firing) {
			this.speed -= DRAG * dt;
		} else if (this.speed < limit) {
			this.speed = Math.min(limit, this.speed + this.acceleration * (firing ? 2.0f : 1.0f) * dt);
		}
		if (brake) {
			this.speed -= this.brakePower * dt;
		}
		// Above the limit, as when the NOS runs out, the car slows down to it.
		this.speed = Math.max(0.0f, Math.min(this.speed, Math.max(limit, this.speed - DRAG * 2.0f * dt)));
		boolean slippery = this.lines[2] != null && this.inZone(this.lines[2]);
		float rate = this.steerRate * (slippery ? 0.5f : 1.0f) * Math.min(1.0f, this.speed / 8.0f);
		this.heading += steer * rate * dt;
		boolean skid = slippery && steer != 0.0f || Math.abs(steer) == 1.0f && this.speed > this.topSpeed * 0.9f;
		if (skid && !this.skidding) {
			this.race.playSkid();
		}
		this.skidding = skid;
		this.lastZ = this.z;
		this.x += (this.dirX() * this.speed + this.driftX) * dt;
		this.z += (this.dirZ() * this.speed + this.driftZ) * dt;
		this.driftX *= 0.9f;
		this.driftZ *= 0.9f;
		this.keepOnRoad();
		this.goingStraight = this.inZone(this.lines[3]);
		this.goingLeft = this.inZone(this.lines[4]);
		this.goingRight = this.inZone(this.lines[5]);
		this.braking = this.inZone(this.lines[6]);
		this.countLap();
		if (this.lines.length > 9 && this.lines[9] != null) {
			this.passCheckpoint();
		}
		// Held at rest by the brake, as RaceScreen drives the car once the race is over, the car
		// has no health left; rolling again restores it.
		if (brake && this.speed <= 0.0f) {
			this.health = 0.0f;
		} else if (this.speed > 0.0f) {
			this.health = 1.0f;
		}
		this.raceMillis += (int) (dt * 1000.0f);
		this.place();
	}

	private boolean pressed(int action, int keyStates, Vector keyEvents) {
		if (this.race.checkInput(action, 2, keyStates)) {
			return true;
		}
		for (int i = 0; keyEvents != null && i < keyEvents.size(); i++) {
			int key = ((Integer) keyEvents.elementAt(i)).intValue();
			if (this.race.checkInput(action, 0, key)) {
				return true;
			}
			try {
				if (this.race.checkInput(action, 1, this.race.gameAction(key))) {
					return true;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	private boolean inZone(TrackLine line) {
		for (int i = 0; i < line.count; i++) {
			line.pointAt(i, this.point);
			if (this.distanceFrom(this.point[0], this.point[1]) < ZONE_SQ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The road's cross-section at the nearest left-edge point runs to the right-edge point of the
	 * same index; a car beyond either end is put back on the edge, slowed, and damaged by how far
	 * it went through, except in the no-contact mode, where damage comes from contact alone.
	 */
	private void keepOnRoad() {
		TrackLine left = this.lines[0];
		int i = left.sectorAt(this.x, this.z);
		left.pointAt(i, this.point);
		this.lines[1].pointAt(i, this.other);
		float ex = this.other[0] - this.point[0];
		float ez = this.other[1] - this.point[1];
		float t = ((this.x - this.point[0]) * ex + (this.z - this.point[1]) * ez) / (ex * ex + ez * ez);
		float inside = Math.max(0.0f, Math.min(1.0f, t));
		if (inside != t) {
			this.x += ex * (inside - t);
			this.z += ez * (inside - t);
			this.damage += this.race.difficulty == 2 ? 0.0f : WALL_DAMAGE * Math.abs(inside - t) * (float) Math.sqrt(ex * ex + ez * ez);
			this.speed *= 0.6f;
			this.race.playSkid();
		}
	}

	/**
	 * Points are reached in order; the lap ends when the car then crosses the start line, which
	 * spans the race's bounds where the scene gives them.
	 */
	private void countLap() {
		TrackLine lapLine = this.lines[7];
		if (this.nextPoint < lapLine.count - 1) {
			lapLine.pointAt(this.nextPoint, this.point);
			lapLine.pointAt(this.nextPoint - 1, this.other);
			float px = this.point[0];
			float pz = this.point[1];
			if ((this.x - px) * (px - this.other[0]) + (this.z - pz) * (pz - this.other[1]) >= 0.0f && this.distanceFrom(px, pz) < REACH_SQ) {
				this.segment = this.nextPoint++;
				if (this.nextPoint == lapLine.count / 2) {
					this.recordSplit(0);
				}
			}
			return;
		}
		boolean across = this.twoPlayer ? this.lastZ > this.race.centerZ && this.z <= this.race.centerZ : this.lastZ < this.race.centerZ && this.z >= this.race.centerZ;
		boolean within = this.race.rightBound <= this.race.leftBound || this.x >= this.race.leftBound && this.x <= this.race.rightBound;
		if (across && within) {
			this.recordSplit(1);
			++this.lap;
			this.lapStart = this.raceMillis;
			this.nextPoint = 0;
			this.segment = 0;
			this.checkpoint = 0;
			this.finished = true;
			if (this.lap > this.race.laps && this.score == 0) {
				this.score = this.raceMillis / 100;
			}
		}
	}

	private void recordSplit(int split) {
		if (this.lap < this.times.length) {
			this.times[this.lap][split] = Math.max(1, this.raceMillis - this.lapStart);
		}
		this.splitLap = this.lap;
		this.splitIndex = split;
	}

	/**
	 * Posts stand at every sixth point of the checkpoint path and pay out in order, once a lap,
	 * while laps are left.
	 */
	private void passCheckpoint() {
		TrackLine path = this.lines[9];
		int post = this.checkpoint * POST_STEP;
		if (post < path.count && this.lap <= this.race.laps) {
			path.pointAt(post, this.point);
			if (this.distanceFrom(this.point[0], this.point[1]) < ZONE_SQ) {
				++this.checkpoint;
				this.race.applyPenalty(this.checkpoint);
			}
		}
	}

	private void place() {
		this.group.setTranslation(this.x, 0.5f, this.z);
		this.group.setOrientation((float) Math.toDegrees(this.heading), 0.0f, 1.0f, 0.0f);
	}
}
