// Stand-in for the phone's M3G (JSR-184) Camera; as nothing is drawn, the projection is not kept.
package javax.microedition.m3g;

public class Camera extends Node {
	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
	}
}
