import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3f: About and Credits each open one text page; back returns to the menu. */
public class TextPagesTest extends TitleHarness
{
    @Test
    public void aboutAndCreditsShowOnePage() throws Exception
    {
        toTitleMenu();
        int[] entries = { 42, 36 };
        for (int i = 0; i < entries.length; i++)
        {
            choose(entries[i]);
            assertSame(game().bgLayer, GameMIDlet.engine.screen);
            assertEquals(1, game().bottomBar.itemCount);
            press(RIGHT_SOFT);
        }
        titleMenu();
    }
}
