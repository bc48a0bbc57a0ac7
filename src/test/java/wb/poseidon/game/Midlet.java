package wb.poseidon.game;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import unnamed.AnimationEngine;
import unnamed.DialogScreen;

/**
 * Starts the MIDlet in MicroEmulator as the host starts it, with the project's descriptor and any
 * properties a test adds, and drives it with keys on its canvas.
 */
final class Midlet {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** The world row and column of the first room's top left tile; tests count tiles from there. */
    static final int ROW = 133, COL = 44;
    /** The emulator's record store: "memory", or "file" to keep it on disk across starts. */
    static String recordStore = "memory";

    private Midlet() {
    }

    static void start(String... properties) throws IOException {
        File jad = new File("target/test.jad");
        FileWriter out = new FileWriter(jad);
        for (String property : properties) {
            out.write(property + "\n");
        }
        for (String line : java.nio.file.Files.readAllLines(new File("poseidon.jad").toPath())) {
            boolean overridden = false;
            for (String property : properties) {
                overridden |= line.startsWith(property.substring(0, property.indexOf(':') + 1));
            }
            if (!overridden) {
                out.write(line + "\n");
            }
        }
        out.close();
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", recordStore, "--appclassloader", "system",
                "--resizableDevice", "176", "208", "wb.poseidon.game.EngineMIDlet", "--propertiesjad",
                jad.getPath()});
    }

    static void waitForMode(int mode) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (AnimationEngine.currentMode != mode && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(mode, AnimationEngine.currentMode);
    }

    /** Presses and releases a key, a game action (Canvas.UP ...) or a soft key, giving each a frame. */
    static void press(int gameAction) throws InterruptedException {
        int key = gameAction < 0 ? gameAction : AnimationEngine.currentScreen.getKeyCode(gameAction);
        AnimationEngine.currentScreen.keyPressed(key);
        Thread.sleep(150);
        AnimationEngine.currentScreen.keyReleased(key);
        Thread.sleep(150);
    }

    /** Holds a key down for a while. */
    static void hold(int gameAction, int ms) throws InterruptedException {
        int key = AnimationEngine.currentScreen.getKeyCode(gameAction);
        AnimationEngine.currentScreen.keyPressed(key);
        Thread.sleep(ms);
        AnimationEngine.currentScreen.keyReleased(key);
        Thread.sleep(200);
    }

    /** Holds a key down until done holds, or for at most ms milliseconds, then lets it go. */
    static void holdUntil(int gameAction, BooleanSupplier done, int ms) throws InterruptedException {
        int key = AnimationEngine.currentScreen.getKeyCode(gameAction);
        AnimationEngine.currentScreen.keyPressed(key);
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        AnimationEngine.currentScreen.keyReleased(key);
    }

    /** Walks right until the player's centre reaches x. */
    static void walkRightTo(int x) throws InterruptedException {
        holdUntil(Canvas.RIGHT, () -> DialogScreen.player2.posX >= x, 10000);
        Thread.sleep(200);
    }

    /** Holds up at the foot of the ladder until the player stands on the platform of row 4. */
    static void climbToThePlatform() throws InterruptedException {
        holdUntil(Canvas.UP, () -> DialogScreen.player2.posY == 4 * 16 - 1 && DialogScreen.player2.state == 0, 6000);
        Thread.sleep(300);
    }

    /**
     * Puts the player on a tile (standing on its bottom row) while the game is paused with
     * the right soft key; the next frame loads the room that holds it and checks the tile's trigger.
     */
    static void placePlayer(int col, int row) throws InterruptedException {
        press(RIGHT_SOFT);
        DialogScreen player = DialogScreen.player2;
        player.centerX = (COL + col) * 16 + 8;
        player.bottom = (ROW + row) * 16 + 15;
        player.posX = player.centerX - AnimationEngine.zoneLeft;
        player.posY = player.bottom - AnimationEngine.zoneTop;
        press(RIGHT_SOFT);
    }

    /** Boots to the main menu and starts a new game on the easy level. */
    static void startGame() throws Exception {
        start();
        waitForMode(34);
        press(Canvas.FIRE);
        waitForMode(2);
        newGame();
    }

    static void newGame() throws InterruptedException {
        choose(0);
        waitForMode(7);
        choose(0);
        waitForMode(38);
    }

    /** Moves the menu highlight to the item and selects it. */
    static void choose(int item) throws InterruptedException {
        for (int i = 0; i < 8 && AnimationEngine.highlightedOption != item; i++) {
            press(Canvas.DOWN);
        }
        assertEquals(item, AnimationEngine.highlightedOption);
        press(Canvas.FIRE);
    }
}
