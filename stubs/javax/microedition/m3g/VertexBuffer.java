// Stand-in for the phone's M3G (JSR-184) VertexBuffer; as nothing is drawn, nothing is kept.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
	public void setPositions(VertexArray positions, float scale, float[] bias) {
	}

	public void setDefaultColor(int argb) {
	}
}
