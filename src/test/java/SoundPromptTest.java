import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the sound prompt sets music on, leads through the intro text to the title and plays its track. */
public class SoundPromptTest extends GameHarness
{
    @Test
    public void yesTurnsMusicOnAndLeadsToTheTitle() throws Exception
    {
        startGame();
        assertFalse(game().confirmList.selectedIndex == 0);
        press(LEFT);
        press(FIRE);
        assertTrue(GameEngine.optionToggles[1]);
        waitFor("the intro text", new Condition() {
            public boolean holds()
            {
                return game().gameState == 8;
            }
        }, 5000);
        press(FIRE);
        waitFor("the title", new Condition() {
            public boolean holds()
            {
                return game().gameState == 4 && game().phase == 4;
            }
        }, 10000);
        assertEquals(0, GameEngine.currentSoundId); // the title track plays
        assertNotNull(GameEngine.player);
        assertNotNull(GameEngine.getResourceStream(GameEngine.soundNames[0] + ".mid")); // and its file ships
    }
}
