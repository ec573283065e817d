import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the shop - buying at its price into the unit, then into storage; selling; money limits. */
public class ShopTest extends WorldMapHarness
{
    @Test
    public void shopBuysIntoUnitThenStorageAndSells() throws Exception
    {
        reachStageMenu();
        NetworkClient g = game();
        press(FIRE); // party
        press(FIRE);
        press(FIRE); // shop
        Player unit = g.shopWindow.winPlayer;
        press(FIRE); // the buy list takes the keys
        byte[] goods = (byte[]) g.shopGoodsList.goodsList.elementAt(0);
        int price = Player.getGoodsProperty((byte) 7, goods[0]);
        int money = Player.money;
        int bought = 7 - unit.inventory.size();
        for (int i = 0; i < bought; i++)
        {
            press(FIRE);
            assertSame(g.purchaseWindow, shown());
            press(FIRE);
        }
        waitForScreen(g.shopWindow);
        assertEquals(6, unit.inventory.size()); // a unit holds six; the seventh went to storage
        assertEquals(1, Player.pendingData.size());
        assertEquals(money - bought * price, Player.money);
        Player.money = price - 1;
        press(FIRE); // not enough money: a message instead of the confirm
        assertNull(g.purchaseWindow);
        assertNotSame(g.shopWindow, shown());
        assertEquals(price - 1, Player.money);
        waitForScreen(g.shopWindow);
        press(RIGHT_SOFT); // back to the tabs
        press(RIGHT); // sell
        press(FIRE);
        press(UP); // the last goods bought
        press(FIRE);
        press(FIRE);
        assertEquals(price - 1 + price / 2, Player.money);
        assertEquals(5, unit.inventory.size());
        Player.money = 999999 - 1;
        press(UP);
        press(FIRE);
        press(FIRE);
        assertEquals(999999, Player.money);
    }
}
