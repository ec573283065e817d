import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: storage - storing a unit's goods and taking them back, a unit holding at most six. */
public class StorageTest extends WorldMapHarness
{
    @Test
    public void storageStoresAndTakesBackUpToSixOnTheUnit() throws Exception
    {
        reachStageMenu();
        NetworkClient g = game();
        press(FIRE); // party
        press(FIRE);
        press(DOWN);
        press(FIRE); // storage: empty, so the unit's own goods are shown
        Player unit = g.shopWindow.winPlayer;
        int held = unit.inventory.size();
        assertEquals(1, g.optionLayer.selectedIndex);
        press(FIRE);
        byte[] goods = (byte[]) unit.inventory.elementAt(0);
        press(FIRE);
        press(FIRE); // stored
        assertSame(goods, Player.pendingData.elementAt(0));
        assertEquals(held - 1, unit.inventory.size());
        press(RIGHT_SOFT);
        press(LEFT); // the storage tab
        press(FIRE);
        while (unit.inventory.size() < 6)
            unit.addGoods((byte) 1, (byte) 30); // as the shop would
        press(FIRE); // the unit is full: a message instead of the confirm
        assertNull(g.purchaseWindow);
        waitForScreen(g.shopWindow);
        unit.inventory.removeElementAt(5);
        press(FIRE);
        press(FIRE); // taken back
        assertSame(goods, unit.inventory.lastElement());
        assertEquals(0, Player.pendingData.size());
    }
}
