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
 * Out of the water up the ladder beyond it: a checkpoint (transition tile, arg 1) shows string 163
 * in mode 41 even with hints off, and the tile after it, at world row 135, column 86, is the last
 * exit: its cutscene shows a message and the game ends in mode 25.
 */
public class LastExitTest {
    static final int PLAY = 38;

    @Test
    public void theCheckpointShowsWhateverTheHintsAndTheLastExitCompletesTheGame() throws Exception {
        Midlet.startGame();
        Thread.sleep(500);
        AnimationEngine.hintsOn = false; // as the hints setting Off leaves it
        Midlet.placePlayer(40, 8);
        DialogScreen player = DialogScreen.player2;
        Thread.sleep(1000);
        Midlet.holdUntil(Canvas.LEFT, () -> player.centerX <= (Midlet.COL + 38) * 16 + 10, 3000);
        Midlet.holdUntil(Canvas.UP, () -> player.bottom == (Midlet.ROW + 2) * 16 + 15 && player.state == 0, 6000);
        Thread.sleep(300);

        Midlet.holdUntil(Canvas.RIGHT, () -> AnimationEngine.currentMode != PLAY, 5000);
        waitForMode(41);
        assertEquals(163, AnimationEngine.frameIndex);
        assertEquals("Checkpoint reached.", AnimationEngine.currentMessage);
        press(Canvas.FIRE);
        waitForMode(PLAY);

        Midlet.holdUntil(Canvas.RIGHT, () -> DialogScreen.enabled, 3000);
        assertEquals(86, player.centerX / 16);
        assertEquals(135, player.bottom / 16);
        assertTrue(AnimationEngine.currentMessage.startsWith(" You climb out"));
        press(Canvas.FIRE);
        waitForMode(25);
    }
}
