package wb.poseidon.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DialogScreen;

/**
 * The enemy on the mound of the second room (kind2 74, column 32, row 5): it walks to and
 * fro on the top, bites the player who comes up and is caught by a touch while it rests; a stinger
 * (kind2 75, column 28, row 8) stands at the foot of the mound.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemiesTest {
    static final int TOP = 5 * 16 + 15; // the last pixel row of row 5, over the top of the mound
    static DialogScreen enemy;

    @BeforeClass
    public static void startGame() throws Exception {
        Midlet.startGame();
        Thread.sleep(500);
        enemy = DialogScreen.enemies[0];
    }

    @Test
    public void a_itWalksToAndFroOnTheTopOfTheMound() throws Exception {
        assertEquals(74, enemy.kind2);
        Midlet.placePlayer(25, 8); // on the floor of the second room, in view of the mound
        int min = enemy.posX, max = enemy.posX;
        boolean left = false, right = false;
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            min = Math.min(min, enemy.posX);
            max = Math.max(max, enemy.posX);
            left |= enemy.facingLeft;
            right |= !enemy.facingLeft;
            assertEquals("it turns at the edges (condition 39) and stays on the top", TOP, enemy.posY);
        }
        assertTrue("it walks: " + min + ".." + max, max - min >= 16);
        assertTrue("both ways", left && right);
    }

    @Test
    public void b_itsBiteLowersTheHealthBar() throws Exception {
        Midlet.placePlayer(33, 5); // on the top of the mound
        long end = System.currentTimeMillis() + 3000;
        while (DialogScreen.player2.currentHealth == 100 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("less property 6 of its kind (opcodes 72 and 3)", 75, DialogScreen.player2.currentHealth);
        Thread.sleep(600);
        assertEquals("the bar follows", 75, DialogScreen.player2.shownHealth);
    }

    @Test
    public void c_aTouchWhileItRestsCatchesIt() throws Exception {
        Midlet.holdUntil(enemy.posX > DialogScreen.player2.posX ? Canvas.RIGHT : Canvas.LEFT,
                () -> enemy.kind2 == -1, 3000);
        assertEquals("removed (opcode 57)", -1, enemy.kind2);
        assertEquals("counted as found (opcode 55)", 1, DialogScreen.elapsed);
        Thread.sleep(1000);
        assertEquals("its cutscene has ended", 0, DialogScreen.subState);
        assertEquals(TOP, DialogScreen.player2.posY);
        assertEquals("bitten once", 75, DialogScreen.player2.currentHealth);
    }

    @Test
    public void d_aStingerStingsWithAnEffect() throws Exception {
        DialogScreen stinger = DialogScreen.enemies[1];
        assertEquals(75, stinger.kind2);
        assertEquals(-1, stinger.actionIndex);
        Midlet.placePlayer(26, 8);
        Midlet.holdUntil(Canvas.RIGHT, () -> DialogScreen.player2.currentHealth < 75, 3000);
        assertEquals("less property 6 of its kind (opcodes 69 and 3)", 65, DialogScreen.player2.currentHealth);
        assertTrue("its effect shows", stinger.actionIndex >= 0);
    }
}
