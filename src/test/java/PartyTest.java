import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: the party screen - units one by one, and each unit's shop, storage and trade. */
public class PartyTest extends WorldMapHarness
{
    @Test
    public void partyBrowsesUnitsAndOpensShopStorageAndTrade() throws Exception
    {
        reachStageMenu();
        NetworkClient g = game();
        press(FIRE); // party
        Player first = g.bagCategory.units[0];
        press(RIGHT); // the next unit, with its goods
        Player second = g.bagCategory.units[1];
        assertSame(second.inventory, g.bagGoodsList.goodsList);
        press(FIRE);
        assertSame(g.bagPopupWindow, shown());
        press(FIRE); // shop for this unit
        assertEquals(1, g.shopType);
        assertSame(second, g.shopWindow.winPlayer);
        press(RIGHT_SOFT);
        assertSame(g.bagPopupWindow, shown());
        press(DOWN);
        press(FIRE); // storage for this unit
        assertEquals(2, g.shopType);
        assertSame(second, g.shopWindow.winPlayer);
        press(RIGHT_SOFT);
        press(DOWN);
        press(FIRE); // trade: this unit is marked, then confirm on another one
        assertEquals(1, g.bagCategory.markedOption);
        press(LEFT);
        press(FIRE);
        assertSame(second, shown().winPlayer);
        assertSame(first, shown().partnerPlayer);
    }
}
