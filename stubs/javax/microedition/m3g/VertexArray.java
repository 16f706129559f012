// Stand-in for the phone's M3G (JSR-184) VertexArray; as nothing is drawn, nothing is kept.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
	public VertexArray(int numVertices, int numComponents, int componentSize) {
	}

	public void set(int firstVertex, int numVertices, byte[] values) {
	}
}
