// Stand-in for the phone's M3G (JSR-184) Camera: keeps its perspective values.
package javax.microedition.m3g;

public class Camera extends Node {
	private float[] perspective = new float[4];

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		perspective = new float[] {fovy, aspectRatio, near, far};
	}

	public int getProjection(float[] params) {
		System.arraycopy(perspective, 0, params, 0, 4);
		return 49;
	}
}
