// Stand-in for the phone's M3G (JSR-184) Appearance.
package javax.microedition.m3g;

public class Appearance extends Object3D {
}
