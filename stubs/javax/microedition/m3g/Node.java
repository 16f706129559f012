// Stand-in for the phone's M3G (JSR-184) Node: a parent link and the rendering switch.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
	Node parent;
	private boolean renderingEnabled = true;

	public Node getParent() {
		return parent;
	}

	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;
	}

	public Object3D duplicate() {
		Node copy = (Node) super.duplicate();
		copy.parent = null;
		return copy;
	}
}
