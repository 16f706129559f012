// Stand-in for the phone's M3G (JSR-184) Group: holds children; pick finds nothing, as the stand-in has no geometry.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	private Vector children = new Vector();

	public void addChild(Node child) {
		// Null throws IllegalArgumentException here, not M3G's NullPointerException. A World or
		// ancestor child passes here, though M3G rejects it.
		if (child == null || child == this || child.parent != null) {
			throw new IllegalArgumentException("child already has a parent");
		}
		children.addElement(child);
		child.parent = this;
	}

	public void removeChild(Node child) {
		if (child != null && children.removeElement(child)) {
			child.parent = null;
		}
	}

	public int getChildCount() {
		return children.size();
	}

	public Node getChild(int index) {
		return (Node) children.elementAt(index);
	}

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		for (int i = 0; found == null && i < children.size(); i++) {
			found = getChild(i).find(userID);
		}
		return found;
	}

	public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz, RayIntersection ri) {
		return false;
	}

	public Object3D duplicate() {
		Group copy = (Group) super.duplicate();
		copy.children = new Vector();
		for (int i = 0; i < children.size(); i++) {
			copy.addChild((Node) getChild(i).duplicate());
		}
		return copy;
	}
}
