import static org.junit.Assert.*;

import org.junit.Test;

/** Job 18: ending the player's phase hands the turn to the ally and enemy AI, then back. */
public class TurnChangeTest extends BattleHarness
{
    @Test
    public void endTurnRunsAllyAndEnemyPhases() throws Exception
    {
        reachBattle();
        final NetworkClient g = game();
        Player enemy = g.findModelById((byte) 30);
        int x = enemy.tileX, y = enemy.tileY;
        menu(29); // end turn
        press(FIRE);
        waitFor("the enemy phase", new Condition() {
            public boolean holds() { return g.currentSide == 2; }
        }, 120000);
        waitFor("the player's second turn", new Condition() {
            public boolean holds() { return g.currentSide == 0 && g.roundNumber == 2 && g.mode == 0; }
        }, 180000);
        assertEquals(2, g.level);
        assertTrue(enemy.tileX != x || enemy.tileY != y || enemy.currentHp < enemy.statHp);
    }
}
