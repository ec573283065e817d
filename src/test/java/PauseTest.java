/*
 * Hides the game canvas behind a plain Form to pause the game, brings the canvas back, and checks
 * that keys stay ignored until '*' resumes play.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 21: hiding the canvas pauses the game; only '*' resumes it. */
public class PauseTest extends TitleHarness
{
    @Test
    public void hiddenCanvasPausesUntilStar() throws Exception
    {
        FloatingText menu = toTitleMenu();
        Display display = Display.getDisplay(GameMIDlet.instance);
        display.setCurrent(new Form("Call"));
        waitFor("the pause", new Condition() {
            public boolean holds()
            {
                return GameEngine.paused;
            }
        }, 5000);
        display.setCurrent(GameMIDlet.engine);
        // While paused, this RIGHT press must leave the title menu's selection at entry 0.
        press(RIGHT);
        assertTrue(GameEngine.paused);
        assertEquals(0, menu.selectedIndex);
        press(STAR);
        assertFalse(GameEngine.paused);
        press(RIGHT);
        assertEquals(1, menu.selectedIndex);
    }
}
