/*
 * Drives one game session through the save menu and back into it through the continue list. The
 * tests run in name order because each one starts in the mode the one before left behind and reads
 * the statics it set. Slot 0 is filled, then chosen again to reach the overwrite prompt, then
 * continued; choosing slot 1 is expected to leave the continue list open.
 */
package wb.poseidon.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wb.poseidon.game.Midlet.choose;
import static wb.poseidon.game.Midlet.hold;
import static wb.poseidon.game.Midlet.press;
import static wb.poseidon.game.Midlet.waitForMode;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AnimationEngine;
import unnamed.DialogScreen;

/**
 * Saving a game to a slot from the game menu, and continuing it from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static final int MAIN = 2, CONTINUE = 6, GAME_MENU = 33, SAVE = 35, OVERWRITE = 44, PLAY = 38;
    /**
     * These are set by the first test and checked by the third, so they only mean something in the
     * fixed order.
     */
    static int savedX, savedSeconds;

    @BeforeClass
    public static void startGame() throws Exception {
        Midlet.startGame();
        Thread.sleep(500);
    }

    @Test
    public void a_aFreeSlotIsSavedAtOnce() throws Exception {
        hold(Canvas.RIGHT, 1000);
        savedX = DialogScreen.player2.posX;
        press(Midlet.LEFT_SOFT);
        waitForMode(GAME_MENU);
        choose(1);
        waitForMode(SAVE);
        choose(0);
        waitForMode(GAME_MENU);
        savedSeconds = DialogScreen.getSecondsRemaining();
        assertTrue(AnimationEngine.entryValid[0]);
    }

    @Test
    public void b_aUsedSlotAsksBeforeItIsOverwritten() throws Exception {
        choose(1);
        waitForMode(SAVE);
        choose(0);
        waitForMode(OVERWRITE);
        // Option 1 at the overwrite prompt returns to the save list rather than the game menu, so
        // LEFT_SOFT is pressed afterwards to leave it.
        choose(1);
        waitForMode(SAVE);
        press(Midlet.LEFT_SOFT);
        waitForMode(GAME_MENU);
    }

    @Test
    public void c_continueLoadsTheSavedGameWhereItWasSaved() throws Exception {
        choose(2);
        waitForMode(MAIN);
        choose(1);
        waitForMode(CONTINUE);
        choose(0);
        waitForMode(PLAY);
        Thread.sleep(300);
        assertEquals(0, DialogScreen.levelIndex);
        assertEquals(savedX, DialogScreen.player2.posX);
        // The clock gets two seconds of slack between saving and loading: a saved 100 passes for
        // any value from 98 to 102.
        assertTrue(Math.abs(DialogScreen.getSecondsRemaining() - savedSeconds) <= 2);
    }

    @Test
    public void d_anEmptySlotCannotBeContinued() throws Exception {
        press(Midlet.LEFT_SOFT);
        waitForMode(GAME_MENU);
        choose(2);
        waitForMode(MAIN);
        choose(1);
        waitForMode(CONTINUE);
        choose(1);
        Thread.sleep(300);
        // After 300 ms on the empty slot, the mode must still be CONTINUE.
        assertEquals(CONTINUE, AnimationEngine.currentMode);
    }
}
