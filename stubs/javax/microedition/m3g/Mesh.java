// Stand-in for the phone's M3G (JSR-184) Mesh: keeps its vertices, strips and appearance; draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {
	private VertexBuffer vertices;

	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
		this.vertices = vertices;
	}

	public VertexBuffer getVertexBuffer() {
		return vertices;
	}
}
