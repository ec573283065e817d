/*
 * Plays from the title menu into a battle, suspends it, moves the cursor one cell, quits to the
 * title and picks Continue, then checks the restored battle. The cursor column x is the probe: it
 * is read before suspending and changed afterwards, so finding it at x again shows the battle came
 * from the suspend record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3b: after a suspend save the title offers Continue, which returns to the battle as it was. */
public class ContinueTest extends TitleHarness
{
    @Test
    public void continueReturnsToTheSuspendedBattle() throws Exception
    {
        toTitleMenu();
        choose(0);
        final NetworkClient g = game();
        long end = System.currentTimeMillis() + 120000;
        // Waits for the player's turn with an empty action queue; input sent earlier could be lost
        // while the battle is still busy.
        while (!(g.mode == 0 && g.aiEnabled && g.actionQueue.isEmpty() && GameMIDlet.engine.screen == g))
        {
            assertTrue("timed out on the way to the battle", System.currentTimeMillis() < end);
            if (GameMIDlet.engine.screen == g.tacticsWindow)
                press(RIGHT_SOFT); // the tactics window before the battle
            else if (GameMIDlet.engine.screen != g)
                press(FIRE); // the opening talk
            else
                Thread.sleep(50);
        }
        int x = g.cursorX;
        press(LEFT_SOFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(FIRE); // suspend, confirmed
        assertNotNull(GameEngine.readRecord("fe3-3", 1));
        waitFor("the battle", new Condition() {
            public boolean holds()
            {
                return g.gameState == 11;
            }
        }, 5000);
        // With x = 5 the cursor goes to 6 after suspending, so a restored 5 comes from the record.
        press(RIGHT);
        assertEquals(x + 1, g.cursorX);
        press(LEFT_SOFT);
        press(UP);
        press(FIRE);
        press(FIRE); // quit, confirmed
        // The test expects eight title entries once the suspend record exists.
        assertEquals(8, titleMenu().itemCount);
        choose(111);
        waitFor("the suspended battle", new Condition() {
            public boolean holds()
            {
                return g.gameState == 11 && g.mode == 0 && GameMIDlet.engine.screen == g;
            }
        }, 10000);
        assertEquals(x, g.cursorX);
        assertEquals(0, g.aiMode);
    }
}
