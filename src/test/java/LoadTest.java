import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3c: Load on the title lists four slots; an empty one says so, a used one shows its stage and loads. */
public class LoadTest extends WorldMapHarness
{
    @Test
    public void titleLoadRestoresASavedSlot() throws Exception
    {
        reachStageMenu();
        byte stage = game().aiMode;
        press(DOWN);
        press(FIRE);
        press(FIRE); // save to slot 1
        waitForScreen(game().saveWindow);
        press(RIGHT_SOFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(FIRE); // quit, confirmed: back to the title
        TitleHarness.choose(2);
        assertSame(game().loadWindow, shown());
        String used = TitleHarness.text(game().detailWindow);
        assertTrue(used, used.indexOf(GameScreen.getString(139 + stage)) >= 0);
        press(RIGHT);
        assertEquals(GameScreen.getString(92), TitleHarness.text(game().detailWindow));
        press(LEFT);
        press(FIRE);
        waitFor("the saved game", new Condition() {
            public boolean holds()
            {
                return game().gameState == 11 && game().mode == 20 && GameMIDlet.engine.screen == game();
            }
        }, 10000);
        assertEquals(stage, game().aiMode);
        assertEquals(1, game().worldRound);
        assertEquals(game().screenHeight - NetworkClient.MARGIN, game().viewHeight); // the info bar's place
    }
}
