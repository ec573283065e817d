import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3d: Help shows eleven pages that turn with left and right, key names filled in. */
public class HelpTest extends TitleHarness
{
    @Test
    public void helpPagesTurnWithKeyNames() throws Exception
    {
        toTitleMenu();
        choose(4);
        assertSame(game().bgLayer, GameMIDlet.engine.screen);
        assertEquals(11, game().bottomBar.itemCount);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, game().bottomBar.selectedIndex);
        String page = text(game().caption);
        assertTrue(page, page.startsWith("Press 5 or fire"));
        press(LEFT);
        press(LEFT);
        press(LEFT);
        assertEquals(10, game().bottomBar.selectedIndex);
        press(RIGHT_SOFT);
        titleMenu();
    }
}
