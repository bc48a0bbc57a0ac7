package wb.poseidon.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AnimationEngine;
import unnamed.GameCanvas;

/**
 * The MIDlet: shows the canvas with its loading screen, then starts the engine on it.
 */
public final class EngineMIDlet extends MIDlet {
    public static EngineMIDlet instance;
    /** Set once the engine runs the mode machine. */
    public boolean delegate;
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas != null) {
            return;
        }
        instance = this;
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.loadImage();
        AnimationEngine.startGame(this, canvas, System.currentTimeMillis() + GameCanvas.defaultDelay);
        canvas.engineActive = true;
    }

    protected void pauseApp() {
        AnimationEngine.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        AnimationEngine.pauseGame();
        AnimationEngine.stopTimer();
    }

    public void terminate() {
        destroyApp(true);
        notifyDestroyed();
    }
}
