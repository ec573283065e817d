import static org.junit.Assert.*;

import org.junit.Test;

/** Job 24: the scrolling story text before the title runs by itself and gives way to the title menu. */
public class StoryTextTest extends GameHarness
{
    @Test
    public void storyTextScrollsToTheTitle() throws Exception
    {
        startGame();
        press(FIRE);
        final NetworkClient g = game();
        waitFor("the story text", new Condition() {
            public boolean holds() { return g.gameState == 8; }
        }, 10000);
        int start = g.scrollPos;
        Thread.sleep(1000);
        assertTrue(g.scrollPos < start);
        waitFor("the title menu", new Condition() {
            public boolean holds()
            {
                return g.gameState == 4 && GameMIDlet.engine.screen instanceof FloatingText;
            }
        }, 60000);
    }
}
