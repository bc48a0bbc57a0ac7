/*
 * Starts the game against the record store kept on disk, continues from the main menu's second
 * option, and checks that the player comes back at the x position read from
 * Restart1SaveTest.SAVED_X.
 */
package wb.poseidon.game;

import static org.junit.Assert.assertEquals;
import static wb.poseidon.game.Midlet.choose;
import static wb.poseidon.game.Midlet.waitForMode;

import org.junit.Test;

import unnamed.DialogScreen;

public class Restart2ContinueTest {
    @Test
    public void theGameSavedBeforeTheRestartContinuesWhereItWasSaved() throws Exception {
        Restart1SaveTest.useRecordStoreOnDisk();
        // The expected x is parsed as text, so the file must hold nothing but a decimal number.
        int savedX = Integer.parseInt(new String(java.nio.file.Files.readAllBytes(Restart1SaveTest.SAVED_X.toPath())));
        Midlet.start();
        waitForMode(2);
        choose(1);
        waitForMode(6);
        choose(2);
        waitForMode(38);
        Thread.sleep(300);
        assertEquals(savedX, DialogScreen.player2.posX);
    }
}
