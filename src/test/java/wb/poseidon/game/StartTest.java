package wb.poseidon.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AnimationEngine;

/**
 * Starts the MIDlet in MicroEmulator, as the host starts it, and drives it with keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "176", "208", "wb.poseidon.game.EngineMIDlet", "--propertiesjad",
                "poseidon.jad"});
    }

    static void waitForMode(int mode) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (AnimationEngine.currentMode != mode && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(mode, AnimationEngine.currentMode);
    }

    /** Presses and releases a key on the game's canvas, giving each a frame. */
    static void press(int gameAction) throws InterruptedException {
        int key = gameAction < 0 ? gameAction : AnimationEngine.currentScreen.getKeyCode(gameAction);
        AnimationEngine.currentScreen.keyPressed(key);
        Thread.sleep(150);
        AnimationEngine.currentScreen.keyReleased(key);
        Thread.sleep(150);
    }

    @Test
    public void a_bootReachesTheMainMenuThroughTheLanguageChoice() throws Exception {
        waitForMode(34);
        press(Canvas.FIRE);
        waitForMode(2);
    }

    @Test
    public void b_upAndDownMoveTheHighlightAndWrap() throws Exception {
        assertEquals(0, AnimationEngine.highlightedOption);
        press(Canvas.DOWN);
        assertEquals(1, AnimationEngine.highlightedOption);
        press(Canvas.UP);
        press(Canvas.UP);
        assertEquals(2, AnimationEngine.highlightedOption);
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        press(-6);
        long end = System.currentTimeMillis() + 5000;
        while (AnimationEngine.timer != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull(AnimationEngine.timer);
    }
}
