package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wb.poseidon.game.EngineMIDlet;

public final class GameCanvas extends FullCanvas {

  public static int defaultDelay = 5000;
	public final short width, height;
	private static int softKeyLeft = -6;  // left soft key
	private static int softKeyRight = -7;  // right soft key
	private static int keyExit = -8;   // key that can exit the game
	private static int keyPound = 35;

	/** A reference to the MIDlet */
	private EngineMIDlet midlet;

	/** Whether stuff should be drawn */
	public boolean engineActive;
	/** Asks for the whole screen to be drawn again */
	public boolean repaintAll;
	/** Off-screen image that the screen may be drawn into first */
	public Image backBuffer;
	/** Loading indicator */
	public Image image;
	/** Loading indicator */
	private static int offsetY = 0;
	/** Loading indicator */
	private static int offsetX = 0;
	/** loading message */
	private static String message = "";

	public GameCanvas(EngineMIDlet midlet) {
		this.midlet = midlet;
		// The size is fixed here, and the loading screen centres its text and image on these
		// values.
		this.width = 176;
		this.height = 208;
		// collect garbage once shortly after start-up
		new Thread(new Runnable() {
			public final void run() {
			try {
				// Waits 4000 ms, then collects once; an interrupt skips the rest of the wait.
				Thread.sleep(4000);
			} catch (InterruptedException e) {}
			System.gc();
		}}).start();
	}

   /**
    * This is called when the midlet should pause.
    */
  public final void hideNotify() {
		if (this.engineActive)
			AnimationEngine.pauseGame();
	}

	/**
	 * This is called when the midlet should resume.
	 */
	public final void showNotify() {
		if (this.engineActive)
			AnimationEngine.scheduleTask(null);
	}

	/**
	 * Handles the painting of the screen.
	 */
	public final void paint(Graphics g) {
		g.setColor(0x0);
		// Blacks out rows barBottom-barHeight-1 through barBottom-1 on every paint, whether or not
		// the engine is active.
		g.fillRect(0, AnimationEngine.barBottom-AnimationEngine.barHeight-1, AnimationEngine.barWidth, AnimationEngine.barHeight+1);
		if (this.engineActive) {
			// Drops the canvas's reference to the loading image once the engine draws.
			image = null;
			AnimationEngine.renderScreen(g);
			return;
		}
		drawLoadingScreen(g);
	} // paint ()

	/**
	 * Handles key press events. Passes keys to the animation engine while it
	 * is active, otherwise checks for the exit key.
	 */
	public final void keyPressed(final int keyCode) {
			if (engineActive) {
				AnimationEngine.onPressStart(mapKey(keyCode));
				return;
			} else if (isExitKey(keyCode)) {
				// The exit key terminates only while the engine is inactive; otherwise every key
				// goes to the engine.
				this.midlet.terminate();
				return;
			}
	} // keyPressed()
	
	/**
	 * Handles key released events.  Just passes onto onPressEnd() of the
	 * engine.
	 */
	public final void keyReleased(final int keyCode) {
		if (engineActive)
			AnimationEngine.onPressEnd(mapKey(keyCode));
	} // keyReleased()
		
	private static boolean isExitKey(final int key) {
		return keyExit == key;
	} // isExitKey()
	
	/**
	 * Maps soft keys and game actions to the engine's key codes.
	 */
	private int mapKey(final int code) {
		if (code == softKeyLeft) {
			return -897646383;
		}
		else if (code == softKeyRight) {
			return -897646382;
		}
		else if (code == keyExit) {
			return -897646381;
		}
		else if (code == keyPound) {
			return -897646380;
		}
		else if (code==0)
		{
			// Key code 0 maps to 0 without asking for a game action.
			return 0;
		}
		else
		{
			int action=getGameAction(code);
			// Game action D maps to the same value as the pound key.
			if (action==Canvas.GAME_D)
				return -897646380;
			else
				return action==0?code:action;
		}
	}
	
	/**
	 * Loads the loading indicator image and repaints the screen.
	 */
	public final void loadImage() {
		try {
			// A load failure is ignored, so the image keeps its previous value and only the
			// message may show.
			image = Image.createImage("/b");
		} catch (Exception e) {
		}
		this.repaint();
		// Blocks until the repaint finishes, so the screen is updated before the caller continues.
		this.serviceRepaints();
	}
	
	/**
	 * Draws the loading screen that is shown on entry.
	 *
	 * @param g is the graphics instance on which the loading screen is drawn.
	 */
	private final void drawLoadingScreen(final Graphics g) {
		g.setColor(0x000000);
			g.fillRect(0, 0, this.width, this.height);
		g.setColor(0xffd90f);
		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0xffffff);
		g.drawString(message, this.width/2, this.height/2, Graphics.HCENTER|Graphics.BOTTOM);
		if (image!=null) {
			// Top-left anchor plus half-size offsets centres the image; e.g. a 40 px wide image
			// gives x = 68 + offsetX.
			g.drawImage(image, offsetX+(this.width/2-image.getWidth()/2), offsetY+(this.height/2-image.getHeight()/2), 0);
		}
	} // drawLoadingScreen ()
} // GameCanvas
