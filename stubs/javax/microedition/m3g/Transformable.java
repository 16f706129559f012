// Stand-in for the phone's M3G (JSR-184) Transformable: keeps translation, orientation and scale.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
	private float[] translation = new float[3];
	private float[] orientation = {0.0f, 0.0f, 0.0f, 1.0f};
	private float[] scale = {1.0f, 1.0f, 1.0f};

	public void setTranslation(float tx, float ty, float tz) {
		translation = new float[] {tx, ty, tz};
	}

	public void getTranslation(float[] xyz) {
		System.arraycopy(translation, 0, xyz, 0, 3);
	}

	/**
	 * Unlike M3G, a zero axis with a nonzero angle throws no ArithmeticException.
	 */
	public void setOrientation(float angle, float ax, float ay, float az) {
		orientation = new float[] {angle, ax, ay, az};
	}

	public void setScale(float sx, float sy, float sz) {
		scale = new float[] {sx, sy, sz};
	}
}
