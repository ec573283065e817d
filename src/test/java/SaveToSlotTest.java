import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: saving to a slot from the stage menu, overwriting it, and loading it back. */
public class SaveToSlotTest extends WorldMapHarness
{
    @Test
    public void saveToSlotSavesOverwritesAndLoadsBack() throws Exception
    {
        reachStageMenu();
        final NetworkClient g = game();
        press(DOWN);
        press(FIRE); // save
        press(FIRE); // slot 1 is free: saved at once, then the save screen runs
        assertNotNull(GameEngine.readRecord("fe3-3", 2));
        assertEquals(g.aiMode, g.itemTypeCodes[0]); // the slot shows its stage
        waitForScreen(g.saveWindow);
        press(FIRE); // a used slot asks first
        assertSame(g.overwriteWindow, shown());
        press(FIRE);
        waitForScreen(g.saveWindow);
        int money = Player.money;
        press(RIGHT_SOFT);
        press(UP);
        press(FIRE); // party, shop, buy one
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertTrue(Player.money < money);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        press(FIRE); // the stage menu, load, slot 1
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(money, Player.money);
        assertEquals(20, g.mode);
    }
}
