/*
 * Starts the MIDlet with MIDlet-EnglishOnly set, then checks that the main menu has no language
 * labels and settings lists four items.
 */
package wb.poseidon.game;

import static org.junit.Assert.assertEquals;
import static wb.poseidon.game.Midlet.choose;
import static wb.poseidon.game.Midlet.waitForMode;

import org.junit.Test;

import unnamed.AnimationEngine;

public class EnglishOnlyTest {
    @Test
    public void theLanguageChoiceIsSkippedAndItsMenuItemNotAdded() throws Exception {
        Midlet.start("MIDlet-EnglishOnly: 1");
        waitForMode(2);
        assertEquals(0, AnimationEngine.labelCount);
        // Main menu item 2 opens the settings screen, mode 10.
        choose(2);
        waitForMode(10);
        assertEquals(4, AnimationEngine.menuItemCount);
    }
}
