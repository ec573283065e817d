import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: the title screen shows its images and a menu of seven entries that turns left and right. */
public class TitleMenuTest extends TitleHarness
{
    @Test
    public void titleShowsImagesAndMenu() throws Exception
    {
        FloatingText menu = toTitleMenu();
        assertNotNull(game().cursorSprite);
        assertNotNull(game().tiles[1]);
        assertEquals(7, menu.itemCount);
        press(LEFT);
        assertEquals(6, menu.selectedIndex);
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, menu.selectedIndex);
    }
}
