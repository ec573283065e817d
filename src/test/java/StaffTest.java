import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12's staves: carry moves an ally, power-up, and after an enemy phase heal raises hp, summon calls a unit and repair mends a weapon. */
public class StaffTest extends BattleHarness
{
    @Test
    public void useTheStaves() throws Exception
    {
        reachBattle();
        final NetworkClient g = game();
        Player mage = g.findModelById((byte) 2), cleric = g.findModelById((byte) 3);
        Player carried = g.findModelById((byte) 1), powered = g.findModelById((byte) 4);
        staff(mage, 3, 26, 68, carried); // carry: mode 21 places the unit where fire is pressed
        assertEquals(21, g.mode);
        cursorTo(2, 27);
        press(FIRE);
        settle();
        assertEquals(2, carried.tileX);
        assertEquals(27, carried.tileY);
        staff(cleric, cleric.tileX, cleric.tileY, 65, powered);
        settle();
        assertTrue(powered.hasStatus((byte) 4));
        Player hurt = null;
        for (int turn = 0; turn < 3 && hurt == null; turn++)
        {
            menu(29); // end turn: enemy 37 strikes a neighbour
            press(FIRE);
            waitFor("the enemy phase", new Condition() {
                public boolean holds()
                {
                    return g.currentSide != 0;
                }
            }, 10000);
            untilBrowsing(180000);
            for (int i = 0; i < g.unitList.size(); i++)
            {
                Player p = (Player) g.unitList.elementAt(i);
                if (p.team == 0 && p != mage && p.currentHp > 0 && p.currentHp < p.statHp)
                    hurt = p;
            }
        }
        assertNotNull("nobody was hurt", hurt);
        cursorTo(mage.tileX, mage.tileY);
        press(FIRE);
        untilMode(1);
        int[] side = { -1, 0, 1, 0, 0, -1, 0, 1 };
        int k = 0;
        while (g.markMap[hurt.tileY + side[k + 1]][hurt.tileX + side[k]] == 0
                || g.getModel(hurt.tileX + side[k], hurt.tileY + side[k + 1]) != null && g.getModel(hurt.tileX + side[k], hurt.tileY + side[k + 1]) != mage)
            k += 2;
        press(RIGHT_SOFT);
        untilMode(0);
        final int hp = hurt.currentHp;
        staff(mage, hurt.tileX + side[k], hurt.tileY + side[k + 1], 63, hurt);
        waitFor("the heal", new Condition() {
            public boolean holds()
            {
                return g.healTarget == null;
            }
        }, 10000);
        assertTrue(hurt.currentHp > hp);
        settle();
        moveTo(cleric.tileX, cleric.tileY, cleric.tileX, cleric.tileY); // stays
        command(41);
        while (((byte[]) g.goodsListWin.goodsList.elementAt(g.goodsListWin.selectedIndex))[0] != 69)
            press(DOWN);
        press(FIRE); // summon: a unit joins at once
        Player summoned = g.findModelById((byte) 20);
        assertNotNull(summoned);
        assertEquals(1, summoned.team);
        settle();
        menu(29); // the next turn: repair restores a worn weapon's uses
        press(FIRE);
        untilBrowsing(180000);
        byte[] weapon = (byte[]) powered.inventory.elementAt(0);
        weapon[1] = 1;
        staff(cleric, cleric.tileX, cleric.tileY, 67, powered);
        press(FIRE); // the first item
        assertEquals(Player.getGoodsProperty((byte) 6, weapon[0]), weapon[1]);
    }

    /** Moves the unit to (x, y), picks the staff by goods id and confirms it on the target. */
    static void staff(Player unit, int x, int y, int goods, Player target) throws Exception
    {
        NetworkClient g = game();
        moveTo(unit.tileX, unit.tileY, x, y);
        command(41);
        while (((byte[]) g.goodsListWin.goodsList.elementAt(g.goodsListWin.selectedIndex))[0] != goods)
            press(DOWN);
        press(FIRE);
        untilMode(7);
        while (g.candidateUnits[g.selectedIndex] != target)
            press(RIGHT);
        press(FIRE);
    }

    /** Confirms the popups that follow an action until the board is back. */
    static void settle() throws Exception
    {
        waitFor("the board", new Condition() {
            public boolean holds() throws Exception
            {
                if (GameMIDlet.engine.screen != game())
                    press(FIRE);
                return GameMIDlet.engine.screen == game() && game().mode == 0 && game().damageLog.size() == 0 && !game().bossActive;
            }
        }, 10000);
    }
}
