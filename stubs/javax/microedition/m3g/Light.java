// Stand-in for the phone's M3G (JSR-184) Light; as nothing is drawn, the colour is not kept.
package javax.microedition.m3g;

public class Light extends Node {
	public void setColor(int rgb) {
	}
}
