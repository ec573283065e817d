import static org.junit.Assert.*;

import org.junit.Test;

/** Job 23: with tips on, a first visit shows its tip (509 + index); with tips off, none shows. */
public class TipsTest extends BattleHarness
{
    /** Sets the tips row (46) of the battle menu's Options. */
    static void tips(boolean on) throws Exception
    {
        menu(3);
        press(DOWN);
        press(DOWN);
        press(on ? LEFT : RIGHT);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT); // and the menu
        assertEquals(on, GameEngine.optionToggles[2]);
    }

    @Test
    public void tipsShowOnlyWhenOn() throws Exception
    {
        reachBattle();
        final NetworkClient g = game();
        tips(false);
        Player p = g.findModelById((byte) 0);
        cursorTo(p.tileX, p.tileY);
        press(FIRE); // the first selection (tip 510) shows nothing
        Thread.sleep(1000);
        assertEquals(1, g.mode);
        assertSame(g, GameMIDlet.engine.screen);
        press(RIGHT_SOFT);
        tips(true);
        p = g.findModelById((byte) 9);
        moveTo(p.tileX, p.tileY, 11, 23);
        press(FIRE); // visit the village: tip 511
        final java.lang.reflect.Field text = FloatingText.class.getDeclaredField("text");
        text.setAccessible(true);
        waitFor("the tip", new Condition() {
            public boolean holds() throws Exception
            {
                Object s = GameMIDlet.engine.screen;
                if (s instanceof FloatingText && GameScreen.getStringFormatted(511, true).equals(text.get(s)))
                    return true;
                if (s != g)
                    press(FIRE);
                return false;
            }
        }, 10000);
    }
}
