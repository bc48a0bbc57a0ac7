/*
 * Boots the MIDlet once, passes the language choice with FIRE, and then drives the main menu's
 * screens in name order. Each test leaves the game on the screen the next test starts from: b_
 * ends on settings, where c_ picks its language item, and the rest return to the main menu.
 * Screens are identified by AnimationEngine.currentMode, and the hints setting is read back from
 * record 1 of the POSDB record store.
 */
package wb.poseidon.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static wb.poseidon.game.Midlet.choose;
import static wb.poseidon.game.Midlet.press;
import static wb.poseidon.game.Midlet.waitForMode;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.sound.Sound;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AnimationEngine;

/**
 * The screens the main menu offers, driven with the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * Mode numbers as AnimationEngine.currentMode reports them for each screen.
     */
    static final int MAIN = 2, SETTINGS = 10, HINTS = 12, RESET = 13, HELP = 20, LANGUAGE = 34;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Midlet.start();
        waitForMode(LANGUAGE);
        press(Canvas.FIRE);
        waitForMode(MAIN);
    }

    /**
     * Opens the existing store without creating it and closes it in finally, even if getRecord
     * throws; b_ reads the hints flag at index 1.
     */
    static byte[] settingsRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("POSDB", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void a_musicIsLoadedAndPlayedAtStart() throws Exception {
        // Sound.play sets its player and nothing else does.
        Field player = Sound.class.getDeclaredField("player");
        // The field is not public in Sound, so reflection must make it accessible before reading
        // it.
        player.setAccessible(true);
        assertNotNull(player.get(AnimationEngine.soundClips[0]));
    }

    @Test
    public void b_hintsOffIsSavedToTheRecordStore() throws Exception {
        // Main item 2 opens settings; settings item 1 opens the hints choice, whose item 1 turns
        // hints off and returns to settings.
        choose(2);
        waitForMode(SETTINGS);
        choose(1);
        waitForMode(HINTS);
        assertEquals("the highlight shows hints on", 0, AnimationEngine.highlightedOption);
        choose(1);
        waitForMode(SETTINGS);
        assertFalse(AnimationEngine.hintsOn);
        assertEquals(0, settingsRecord()[1]);
    }

    @Test
    public void c_theLanguageItemLeadsToTheLanguageChoice() throws Exception {
        // Five items here, because EnglishOnly is unset; EnglishOnlyTest sees four.
        assertEquals("four items and the language", 5, AnimationEngine.menuItemCount);
        choose(4);
        waitForMode(LANGUAGE);
        press(Canvas.FIRE);
        waitForMode(MAIN);
        assertEquals(0, AnimationEngine.labelCount);
    }

    @Test
    public void d_resetAsksFirstThenClearsTheScores() throws Exception {
        choose(2);
        waitForMode(SETTINGS);
        choose(2);
        waitForMode(RESET);
        // On the reset question, item 1 keeps the scores and item 0 clears them; 5999 is the
        // stored best easy score before clearing.
        choose(1);
        waitForMode(SETTINGS);
        assertEquals("No keeps the scores", 5999, AnimationEngine.difficultyTables[0][0][0]);
        choose(2);
        waitForMode(RESET);
        choose(0);
        waitForMode(SETTINGS);
        assertEquals(0, AnimationEngine.difficultyTables[0][0][0]);
        press(Midlet.LEFT_SOFT);
        waitForMode(MAIN);
    }

    @Test
    public void e_helpScrollsWithTheKeysAndBackReturns() throws Exception {
        choose(3);
        waitForMode(HELP);
        assertTrue(AnimationEngine.isScrollable);
        press(Canvas.DOWN);
        int before = AnimationEngine.offsetY;
        Thread.sleep(500);
        assertTrue(AnimationEngine.offsetY > before);
        press(Midlet.RIGHT_SOFT);
        waitForMode(MAIN);
    }

    @Test
    public void f_highScoresCycleThroughTheDifficulties() throws Exception {
        // Main item 4 opens the easy scores, mode 28; the right soft key steps to 29 and 30, then
        // wraps back to 28.
        choose(4);
        waitForMode(28);
        press(Midlet.RIGHT_SOFT);
        waitForMode(29);
        press(Midlet.RIGHT_SOFT);
        waitForMode(30);
        press(Midlet.RIGHT_SOFT);
        waitForMode(28);
        press(Midlet.LEFT_SOFT);
        waitForMode(MAIN);
    }

    @Test
    public void g_anInterruptionStopsTheTicksAndShowNotifyResumesThem() throws Exception {
        // hideNotify clears gameTask and showNotify sets it again; the DOWN press that follows
        // checks that the menu still takes keys.
        AnimationEngine.currentScreen.hideNotify();
        assertNull(AnimationEngine.gameTask);
        AnimationEngine.currentScreen.showNotify();
        assertNotNull(AnimationEngine.gameTask);
        press(Canvas.DOWN);
        assertEquals(1, AnimationEngine.highlightedOption);
    }
}
