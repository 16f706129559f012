// Stand-in for the phone's M3G (JSR-184) RayIntersection: nothing is ever hit, so the distance stays 0.
package javax.microedition.m3g;

public class RayIntersection {
	public float getDistance() {
		return 0.0f;
	}
}
