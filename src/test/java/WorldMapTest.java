import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: the world map, from New game to the walk into the next stage's battle. */
public class WorldMapTest extends WorldMapHarness
{
    @Test
    public void worldMapStepsSwitchesRoutesAndWalksIntoTheNextBattle() throws Exception
    {
        reachStageMenu();
        final NetworkClient g = game();
        press(RIGHT_SOFT);
        assertSame(g, GameMIDlet.engine.screen);
        assertEquals(0, g.currentStage);
        press(LEFT); // one step to the other visited stage
        assertEquals(1, g.chosenStage);
        press(RIGHT);
        assertEquals(0, g.chosenStage);
        press(FIRE); // on the current stage: the stage menu
        assertEquals(11, shown().layerType);
        press(RIGHT_SOFT);
        press(POUND); // dark route, with its banner
        assertEquals(1, g.subMode);
        assertTrue(GameMIDlet.engine.screen instanceof FloatingText);
        waitForScreen(g);
        press(STAR); // light route
        assertEquals(0, g.subMode);
        waitForScreen(g);
        press(LEFT);
        press(FIRE); // on another stage: the marker walks there
        assertTrue(g.worldMoving);
        waitFor("the stage banner", new Condition() {
            public boolean holds() { return g.currentStage == 1 && g.stageStep >= 10 && shown() != null && shown().layerType == 7; }
        }, 10000);
        press(FIRE);
        waitFor("the battle of stage 1", new Condition() {
            public boolean holds() { return g.mode != 20 && g.aiMode == 1 && g.gameState == 11; }
        }, 20000);
    }
}
