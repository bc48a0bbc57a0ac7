/*
 * Drives one new game with the emulator keys: it walks to the ladder, climbs to the platform, then
 * holds left until the door's message box opens, and checks the paged message, the waiting player
 * and the resumed play. All of this is one test method because each step starts from where the
 * previous one left the player.
 */
package wb.poseidon.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static wb.poseidon.game.Midlet.hold;
import static wb.poseidon.game.Midlet.press;
import static wb.poseidon.game.Midlet.walkRightTo;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.AnimationEngine;
import unnamed.DialogScreen;

/**
 * The door tile on the platform (row 3, column 6) starts cutscene 8, which shows a message;
 * FIRE pages through it, and when it ends play resumes.
 */
public class DoorTest {
    @Test
    public void theDoorShowsItsMessageWhichFirePagesAndEnds() throws Exception {
        Midlet.startGame();
        Thread.sleep(500);
        walkRightTo(134);
        Midlet.climbToThePlatform();
        // The platform's standing height is the last pixel row of row 4: 4 * 16 - 1 = 63.
        assertEquals("on the platform", 4 * 16 - 1, DialogScreen.player2.posY);

        Midlet.holdUntil(Canvas.LEFT, () -> DialogScreen.enabled, 5000);
        Thread.sleep(500);
        assertTrue("the message box shows", DialogScreen.enabled);
        assertEquals("the cutscene waits", 3, DialogScreen.subState);
        // Turns the player's world centre into a column of the first room by subtracting
        // Midlet.COL; a centre of 50 * 16 + 8 = 808 gives 808 / 16 - 44 = 6.
        assertEquals("the door tile's column", 6, DialogScreen.player2.centerX / 16 - Midlet.COL);
        assertTrue(AnimationEngine.currentMessage.startsWith(" An old door"));
        // Three lines per page, rounded up: 7 lines give (7 + 2) / 3 = 3 pages, and 6 lines give
        // 2.
        int pages = (AnimationEngine.messageLineCount + 2) / 3;
        assertTrue("more than one page", pages > 1);

        int x = DialogScreen.player2.posX;
        Thread.sleep(500);
        assertEquals("the player waits while the message shows", x, DialogScreen.player2.posX);
        // Each FIRE before the last moves messageTopLine down by three lines and keeps the box
        // open; the final FIRE closes it.
        for (int page = 1; page < pages; page++) {
            press(Canvas.FIRE);
            assertEquals("page " + (page + 1), page * 3, AnimationEngine.messageTopLine);
            assertTrue(DialogScreen.enabled);
        }
        press(Canvas.FIRE);
        Thread.sleep(300);
        assertFalse("the message is closed", DialogScreen.enabled);
        assertEquals("play resumes", 0, DialogScreen.subState);
        assertFalse(DialogScreen.exitRequested);

        hold(Canvas.LEFT, 300);
        assertTrue("the player walks on", DialogScreen.player2.posX < x);
        assertTrue("its argument is marked, so the door fires once", DialogScreen.triggered[8]);
        assertFalse(DialogScreen.enabled);
    }
}
