/*
 * Starts a fresh game and presses through the prompts until stage 0's opening talk is under way,
 * then waits for the player's phase and checks the map height and the starting tiles of units 0
 * and 36.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the first stage opens on its map and units, plays its opening talk, then the player's phase begins. */
public class StageStartTest extends BattleHarness
{
    @Test
    public void stageOpensWithItsTalk() throws Exception
    {
        startGame();
        final NetworkClient g = game();
        waitFor("the opening talk", new Condition() {
            public boolean holds() throws Exception
            {
                // Mode 20 is the world map, so leaving it with scriptStep at 2 or more means the
                // stage's talk has begun.
                if (g.aiMode == 0 && g.mode != 20 && g.scriptStep >= 2)
                    return true;
                if (GameMIDlet.engine.screen == g.tacticsWindow)
                    press(RIGHT_SOFT);
                else if (GameMIDlet.engine.screen != g || g.gameState == 8)
                    press(FIRE);
                return false;
            }
        }, 120000);
        assertTrue(g.actionQueue.size() >= 8);
        untilBrowsing(120000);
        assertEquals(0, g.actionQueue.size());
        assertEquals(28, g.mapRows);
        Player leader = g.findModelById((byte) 0);
        assertEquals(2, leader.tileX);
        assertEquals(25, leader.tileY);
        assertEquals(23, g.findModelById((byte) 36).tileY);
    }
}
