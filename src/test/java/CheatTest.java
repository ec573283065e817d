import static org.junit.Assert.*;

import org.junit.Test;

/** Job 22: the two key sequences of the player's phase: every unit acts again; the stage is won. */
public class CheatTest extends BattleHarness
{
    @Test
    public void sequencesRefreshUnitsAndWinTheStage() throws Exception
    {
        reachBattle();
        final NetworkClient g = game();
        press(STAR); // the cursor goes to a unit that can act
        Player unit = g.getModel(g.cursorX, g.cursorY);
        press(FIRE);
        untilMode(1);
        press(FIRE); // stays on its cell: the command menu
        untilMode(3);
        press(UP); // the last entry: wait
        press(FIRE);
        assertEquals(2, unit.actionState);
        int[] again = { UP, RIGHT, DOWN, LEFT, UP, RIGHT, DOWN, LEFT };
        for (int i = 0; i < again.length; i++)
            press(again[i]);
        assertEquals(0, unit.actionState);
        waitFor("the board", new Condition() {
            public boolean holds() { return GameMIDlet.engine.screen == g; }
        }, 5000);
        int money = Player.money;
        for (int i = 0; i < WIN_CHEAT.length; i++)
            press(WIN_CHEAT[i]);
        waitFor("the stage clear", new Condition() {
            public boolean holds() throws Exception
            {
                if (GameMIDlet.engine.screen != g && g.mode != 10)
                    press(FIRE); // the closing talk
                return g.mode == 10;
            }
        }, 60000);
        assertEquals(money + 500, Player.money);
    }
}
