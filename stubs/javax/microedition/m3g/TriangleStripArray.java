// Stand-in for the phone's M3G (JSR-184) TriangleStripArray; as nothing is drawn, nothing is kept.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
	public TriangleStripArray(int firstIndex, int[] stripLengths) {
	}
}
