import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 15: a fight gives experience; unit 1, one level short of promotion, beats the weak enemy 36,
 * rises a level (stat table, raised by its item 96 without changing the table) and is promoted with
 * its item 87; as job 1 its fighter shows the class-4 weapon 25 that it may hold.
 */
public class ExperienceTest extends BattleHarness
{
    @Test
    public void experienceLevelAndPromotion() throws Exception
    {
        reachBattle();
        steadyRolls();
        NetworkClient g = game();
        Player fighter = g.findModelById((byte) 4);
        int level = fighter.levelId;
        attack(6, 25, 6, 23); // unit 4 against enemy 37
        backToBrowsing();
        assertTrue(fighter.levelExp > 0);
        assertEquals(level, fighter.levelId);

        Player unit = g.findModelById((byte) 1);
        level = unit.levelId;
        int stats = unit.statHp + unit.statAttack + unit.statDefense + unit.statSpeed;
        assertEquals(0, unit.jobClass);
        assertTrue(Player.hasGoods(unit, (byte) 87));
        unit.inventory.addElement(new byte[] { 96, 1 });
        byte[] rates = (byte[]) Player.growRateTable[1].clone();
        attack(3, 25, 3, 24); // against enemy 36
        backToBrowsing();
        assertTrue(g.findModelById((byte) 36).currentHp <= 0);
        assertEquals(level + 1, unit.levelId);
        assertEquals(1, unit.jobClass);
        assertFalse(Player.hasGoods(unit, (byte) 87));
        assertTrue(unit.statHp + unit.statAttack + unit.statDefense + unit.statSpeed > stats);
        assertArrayEquals(rates, Player.growRateTable[1]);

        unit.equippedItem = 25;
        assertNotNull(new FightControl(g, unit, null, false).bodySprite.underlay);
    }
}
