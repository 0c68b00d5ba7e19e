/*
 * MIDlet lifecycle entry: the constructor builds the canvas and the menu controller, startApp
 * shows the canvas, and setGame keeps the current game so pauseApp can end it.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameLoop;
import unnamed.MenuController;

public class SSMidlet extends MIDlet {
	private GameLoop game = null;
	private MenuController menu = null;
	private GameCanvas canvas = null;

	public SSMidlet() {
		canvas = new GameCanvas(this);
		menu = new MenuController(this, canvas);
	}

	public void startApp() {
		if (menu != null) {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	public void setGame(GameLoop g) {
		game = g;
	}

	public void pauseApp() {
		// game stays null until a game is started through setGame, so a pause before then does
		// nothing.
		if (game != null) {
			game.endGame();
		}
	}

	public void destroyApp(boolean unconditional) {
	}
}
