import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 3g: Exit asks first; cancel returns to the menu, confirm ends the MIDlet. */
public class ExitTest extends TitleHarness
{
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception
    {
        toTitleMenu();
        choose(5);
        assertSame(game().exitWindow, GameMIDlet.engine.screen);
        press(RIGHT_SOFT);
        titleMenu();
        choose(5);
        press(FIRE);
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds()
            {
                return MIDletBridge.getMIDletContext(GameMIDlet.instance) == null;
            }
        }, 5000);
    }
}
