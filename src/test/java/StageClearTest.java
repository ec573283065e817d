import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 19: a cleared stage pays 500 and moves the route on; the last stage's clear ends in the
 * ending text, the results and the title.
 */
public class StageClearTest extends WorldMapHarness
{
    @Test
    public void clearsPayAndTheLastEndsTheGame() throws Exception
    {
        reachStageMenu(); // stage 0 won, round 1
        final NetworkClient g = game();
        assertEquals(5500, Player.money);
        boolean ending = false;
        long end = System.currentTimeMillis() + 240000;
        while (!(ending && g.gameState == 4 && GameMIDlet.engine.screen instanceof FloatingText))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out before the title");
            ending |= g.mode == 14 && g.gameState == 8;
            if (g.mode == 20 && g.stageStep >= 9 && g.worldRound == 1)
                g.worldRound = 9; // the walk to the next stage leads to the route's last
            if (g.aiMode == 9 && g.gameState == 11 && g.mode == 0 && g.scriptStep == 16 && g.currentSide == 0
                    && GameMIDlet.engine.screen == g)
                for (int i = 0; i < WIN_CHEAT.length; i++)
                    press(WIN_CHEAT[i]);
            else if (g.mode == 20 && g.stageStep == 7 && GameMIDlet.engine.screen == g && !g.worldMoving)
            {
                press(LEFT); // to the next stage of the route
                press(FIRE);
            }
            else if (g.gameState == 4 && GameMIDlet.engine.screen == g)
                Thread.sleep(50);
            else if (GameMIDlet.engine.screen == g.tacticsWindow || g.mode == 20 && g.stageStep == 7)
                press(RIGHT_SOFT);
            else if (GameMIDlet.engine.screen != g || g.gameState == 8)
                press(FIRE);
            else
                Thread.sleep(50);
        }
        assertEquals(6000, Player.money);
    }
}
