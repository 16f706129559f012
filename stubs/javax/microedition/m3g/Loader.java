// Stand-in for the phone's M3G (JSR-184) Loader: reads no file (no scenes are shipped) and returns blank
// roots: a Mesh, a Group, and a World holding a Camera (its active camera) and a Light.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {
	public static Object3D[] load(String name) throws IOException {
		World world = new World();
		Camera camera = new Camera();
		world.addChild(camera);
		world.setActiveCamera(camera);
		world.addChild(new Light());
		Mesh mesh = new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[] {3}), new Appearance());
		return new Object3D[] {mesh, new Group(), world};
	}
}
