// Stand-in for the phone's M3G (JSR-184) Object3D: user ids, find and duplicate over the scene graph.
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
	private int userID;

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public Object3D find(int userID) {
		return this.userID == userID ? this : null;
	}

	public Object3D duplicate() {
		try {
			return (Object3D) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.toString());
		}
	}
}
