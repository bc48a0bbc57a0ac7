/*
 * Points user.home at a fresh directory under target and switches the emulator to a file record
 * store before starting, so the save outlives this JVM. It writes the player's x to a file for the
 * next test, saves to slot three from the game menu, goes to the main menu, leaves with the left
 * soft key, and waits up to five seconds for the engine's timer to become null.
 */
package wb.poseidon.game;

import static org.junit.Assert.assertTrue;
import static wb.poseidon.game.Midlet.choose;
import static wb.poseidon.game.Midlet.hold;
import static wb.poseidon.game.Midlet.press;
import static wb.poseidon.game.Midlet.waitForMode;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.AnimationEngine;
import unnamed.DialogScreen;

/**
 * Saves a game into a record store on disk and exits; Restart2ContinueTest, run next in a JVM of
 * its own, starts the MIDlet again and continues it.
 */
public class Restart1SaveTest {
    static final File HOME = new File("target/rms-home");
    static final File SAVED_X = new File("target/rms-home/saved-x");

    /**
     * Must run before Midlet.start, which reads recordStore when it launches the emulator.
     */
    static void useRecordStoreOnDisk() {
        System.setProperty("user.home", HOME.getAbsolutePath());
        Midlet.recordStore = "file";
    }

    @Test
    public void aGameSavedToSlotThreeIsOnDiskWhenTheMidletEnds() throws Exception {
        deleteAll(HOME);
        HOME.mkdirs();
        useRecordStoreOnDisk();
        Midlet.startGame();
        hold(Canvas.RIGHT, 1000);
        java.nio.file.Files.write(SAVED_X.toPath(), Integer.toString(DialogScreen.player2.posX).getBytes());
        press(Midlet.LEFT_SOFT);
        waitForMode(33);
        choose(1);
        waitForMode(35);
        choose(2);
        waitForMode(33);
        assertTrue(AnimationEngine.entryValid[2]);
        choose(2);
        waitForMode(2);
        press(Midlet.LEFT_SOFT);
        long end = System.currentTimeMillis() + 5000;
        while (AnimationEngine.timer != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * Deletes the children first, because File.delete fails on a non-empty directory; listFiles
     * returns null for plain files and missing paths.
     */
    static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        f.delete();
    }
}
