import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3a: New game opens the world map with a fresh route and 5000 gold. */
public class NewGameTest extends TitleHarness
{
    @Test
    public void newGameOpensTheWorldMap() throws Exception
    {
        toTitleMenu();
        choose(0);
        waitFor("the world map", new Condition() {
            public boolean holds()
            {
                return game().gameState == 11 && game().mode == 20;
            }
        }, 10000);
        assertEquals(5000, Player.money);
        assertEquals(0, game().worldRound);
    }
}
