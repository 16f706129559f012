// Stand-in for the phone's M3G (JSR-184) VertexArray: holds byte components.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
	private byte[] values;
	private int components;

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		values = new byte[numVertices * numComponents];
		components = numComponents;
	}

	public void set(int firstVertex, int numVertices, byte[] values) {
		System.arraycopy(values, 0, this.values, firstVertex * components, numVertices * components);
	}
}
