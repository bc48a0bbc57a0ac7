/*
 * Handles the first room's items in a fixed name order, because all the methods share one game
 * that is started once. The tool picked up in a_ is used in b_ and dropped in c_, and each later
 * test starts from wherever the player was left. Floor items are found by kind2 among
 * DialogScreen.items at start. Switches, blocks and plates are looked up in actorPool by poolActor
 * when a test needs them.
 */
package wb.poseidon.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static wb.poseidon.game.Midlet.hold;
import static wb.poseidon.game.Midlet.press;
import static wb.poseidon.game.Midlet.walkRightTo;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DialogScreen;

/**
 * The items of the first room, handled with the keys: the tool two columns right of the start
 * (kind2 16), the timed health item one column left of it (kind2 28) and the switch (kind2 10);
 * beyond the low wall, tool 4 (kind2 15), a block (kind2 20) and a plate (kind 12).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
    /**
     * Set once in startGame; if two items share a kind2, the later one in DialogScreen.items wins,
     * and a field stays null if none matches.
     */
    static DialogScreen tool, health;

    /**
     * Linear search returning the first actor in actorPool with the given kind2, or null when none
     * matches.
     */
    static DialogScreen poolActor(int kind2) {
        for (DialogScreen actor : DialogScreen.actorPool) {
            if (actor.kind2 == kind2) {
                return actor;
            }
        }
        return null;
    }

    @BeforeClass
    public static void startGame() throws Exception {
        Midlet.startGame();
        Thread.sleep(500);
        for (DialogScreen item : DialogScreen.items) {
            if (item.kind2 == 16) {
                tool = item;
            } else if (item.kind2 == 28) {
                health = item;
            }
        }
    }

    @Test
    public void a_fireOnAToolPicksItUpAndTheHandsHoldIt() throws Exception {
        // A spriteId of -1 means the item is not shown lying on the floor; picking it up sets it
        // to -1 and dropping it makes it non-negative again.
        assertTrue("the tool lies in view", tool.spriteId >= 0);
        walkRightTo(88);
        press(Canvas.FIRE);
        assertEquals(tool, DialogScreen.player2.parent);
        assertEquals("tool 16 gives currentAction 2", 2, DialogScreen.player2.currentAction);
        assertEquals("it no longer lies on the floor", -1, tool.spriteId);
        int x = DialogScreen.player2.posX;
        hold(Canvas.RIGHT, 500);
        assertTrue(DialogScreen.player2.posX > x + 10);
        assertEquals("carried along", 2, DialogScreen.player2.currentAction);
    }

    @Test
    public void b_fireUsesTheHeldTool() throws Exception {
        assertEquals(-1, DialogScreen.player2.actionIndex);
        press(Canvas.FIRE);
        assertTrue("tool 2's use starts its effect (opcode 24)", DialogScreen.player2.actionIndex >= 0);
        assertEquals("still held", tool, DialogScreen.player2.parent);
    }

    @Test
    public void c_downDropsItWhereThePlayerStands() throws Exception {
        press(Canvas.DOWN);
        Thread.sleep(200);
        assertNull(DialogScreen.player2.parent);
        assertEquals(0, DialogScreen.player2.currentAction);
        assertEquals(DialogScreen.player2.posX, tool.posX);
        assertTrue("lying again", tool.spriteId >= 0);
        hold(Canvas.LEFT, 600);
        // Ending more than 20 pixels left of the dropped tool, with no parent, shows that walking
        // past it does not pick it up again.
        assertTrue(DialogScreen.player2.posX < tool.posX - 20);
        assertNull(DialogScreen.player2.parent);
    }

    @Test
    public void d_theTimedItemRefillsHealthOnce() throws Exception {
        // Health is lowered by hand so there is room for the refill: 30 + 50 = 80, below 100.
        DialogScreen.player2.currentHealth = 30; // as if hurt (EnemiesTest hurts the player with the keys)
        DialogScreen.player2.shownHealth = 30;
        hold(Canvas.LEFT, 2000);
        assertEquals("refilled by 50 (opcode 89)", 80, DialogScreen.player2.currentHealth);
        assertEquals("the bar has risen", 80, DialogScreen.player2.shownHealth);
        assertEquals("used up", -1, health.spriteId);
        // Walking away and back over the used item must leave health at 80, so the item refills
        // only once.
        hold(Canvas.RIGHT, 1000);
        hold(Canvas.LEFT, 1000);
        assertEquals(80, DialogScreen.player2.currentHealth);
    }

    @Test
    public void e_fireOnASwitchPullsIt() throws Exception {
        DialogScreen lever = poolActor(10);
        assertEquals("off", 0, lever.state);
        walkRightTo(168);
        press(Canvas.FIRE);
        assertEquals("on (message 92 from opcode 11)", 1, lever.state);
        Thread.sleep(200);
        press(Canvas.FIRE);
        assertEquals("off again", 0, lever.state);
    }

    @Test
    public void f_toolFourWorksTheGrabbableBlockInFront() throws Exception {
        DialogScreen block = poolActor(20);
        Midlet.placePlayer(16, 8);
        // 17 * 16 + 8 = 280 pixels, the middle of column 17.
        walkRightTo(17 * 16 + 8);
        press(Canvas.FIRE);
        assertEquals("tool 15 gives currentAction 4", 4, DialogScreen.player2.currentAction);
        assertTrue("opcode 67 made it grabbable on entry", block.grabbable);
        assertEquals(0, block.state);
        // A short step right brings the block in front of the player before FIRE works it.
        hold(Canvas.RIGHT, 150);
        press(Canvas.FIRE);
        assertEquals("worked (message 98 from opcode 25)", 1, block.state);
    }

    @Test
    public void g_fireOnAPlatePressesIt() throws Exception {
        DialogScreen plate = poolActor(18);
        assertEquals(0, plate.state);
        // 20 * 16 + 4 = 324 pixels, four past the left edge of column 20.
        walkRightTo(20 * 16 + 4);
        press(Canvas.FIRE);
        assertEquals("down (message 94 from opcode 21)", 2, plate.state);
    }
}
