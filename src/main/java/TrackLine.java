/**
 * A path of points over the ground, read from the resource /lines/{name}.txt: one "x z" pair a
 * line. Names are trackId_lane_kind. Kinds: 0 and 1 the left and right road edges, 2 the centre
 * line, 3 the demo's path, 4 the slippery patches of the early tracks, 5 the demo camera's line,
 * 6 to 9 where the turn arrows show (straight, left, right, braking), 10 the lap line, 11 the
 * sector map, 12 the checkpoint path.
 */
public final class TrackLine {
	public int count;
	public byte kind;
	private float[] points;

	public TrackLine(String name, byte kind) {
		this.kind = kind;
		String[] lines = GameFonts.readLines(new StringBuffer().append("/lines/").append(name).append(".txt").toString());
		this.points = new float[lines.length * 2];
		for (int i = 0; i < lines.length; i++) {
			int space = lines[i].indexOf(' ');
			if (space > 0) {
				this.points[this.count * 2] = Float.parseFloat(lines[i].substring(0, space));
				this.points[this.count * 2 + 1] = Float.parseFloat(lines[i].substring(space + 1).trim());
				++this.count;
			}
		}
	}

	/**
	 * Point i, wrapping around the closed path, as {x, z}.
	 */
	public void pointAt(int i, float[] xz) {
		i = (i % this.count + this.count) % this.count;
		xz[0] = this.points[i * 2];
		xz[1] = this.points[i * 2 + 1];
	}

	/**
	 * Moves a road edge inward by the car's half width, so the edges bound where the car's centre
	 * may go. The left edge moves to the right of its direction, the right edge to the left.
	 */
	public void setCar(int carIndex) {
		float inset = GameFonts.statsTable[carIndex][3] * (this.kind == 0 ? 1.0f : -1.0f);
		float[] moved = new float[this.points.length];
		float[] prev = new float[2];
		float[] next = new float[2];
		for (int i = 0; i < this.count; i++) {
			this.pointAt(i - 1, prev);
			this.pointAt(i + 1, next);
			float dx = next[0] - prev[0];
			float dz = next[1] - prev[1];
			float len = (float) Math.sqrt(dx * dx + dz * dz);
			moved[i * 2] = this.points[i * 2] + inset * dz / len;
			moved[i * 2 + 1] = this.points[i * 2 + 1] - inset * dx / len;
		}
		this.points = moved;
	}

	/**
	 * Turns the closed path so that its last point is the one nearest (x, z): the course then
	 * ends where it starts.
	 */
	public void setCenter(float x, float z) {
		int first = this.sectorAt(x, z) + 1;
		float[] turned = new float[this.points.length];
		float[] point = new float[2];
		for (int i = 0; i < this.count; i++) {
			this.pointAt(first + i, point);
			turned[i * 2] = point[0];
			turned[i * 2 + 1] = point[1];
		}
		this.points = turned;
	}

	/**
	 * The index of the point nearest (x, z).
	 */
	public int sectorAt(float x, float z) {
		int nearest = 0;
		float best = Float.MAX_VALUE;
		for (int i = 0; i < this.count; i++) {
			float dx = this.points[i * 2] - x;
			float dz = this.points[i * 2 + 1] - z;
			if (dx * dx + dz * dz < best) {
				best = dx * dx + dz * dz;
				nearest = i;
			}
		}
		return nearest;
	}

	public void release() {
		this.points = null;
		this.count = 0;
	}
}
