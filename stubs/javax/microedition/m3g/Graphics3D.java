// Stand-in for the phone's M3G (JSR-184) Graphics3D: binds a target and renders nothing; no 3D is painted.
package javax.microedition.m3g;

public class Graphics3D {
	private static Graphics3D instance;
	private Object target;

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target) {
		if (this.target != null) {
			throw new IllegalStateException("target already bound");
		}
		this.target = target;
	}

	public void setViewport(int x, int y, int width, int height) {
	}

	public void render(World world) {
		if (target == null) {
			throw new IllegalStateException("no target bound");
		}
	}

	public void releaseTarget() {
		target = null;
	}
}
