import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 14: fights against enemy 37: in the fight scene with battle animation on, on the map with it
 * off, and with the sword that strikes an area; a fighter with an upgraded sword leaves the weapon
 * table as it was.
 */
public class FightTest extends BattleHarness
{
    @Test
    public void fightInTheSceneAndOnTheMap() throws Exception
    {
        reachBattle();
        steadyRolls();
        final NetworkClient g = game();
        Player enemy = g.findModelById((byte) 37);
        int hp = enemy.currentHp;
        attack(6, 25, 5, 22); // unit 4
        waitFor("the fight scene", new Condition() {
            public boolean holds()
            {
                return g.gameState == 12;
            }
        }, 10000);
        backToBrowsing();
        assertTrue(enemy.currentHp < hp);

        menu(3); // options: battle animation off
        press(RIGHT);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT); // and the battle menu
        assertFalse(GameEngine.optionToggles[0]);
        assertTrue(browsing());
        hp = enemy.currentHp;
        attack(8, 25, 7, 22); // unit 6
        assertEquals(13, g.mode);
        assertEquals(11, g.gameState);
        backToBrowsing();
        assertTrue(enemy.currentHp < hp);

        hp = enemy.currentHp;
        moveTo(7, 25, 6, 23); // unit 5, with the sword that strikes an area
        press(FIRE);
        press(FIRE);
        untilMode(6);
        press(FIRE);
        assertEquals(22, g.mode);
        press(FIRE);
        assertTrue(g.earthquake);
        backToBrowsing();
        assertTrue(enemy.currentHp < hp);

        Player unit = g.findModelById((byte) 4);
        unit.equippedItem = 6;
        assertEquals(2, new FightControl(g, unit, null, false).weaponIds[0]);
        assertEquals(1, FightControl.weaponIdTable[0][0]);
    }
}
