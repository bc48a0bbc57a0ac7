package wb.poseidon.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wb.poseidon.game.Midlet.hold;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.DialogScreen;

/**
 * The water tile of the second room (column 40, row 8) raises the water to row 5; the player
 * floats up, dives and swims up, and under water the air runs out and then the health.
 */
public class WaterTest {
    @Test
    public void theWaterTileRaisesTheWaterAndThePlayerSwimsUntilTheAirRunsOut() throws Exception {
        Midlet.startGame();
        Thread.sleep(500);
        assertTrue("dry: the water starts below the rooms", DialogScreen.waterLevel > (Midlet.ROW + 11) * 16);
        Midlet.placePlayer(40, 8);
        Thread.sleep(1000);
        assertEquals("the water stands at row 5", (Midlet.ROW + 5) * 16, DialogScreen.waterLevel);
        int afloat = DialogScreen.player2.posY;
        assertTrue("afloat, lifted off the floor of row 9: " + afloat, afloat < 9 * 16 - 1 - 16);
        assertEquals("the air is full at the surface", 240, DialogScreen.player2.air);

        hold(Canvas.DOWN, 800);
        int dived = DialogScreen.player2.posY;
        assertTrue("down dives: " + dived, dived > afloat + 16);
        hold(Canvas.UP, 300);
        assertTrue("up swims up", DialogScreen.player2.posY < dived);
        assertTrue("the air runs out under water", DialogScreen.player2.air < 240);

        long end = System.currentTimeMillis() + 20000;
        while (DialogScreen.player2.currentHealth == 100 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("no air left", 0, DialogScreen.player2.air);
        assertTrue("then the health goes", DialogScreen.player2.currentHealth < 100);
    }
}
