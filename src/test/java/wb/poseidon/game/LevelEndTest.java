package wb.poseidon.game;

import static org.junit.Assert.assertEquals;
import static wb.poseidon.game.Midlet.choose;
import static wb.poseidon.game.Midlet.press;
import static wb.poseidon.game.Midlet.waitForMode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.AnimationEngine;
import unnamed.DialogScreen;

/**
 * The end tile (row 8, column 13) completes the level: its score goes into the easy table,
 * which is saved in record 1, and mode 24 says the level is done and leads to the high scores.
 */
public class LevelEndTest {
    static final int PLAY = 38, TRANSITION = 40, LEVEL_DONE = 24, EASY_SCORES = 28, MAIN = 2;

    /** Walks right until the mode changes from play. */
    static void walkRightUntilTheModeChanges() throws InterruptedException {
        Midlet.holdUntil(Canvas.RIGHT, () -> AnimationEngine.currentMode != PLAY, 8000);
        Thread.sleep(300);
    }

    @Test
    public void theEndTileCompletesTheLevelAndItsScoreIsSaved() throws Exception {
        Midlet.startGame();
        Thread.sleep(500);
        walkRightUntilTheModeChanges();
        assertEquals("the hint on the way", TRANSITION, AnimationEngine.currentMode);
        press(Canvas.FIRE);
        waitForMode(PLAY);
        walkRightUntilTheModeChanges();
        waitForMode(LEVEL_DONE);
        assertEquals("the end tile's column", 13, DialogScreen.player2.centerX / 16 - Midlet.COL);

        int seconds = DialogScreen.getSecondsRemaining();
        int score = 3000 - seconds + (6 - DialogScreen.elapsed) * 180;
        assertEquals("the best easy score", score, AnimationEngine.difficultyTables[0][0][0]);
        assertEquals(DialogScreen.elapsed, AnimationEngine.difficultyTables[0][0][1]);
        assertEquals("the table keeps the first run's scores", 5999, AnimationEngine.difficultyTables[0][1][0]);

        RecordStore store = RecordStore.openRecordStore("POSDB", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.skipBytes(2 + 1 + 3 + 3 * 7);   // flags, language, slot records, slot table
        assertEquals("record 1 holds the score", score, in.readInt());
        assertEquals(DialogScreen.elapsed, in.readInt());

        choose(0);
        waitForMode(EASY_SCORES);
        press(Midlet.LEFT_SOFT);
        waitForMode(MAIN);
    }
}
