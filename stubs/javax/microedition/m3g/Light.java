// Stand-in for the phone's M3G (JSR-184) Light: keeps its colour.
package javax.microedition.m3g;

public class Light extends Node {
	private int color = 0xffffff;

	public void setColor(int rgb) {
		color = rgb;
	}

	public int getColor() {
		return color;
	}
}
