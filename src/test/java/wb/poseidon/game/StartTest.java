/*
 * Boots the midlet once and walks its first screens in test-name order. From mode 34, FIRE leads
 * to the main menu in mode 2, where the highlight is moved, and then the left soft key ends the
 * midlet.
 */
package wb.poseidon.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static wb.poseidon.game.Midlet.press;
import static wb.poseidon.game.Midlet.waitForMode;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AnimationEngine;

/**
 * The boot: splash, language choice, main menu, and Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Midlet.start();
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
        // Starting at 0, DOWN gives 1 and two UPs give 0, then wrap to 5, so the last option is
        // index 5.
        assertEquals(5, AnimationEngine.highlightedOption);
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        press(Midlet.LEFT_SOFT);
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds for the engine's timer to be cleared, which the test takes
        // as the midlet having ended.
        while (AnimationEngine.timer != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull(AnimationEngine.timer);
    }
}
