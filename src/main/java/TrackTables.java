/**
 * Static data of the shipped events, indexed by event id.
 */
public final class TrackTables {
	/**
	 * The demo races event 0: track 1, a rival, one car lane.
	 */
	public static final int DEMO_EVENT = 0;

	// Award bits, as Career tests them.
	public static final int AWARD_NOS = 1;
	public static final int AWARD_CHARACTER = 2;
	public static final int AWARD_ENGINE = 4;
	public static final int AWARD_TIRES = 8;
	public static final int AWARD_BRAKES = 16;
	public static final int AWARD_STAGE = 32;
	public static final int AWARD_PREVIEW = 64;

	public static final byte[] tracks = {1, 2, 3};
	/**
	 * 0 race, 1 checkpoints, 2 no contact.
	 */
	public static final byte[] modes = {0, 1, 2};
	public static final boolean[] twoCars = {false, true, false};
	public static final byte[] laps = {3, 2, 2};
	public static final int[] rivals = {1, 0, 1};
	public static final int[] popupSets = {0, 0, 1};
	public static final int[] rewardStrides = {1, 3, 1};
	public static final byte[] playerCars = {0, 0, 0};
	public static final byte[] rivalCars = {1, 0, 2};
	public static final int[] awards = {AWARD_NOS | AWARD_CHARACTER, AWARD_ENGINE | AWARD_TIRES | AWARD_PREVIEW, AWARD_BRAKES | AWARD_STAGE};
	public static final int[] stages = {1, 2, 3};
	/**
	 * Entry 0 is the starting time in seconds. Then per lap either entry lap - 1 (the lap bonus), or
	 * in mode 1 a stride of entries per lap: the lap bonus, then one bonus per checkpoint.
	 */
	public static final byte[][] rewards = {
		{40, 20, 20},
		{30, 8, 8, 15, 8, 8},
		{35, 20},
	};
}
