import static org.junit.Assert.*;

import org.junit.Test;

/** Job 20: the leader falls in the enemy phase: game over, then the title. */
public class DefeatTest extends BattleHarness
{
    @Test
    public void leaderFallsAndTheGameIsOver() throws Exception
    {
        reachBattle();
        final NetworkClient g = game();
        final Player leader = g.findModelById((byte) 0);
        moveTo(leader.tileX, leader.tileY, 1, 23); // next to the guard in the corner
        press(UP); // wait
        press(FIRE);
        menu(29); // end turn
        press(FIRE);
        waitFor("the game over", new Condition() {
            public boolean holds() throws Exception
            {
                if (GameMIDlet.engine.screen instanceof FloatingText && ((FloatingText) GameMIDlet.engine.screen).layerType == 7)
                    press(FIRE);
                return g.finished;
            }
        }, 240000);
        assertTrue(leader.currentHp <= 0);
        waitFor("the title menu", new Condition() {
            public boolean holds()
            {
                return g.gameState == 4 && GameMIDlet.engine.screen instanceof FloatingText;
            }
        }, 30000);
    }
}
