// Stand-in for the phone's M3G (JSR-184) World: a Group with an active camera.
package javax.microedition.m3g;

public class World extends Group {
	private Camera activeCamera;

	public void setActiveCamera(Camera camera) {
		activeCamera = camera;
	}

	public Camera getActiveCamera() {
		return activeCamera;
	}
}
