// Stand-in for the phone's M3G (JSR-184) Mesh: a node whose geometry is not kept, as nothing is drawn.
package javax.microedition.m3g;

public class Mesh extends Node {
	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
	}
}
