// Stand-in for the phone's M3G (JSR-184) VertexBuffer: positions and the default colour.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
	private int defaultColor = 0xffffffff;

	public void setPositions(VertexArray positions, float scale, float[] bias) {
	}

	public void setDefaultColor(int argb) {
		defaultColor = argb;
	}

	public int getDefaultColor() {
		return defaultColor;
	}
}
