import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: the command menu's own commands: visit, chest, status, items (equip, discard, use) and wait. */
public class CommandMenuTest extends BattleHarness
{
    /** Moves the unit of the kind to the cell and waits for its command menu. */
    static Player moveTo(int kind, int x, int y) throws Exception
    {
        Player p = game().findModelById((byte) kind);
        moveTo(p.tileX, p.tileY, x, y);
        return p;
    }

    /** Confirms the entry named by string id in the menu on the screen. */
    static void pick(int id) throws Exception
    {
        FloatingText m = (FloatingText) GameMIDlet.engine.screen;
        java.lang.reflect.Field f = FloatingText.class.getDeclaredField("items");
        f.setAccessible(true);
        for (int i = 0; i < 10 && !((String[]) f.get(m))[m.selectedIndex].equals(GameScreen.getString(id)); i++)
            press(DOWN);
        press(FIRE);
    }

    static boolean holds(Player p, int goodsId)
    {
        for (int i = 0; i < p.inventory.size(); i++)
            if (((byte[]) p.inventory.elementAt(i))[0] == goodsId)
                return true;
        return false;
    }

    @Test
    public void visitOpenStatusItemsAndWait() throws Exception
    {
        reachBattle();
        final NetworkClient g = game();
        final int money = Player.money;
        Player p = moveTo(9, 11, 23); // the village: 1000 gold
        pick(23);
        untilMode(0);
        assertEquals(money + 1000, Player.money);
        assertEquals(2, p.actionState);
        p = moveTo(8, 13, 24); // the chest: item 70, then the opened tile
        pick(81);
        untilMode(0);
        assertTrue(holds(p, 70));
        assertEquals(85, g.tileFlags[24][13]);
        p = moveTo(4, 6, 24); // two swords (1, 2) and the power-up 79
        pick(25); // status, three tabs
        assertSame(g.infoWindow, GameMIDlet.engine.screen);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, g.pageTabs.selectedIndex);
        press(RIGHT_SOFT);
        pick(26);
        pick(30); // equip the second sword, confirmed
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(2, p.equippedItem);
        press(RIGHT_SOFT);
        pick(32); // discard the first sword, confirmed
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertFalse(holds(p, 1));
        press(RIGHT_SOFT);
        int attack = p.statAttack;
        pick(17); // use the power-up (attack + 2), confirmed: the unit has acted
        press(FIRE);
        press(FIRE);
        untilMode(0);
        assertFalse(holds(p, 79));
        assertEquals(attack + 2, p.statAttack);
        assertEquals(2, p.actionState);
        p = moveTo(5, 7, 24);
        pick(27); // wait
        untilMode(0);
        assertEquals(2, p.actionState);
    }
}
