package wb.poseidon.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wb.poseidon.game.Midlet.hold;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.AnimationEngine;
import unnamed.DialogScreen;

/**
 * The tile at column 39, row 8 plays a cutscene that calls the second character in: he runs
 * to the player and takes the keys. Once he has stood on the tile at column 37 (a cutscene that
 * only he can start), touching the player hands the keys back and he leaves.
 */
public class SwapTest {
    private static void waitFor(boolean altActive) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while ((DialogScreen.altActive != altActive || DialogScreen.subState != 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(altActive, DialogScreen.altActive);
        assertEquals(0, DialogScreen.subState);
    }

    @Test
    public void theSecondCharacterTakesTheKeysAndHandsThemBack() throws Exception {
        Midlet.startGame();
        Thread.sleep(500);
        Midlet.placePlayer(39, 8);
        waitFor(true);
        assertEquals(DialogScreen.excludeB, DialogScreen.player2);

        int companionX = DialogScreen.companion.posX;
        int x = DialogScreen.excludeB.posX;
        hold(Canvas.LEFT, 1000);
        assertTrue("the keys move him", DialogScreen.excludeB.posX < x);
        assertEquals("not the player", companionX, DialogScreen.companion.posX);

        int key = AnimationEngine.currentScreen.getKeyCode(Canvas.RIGHT);
        AnimationEngine.currentScreen.keyPressed(key);
        waitFor(false);
        AnimationEngine.currentScreen.keyReleased(key);
        assertEquals(DialogScreen.companion, DialogScreen.player2);
        assertEquals("he has left", 26, DialogScreen.excludeB.state);
        hold(Canvas.LEFT, 600);
        assertTrue("the keys move the player again", DialogScreen.companion.posX < companionX);
    }
}
