// Stand-in for the phone's M3G (JSR-184) TriangleStripArray: implicit indices from firstIndex.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
	public TriangleStripArray(int firstIndex, int[] stripLengths) {
	}
}
