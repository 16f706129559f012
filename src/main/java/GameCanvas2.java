import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The one canvas of the game. It paints the current screen and hands it the keys: the menu gets
 * every key, a race only once its init has finished.
 */
public final class GameCanvas2 extends GameCanvas {
	public int width;
	public int height;
	private GameMidlet midlet;
	private Screen screen;
	private boolean keysOn;

	public GameCanvas2(GameMidlet midlet) {
		super(false);
		this.midlet = midlet;
		int normalHeight = getHeight();
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		midlet.fullScreen = height > normalHeight;
	}

	public synchronized void setScreen(Screen screen, boolean keysOn) {
		this.screen = screen;
		this.keysOn = keysOn;
	}

	protected void sizeChanged(int w, int h) {
		width = w;
		height = h;
	}

	public synchronized void paint(Graphics g) {
		if (screen != null) {
			screen.paint(g);
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		if (screen instanceof TextMenu) {
			((TextMenu) screen).keyPressed(keyCode);
		} else if (keysOn) {
			((RaceScreen) screen).keyToAction(keyCode);
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		if (screen instanceof TextMenu) {
			((TextMenu) screen).keyReleased(keyCode);
		} else if (keysOn) {
			((RaceScreen) screen).releaseKey(keyCode);
		}
	}

	protected void hideNotify() {
		midlet.pauseRace();
	}
}
