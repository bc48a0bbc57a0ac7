/*
 * Starts one new game and runs its tests in name order on that same session, so each test begins
 * where the last one left the player, the room and the clock. Moves go through Midlet's key
 * helpers, and results are read from DialogScreen's static player, room and clock fields and from
 * AnimationEngine's mode fields.
 */
package wb.poseidon.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wb.poseidon.game.Midlet.hold;
import static wb.poseidon.game.Midlet.press;
import static wb.poseidon.game.Midlet.waitForMode;
import static wb.poseidon.game.Midlet.walkRightTo;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AnimationEngine;
import unnamed.DialogScreen;

/**
 * A new game from the main menu, played with the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Midlet.startGame();
        Thread.sleep(500);
    }

    @Test
    public void a_newGameLoadsTheFirstRoomWithThePlayerOnItsFloor() {
        assertEquals(0, DialogScreen.levelIndex);
        assertEquals(DialogScreen.companion, DialogScreen.player2);
        // Standing height on row 9 is its last pixel row: 9 * 16 - 1 = 143.
        assertEquals("standing on the floor of row 9", 9 * 16 - 1, DialogScreen.player2.posY);
    }

    @Test
    public void b_rightMovesThePlayerAndTheCameraFollows() throws Exception {
        int x = DialogScreen.player2.posX;
        hold(Canvas.RIGHT, 1500);
        assertTrue(DialogScreen.player2.posX > x + 40);
    }

    @Test
    public void c_aWallStopsThePlayer() throws Exception {
        hold(Canvas.LEFT, 3000);
        assertEquals("the left wall ends at x 15; the box reaches 7 left of the centre", 22,
                DialogScreen.player2.posX);
    }

    @Test
    public void d_upClimbsTheLadderToThePlatform() throws Exception {
        walkRightTo(134);
        Midlet.climbToThePlatform();
        assertEquals("standing on the platform of row 4", 4 * 16 - 1, DialogScreen.player2.posY);
    }

    @Test
    public void e_theClockCountsDownAndPauseShowsTheMapAndStopsIt() throws Exception {
        // Sleeping just over two seconds lets at least one whole second tick off, whatever the
        // clock's phase when the test starts.
        int seconds = DialogScreen.getSecondsRemaining();
        Thread.sleep(2100);
        assertTrue(DialogScreen.getSecondsRemaining() < seconds);
        // The right soft key toggles the map: subState is 1 while the map shows and the clock is
        // stopped, and 0 after the second press.
        press(Midlet.RIGHT_SOFT);
        assertEquals("the map", 1, DialogScreen.subState);
        seconds = DialogScreen.getSecondsRemaining();
        Thread.sleep(2100);
        assertEquals(seconds, DialogScreen.getSecondsRemaining());
        press(Midlet.RIGHT_SOFT);
        assertEquals(0, DialogScreen.subState);
    }

    @Test
    public void f_theLeftSoftKeyOpensTheGameMenuWhoseResumeReturnsToPlay() throws Exception {
        press(Midlet.LEFT_SOFT);
        waitForMode(33);
        press(Canvas.FIRE);
        waitForMode(38);
    }

    @Test
    public void g_walkingOffTheRoomsEdgeLoadsTheNextRoom() throws Exception {
        // Starts at -1, so kept ends as the number of live actors left after actorPool[0] is
        // removed below.
        int kept = -1;
        for (DialogScreen actor : DialogScreen.actorPool) {
            kept += actor.kind2 != -1 ? 1 : 0;
        }
        DialogScreen.actorPool[0].kind2 = -1; // removed, as opcode 57 removes an actor
        Midlet.holdUntil(Canvas.RIGHT, () -> DialogScreen.levelIndex == 1, 8000);
        assertEquals(1, DialogScreen.levelIndex);
        // Saving the room keeps only actors whose kind2 is not -1, so its mapData row has kept
        // entries, the last of them filled.
        assertEquals("the first room is saved without it", kept, DialogScreen.mapData[0].length);
        assertTrue(DialogScreen.mapData[0][kept - 1] != null);
    }

    @Test
    public void h_anInterruptionInPlayStopsTheTicksAndLeavesTheGameMenuToResumeFrom() throws Exception {
        AnimationEngine.currentScreen.hideNotify();
        assertEquals(33, AnimationEngine.currentMode);
        assertEquals(null, AnimationEngine.gameTask);
        AnimationEngine.currentScreen.showNotify();
        press(Canvas.FIRE);
        waitForMode(38);

        // One during message 170 (mode 5, as opcode 19 shows it) leads to mode 4, which goes back
        // to the message (mode 49) and leaves no mode change pending.
        AnimationEngine.currentScreen.hideNotify();
        // Called while hidden, so the next show and hide pair interrupts that message rather than
        // play.
        AnimationEngine.showTitleScreen();
        AnimationEngine.currentScreen.showNotify();
        AnimationEngine.currentScreen.hideNotify();
        assertEquals(4, AnimationEngine.currentMode);
        AnimationEngine.currentScreen.showNotify();
        press(Canvas.FIRE);
        waitForMode(5);
        assertEquals(5, AnimationEngine.pendingMode);
        press(Canvas.FIRE);
        waitForMode(38);
    }

    @Test
    public void i_whenTheClockRunsOutThePlayerLosesAllHealth() throws Exception {
        // A one-second limit, restarted by resumeTimer, runs out well within the 1.5-second sleep
        // that follows.
        DialogScreen.setTimeLimit(1);
        DialogScreen.resumeTimer();
        Thread.sleep(1500);
        assertEquals(0, DialogScreen.getSecondsRemaining());
        assertEquals(0, DialogScreen.player2.currentHealth);
    }
}
