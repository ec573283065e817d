import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3e: Options sets battle animation, music and tips, and writes them to the record store on back. */
public class OptionsTest extends TitleHarness
{
    @Test
    public void optionsAreAppliedAndStored() throws Exception
    {
        toTitleMenu();
        choose(3);
        assertSame(game().optionsWindow, GameMIDlet.engine.screen);
        press(RIGHT);
        press(DOWN);
        press(LEFT);
        press(RIGHT_SOFT);
        titleMenu();
        assertFalse(GameEngine.optionToggles[0]);
        assertTrue(GameEngine.optionToggles[1]);
        assertTrue(GameEngine.optionToggles[2]);
        assertEquals(6, GameEngine.readRecord("fe3-3", 0)[0]);
    }
}
