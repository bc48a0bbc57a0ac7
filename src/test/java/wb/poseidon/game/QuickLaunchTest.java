/*
 * Starts with MIDlet-QuickLaunch set and checks that the language choice, mode 34, arrives within
 * GameCanvas.defaultDelay, coming from mode 48.
 */
package wb.poseidon.game;

import static org.junit.Assert.assertTrue;
import static wb.poseidon.game.Midlet.waitForMode;

import org.junit.Test;

import unnamed.AnimationEngine;
import unnamed.GameCanvas;

public class QuickLaunchTest {
    @Test
    public void quickLaunchSkipsTheSplashWait() throws Exception {
        long start = System.currentTimeMillis();
        Midlet.start("MIDlet-QuickLaunch: 1");
        waitForMode(34);
        assertTrue(System.currentTimeMillis() - start < GameCanvas.defaultDelay);
        assertTrue(AnimationEngine.lastMode == 48);
    }
}
