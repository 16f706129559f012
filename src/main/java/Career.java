/**
 * The player's career: the current event, money, upgrades and best scores. Races report to it
 * through GameMidlet.reportResult.
 */
public final class Career {
	private static final int WINNINGS_PER_FUEL = 10;
	private static final int MAX_WINNINGS = 1000;
	private static final int POPUP_TEXT = 140;

	public int event;
	public int money;
	private int nos;
	private int characters;
	private boolean engine;
	private boolean tires;
	private boolean brakes;
	/**
	 * Best score per event, 0 while the event has not been won. A score is a race time in tenths
	 * of a second, so lower is better.
	 */
	private int[] best = new int[TrackTables.tracks.length];

	public byte trackIdOf(int eventId) {
		return TrackTables.tracks[eventId];
	}

	public byte difficultyOf(int eventId) {
		return TrackTables.modes[eventId];
	}

	public boolean hasTwoCars(int eventId) {
		return TrackTables.twoCars[eventId];
	}

	public byte lapsOf(int eventId) {
		return TrackTables.laps[eventId];
	}

	public int rivalCountOf(int eventId) {
		return TrackTables.rivals[eventId];
	}

	/**
	 * The sector meshes live in track art that is not shipped.
	 */
	public boolean hasSectorData(int eventId) {
		return false;
	}

	public int popupIndexOf(int eventId) {
		return TrackTables.popupSets[eventId];
	}

	public int rewardStride(int eventId) {
		return TrackTables.rewardStrides[eventId];
	}

	public String pickPopup(int set, int index) {
		return GameFonts.text(POPUP_TEXT + set * 3 + index);
	}

	public int winningsPerFuel() {
		return WINNINGS_PER_FUEL;
	}

	public int maxWinnings() {
		return MAX_WINNINGS;
	}

	/**
	 * The event a win of the current one moves the career to.
	 */
	public int selectedTrack() {
		return Math.min(event + 1, TrackTables.tracks.length - 1);
	}

	public int currentStage() {
		return TrackTables.stages[event];
	}

	/**
	 * The character a character award brings: the one after those the career already has.
	 */
	public int characterIndex() {
		return Math.min(characters, 1);
	}

	public int bestScore() {
		return best[selectedTrack()];
	}

	/**
	 * The NOS level the career has once the current event is won.
	 */
	public int nosLevel() {
		return nos + (hasNosUpgrade() ? 1 : 0);
	}

	public boolean hasNosUpgrade() {
		return awards(TrackTables.AWARD_NOS);
	}

	public boolean hasCharacters() {
		return awards(TrackTables.AWARD_CHARACTER);
	}

	public boolean hasEngine() {
		return awards(TrackTables.AWARD_ENGINE);
	}

	public boolean hasTires() {
		return awards(TrackTables.AWARD_TIRES);
	}

	public boolean hasBrakes() {
		return awards(TrackTables.AWARD_BRAKES);
	}

	public boolean hasStages() {
		return awards(TrackTables.AWARD_STAGE);
	}

	public boolean hasPreviewUpgrade() {
		return awards(TrackTables.AWARD_PREVIEW);
	}

	/**
	 * The player's upgrades as Car reads them: bit 0 engine, bit 1 tires, bit 2 brakes, and the NOS
	 * level from bit 3 up.
	 */
	public int upgrades() {
		return nos << 3 | (brakes ? 4 : 0) | (tires ? 2 : 0) | (engine ? 1 : 0);
	}

	/**
	 * The winnings always count; a win also brings the event's awards, the best score and the
	 * move to the next event.
	 */
	public void reportResult(boolean won, int winnings, int score) {
		money += winnings;
		if (!won) {
			return;
		}
		if (score > 0 && (best[event] == 0 || score < best[event])) {
			best[event] = score;
		}
		nos = nosLevel();
		if (hasCharacters()) {
			characters++;
		}
		engine |= hasEngine();
		tires |= hasTires();
		brakes |= hasBrakes();
		event = selectedTrack();
	}

	private boolean awards(int award) {
		return (TrackTables.awards[event] & award) != 0;
	}
}
