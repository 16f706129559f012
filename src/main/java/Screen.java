import javax.microedition.lcdui.Graphics;

/**
 * What GameCanvas2 calls on the screen that is current: the menu or a race.
 */
public interface Screen {
	void paint(Graphics g);

	void release();

	int getWidth();

	int getHeight();
}
