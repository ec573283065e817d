import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: the battle menu's suspend save, resume from it, and quit to the title. */
public class SystemMenuTest extends BattleHarness
{
    @Test
    public void suspendResumeAndQuit() throws Exception
    {
        reachBattle();
        final NetworkClient g = game();
        Player leader = g.findModelById((byte) 0);
        menu(110); // suspend
        press(FIRE);
        waitFor("the battle after saving", new Condition() {
            public boolean holds() { return browsing(); }
        }, 10000);
        assertTrue(NetworkClient.saveRequested);
        assertNotNull(GameEngine.readRecord("fe3-3", 1));
        int units = g.unitList.size();
        menu(111); // continue from the suspend save
        press(FIRE);
        assertNotSame(leader, g.findModelById((byte) 0));
        assertEquals(units, g.unitList.size());
        assertEquals(leader.tileX, g.findModelById((byte) 0).tileX);
        menu(22); // quit
        press(FIRE);
        waitFor("the title", new Condition() {
            public boolean holds() { return g.gameState == 4; }
        }, 10000);
    }
}
