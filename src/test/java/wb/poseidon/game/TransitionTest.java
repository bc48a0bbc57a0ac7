/*
 * Walks right from the start until play mode 38 is left, then checks message mode 40. It checks
 * which column fired it and the laid-out text, that the clock stands still, and that FIRE resumes
 * play with the clock running and the tile not firing again.
 */
package wb.poseidon.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wb.poseidon.game.Midlet.press;
import static wb.poseidon.game.Midlet.waitForMode;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.AnimationEngine;
import unnamed.DialogScreen;

/**
 * The transition tile on the floor (row 8, column 11) shows the message of property 11[0]
 * in mode 40 while hints are on (the default); the clock stops, and FIRE returns to play.
 */
public class TransitionTest {
    @Test
    public void theTransitionTileShowsItsMessageAndFireReturnsToPlay() throws Exception {
        Midlet.startGame();
        Thread.sleep(500);
        assertTrue("hints are on", AnimationEngine.hintsOn);

        // The hold ends as soon as any mode other than 38 appears, within eight seconds; the next
        // line then requires that mode to be 40.
        Midlet.holdUntil(Canvas.RIGHT, () -> AnimationEngine.currentMode != 38, 8000);
        waitForMode(40);
        // Turns the centre pixel into a column with 16-pixel tiles offset by Midlet.COL: a centreX
        // of 16*(COL+11)+8 gives 11.
        assertEquals("the tile's column", 11, DialogScreen.player2.centerX / 16 - Midlet.COL);
        assertEquals(114, AnimationEngine.frameIndex);
        Thread.sleep(300);
        assertEquals("the message box has laid it out", "Press up beside a low wall to climb onto it.",
                AnimationEngine.currentMessage);
        assertTrue(AnimationEngine.messageLineCount > 0);

        int seconds = DialogScreen.getSecondsRemaining();
        Thread.sleep(1500);
        assertEquals("the clock stops", seconds, DialogScreen.getSecondsRemaining());

        press(Canvas.FIRE);
        waitForMode(38);
        Thread.sleep(1500);
        assertTrue("the clock runs again", DialogScreen.getSecondsRemaining() < seconds);
        int x = DialogScreen.player2.posX;
        Midlet.hold(Canvas.RIGHT, 200);
        assertTrue("the player walks on", DialogScreen.player2.posX > x);
        // Walking on for 200 ms must not bring the message back.
        assertEquals("the tile fires once", 38, AnimationEngine.currentMode);
    }
}
