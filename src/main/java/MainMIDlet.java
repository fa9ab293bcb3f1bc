/*
 * MIDlet entry point that builds the game canvas once, then on each start shows its buffer canvas
 * and starts its thread; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {

	private GameCanvas game = null;

	public MainMIDlet() {
		game = new GameCanvas(this, null);
	}

	public final void startApp() {
		if (game != null) {
			game.display = Display.getDisplay(this);
			game.display.setCurrent(game.bufferCanvas);
			game.startThread();
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}
}
