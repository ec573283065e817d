import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16: exchange items with an adjacent ally: a picked item changes hands. */
public class ExchangeTest extends BattleHarness
{
    @Test
    public void tradeAnItemWithANeighbour() throws Exception
    {
        reachBattle();
        final NetworkClient g = game();
        Player trader = g.findModelById((byte) 1), partner = g.findModelById((byte) 2);
        byte[] sword = (byte[]) trader.inventory.elementAt(0), tome = (byte[]) partner.inventory.elementAt(0);
        moveTo(trader.tileX, trader.tileY, trader.tileX, trader.tileY); // stays
        command(31);
        assertEquals(9, g.mode);
        while (g.candidateUnits[g.selectedIndex] != partner)
            press(RIGHT);
        press(FIRE);
        assertSame(g.exchangeWindow, GameMIDlet.engine.screen);
        press(FIRE); // the trader's first item
        press(FIRE); // onto the partner's first slot
        assertSame(tome, trader.inventory.elementAt(0));
        assertSame(sword, partner.inventory.elementAt(0));
        press(RIGHT_SOFT);
        untilMode(3);
        command(27); // wait
        assertEquals(2, trader.actionState);
    }
}
