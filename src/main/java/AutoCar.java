import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;

/**
 * A car the game drives: it follows the path in slot 8 of its lines, pressing on when behind the
 * other car and easing off when ahead, so that the two pass each other.
 */
public class AutoCar extends Car {
	private static final float PACE_BEHIND = 1.0f;
	private static final float PACE_AHEAD = 0.88f;

	private boolean leading;

	public AutoCar(RaceScreen race, GameMidlet midlet, int carIndex, Group group, World world, int upgrades, boolean twoPlayer) {
		super(race, midlet, carIndex, group, world, null, upgrades, twoPlayer, false);
	}

	/**
	 * In a race (not the demo) passing the player shows the rival's popup, being passed sets the
	 * player's passed flag, and a split that both cars have reached shows the gap.
	 */
	public void driveWith(float dt, Car other, boolean demo) {
		this.startFrame();
		if (!this.running) {
			return;
		}
		float steer = this.steerAlong(this.lines[8]);
		float pace = this.leading ? PACE_AHEAD : PACE_BEHIND;
		boolean brake = Math.abs(steer) == 1.0f && this.speed > this.topSpeed * 0.7f;
		this.move(dt, this.speed < this.topSpeed * pace, brake, steer, false);
		boolean ahead = this.isAheadOf(other);
		if (!demo) {
			// Passes count once both cars have left the grid.
			if (ahead != this.leading && this.segment > 0 && other.segment > 0) {
				if (ahead) {
					this.race.showPopup();
				} else {
					other.passed = true;
				}
			}
			if (this.splitLap > 0 && other.timeAt(this.splitLap, this.splitIndex) != 0) {
				this.race.showLapDiff(false, this.splitLap, this.splitIndex);
			}
			if (other.splitLap > 0 && this.timeAt(other.splitLap, other.splitIndex) != 0) {
				this.race.showLapDiff(true, other.splitLap, other.splitIndex);
			}
		}
		this.leading = ahead;
	}
}
