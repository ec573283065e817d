import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: boot, logo and loading lead to the sound prompt. */
public class BootTest extends GameHarness
{
    @Test
    public void bootLoadsEverythingAndAsksForSound() throws Exception
    {
        startGame();
        assertEquals(100, game().progress);
        assertTrue(GameMIDlet.engine.screen instanceof FloatingText);
    }
}
