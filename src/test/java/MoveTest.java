import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the player browses the battle, picks a unit, moves it and takes the move back. */
public class MoveTest extends BattleHarness
{
    @Test
    public void browseSelectMoveAndUndo() throws Exception
    {
        reachBattle();
        final NetworkClient g = game();
        final Player leader = g.findModelById((byte) 0);
        cursorTo(leader.tileX, leader.tileY);
        int x = g.cursorX;
        press(RIGHT); // a tap moves one cell
        assertEquals(x + 1, g.cursorX);
        GameMIDlet.engine.keyPressed(RIGHT); // a hold keeps moving
        Thread.sleep(1500);
        GameMIDlet.engine.keyReleased(RIGHT);
        Thread.sleep(250);
        assertTrue(g.cursorX > x + 2);
        press(UP); // off the units, then '*' twice: the next units that can act
        press(STAR);
        Player next = g.getModel(g.cursorX, g.cursorY);
        assertEquals(0, next.team);
        assertEquals(0, next.actionState);
        press(STAR);
        Player after = g.getModel(g.cursorX, g.cursorY);
        assertTrue(after != next && after.team == 0 && after.actionState == 0);
        press(POUND); // its info
        assertSame(g.infoWindow, GameMIDlet.engine.screen);
        press(RIGHT_SOFT);
        assertSame(g, GameMIDlet.engine.screen);
        cursorTo(leader.tileX, leader.tileY);
        int fromX = leader.tileX, fromY = leader.tileY;
        press(FIRE);
        untilMode(1);
        assertTrue(g.markMap[fromY - 1][fromX] > 0);
        cursorTo(fromX, fromY - 1);
        press(FIRE);
        untilMode(3);
        assertEquals(fromY - 1, leader.tileY);
        press(RIGHT_SOFT); // undo the move
        untilMode(1);
        assertEquals(fromX, leader.tileX);
        assertEquals(fromY, leader.tileY);
        press(RIGHT_SOFT);
        untilMode(0);
        assertEquals(0, leader.actionState);
        press(FIRE); // it can act again
        untilMode(1);
    }
}
