import static org.junit.Assert.*;

import org.junit.Test;

/** Job 17: the arena: a unit on its tile pays 2000 to fight; a win pays, a loss leaves 1 hp. */
public class ArenaTest extends BattleHarness
{
    @Test
    public void payAndFightInTheArena() throws Exception
    {
        reachBattle();
        final NetworkClient g = game();
        final Player leader = g.findModelById((byte) 0);
        moveTo(leader.tileX, leader.tileY, 1, 27); // the arena tile of the stage
        press(FIRE); // arena, the first command there
        assertSame(g.competeWindow, GameMIDlet.engine.screen);
        press(FIRE);
        press(UP); // fight, the last entry
        final int money = Player.money;
        press(FIRE);
        assertEquals(money - 2000, Player.money);
        waitFor("the end of the bout", new Condition() {
            public boolean holds() throws Exception
            {
                if (GameMIDlet.engine.screen != g)
                    press(FIRE);
                return g.gameState == 11 && !g.autoFight;
            }
        }, 120000);
        assertTrue(Player.money > money - 2000 || leader.currentHp == 1);
        assertEquals(2, leader.actionState);
    }
}
