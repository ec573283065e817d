import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: the stage menu's entries (party 52, save 1, load 2, quit 22) each open what they name. */
public class StageMenuTest extends WorldMapHarness
{
    @Test
    public void stageMenuOpensPartySaveLoadAndQuitsToTheTitle() throws Exception
    {
        reachStageMenu();
        final NetworkClient g = game();
        press(FIRE); // party
        assertSame(g.bagWindow, shown());
        press(RIGHT_SOFT);
        assertSame(g, GameMIDlet.engine.screen);
        press(FIRE); // the menu again, from the current stage
        press(DOWN);
        press(FIRE); // save
        assertSame(g.saveWindow, shown());
        press(RIGHT_SOFT);
        press(DOWN);
        press(FIRE); // load
        assertSame(g.loadWindow, shown());
        press(RIGHT_SOFT);
        press(DOWN);
        press(FIRE); // quit, after a confirm
        assertSame(g.quitWindow, shown());
        press(FIRE);
        waitFor("the title", new Condition() {
            public boolean holds() { return g.gameState == 4; }
        }, 5000);
    }
}
