/*
 * Tests ListMenu on its own, after setUp gives the class its shared fonts and arrow sprites. One
 * test grows a one-item menu with a second reset, then fills the new item and reads its value. The
 * other test wraps text at very narrow widths and lays out a text page too long for its box.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/** ListMenu on its own, with the shared fonts and arrows the MIDlet sets at start. */
public class ListMenuTest
{
    private MenuFont font;

    @Before
    public void setUp() throws Exception
    {
        // This runs before any lcdui call, so the default font and the sprites are made on a
        // MicroEmulator device.
        TestDevice.setUp();
        font = new MenuFont(null, null, Font.getDefaultFont(), 0xFFFFFF, 0);
        ListMenu.setFonts(font, font);
        ListMenu.setArrowSources(new Sprite(1441829), new Sprite(1441823));
    }

    @Test
    public void menuResetForMoreItemsTakesOptionsFontsAndFramesOnEveryItem()
    {
        ListMenu menu = new ListMenu();
        menu.reset(0, 1, 0);
        menu.setItemOptions(0, "a", null, new String[] { "off", "on" }, null, 0);
        menu.setItemFont(0, font);
        menu.setItemFrames(0, new int[] { 300, 300 });
        // The menu grows from one item to two after item 0 is filled, so item 1 has to take
        // options, font and frames like the first. Option index 0 then reads back as value 0.
        menu.reset(0, 2, 0);
        menu.setItemOptions(1, "b", null, new String[] { "off", "on" }, null, 0);
        menu.setItemFont(1, font);
        menu.setItemFrames(1, new int[] { 300, 300 });
        assertEquals(0, menu.getItemValue(1));
    }

    @Test(timeout = 5000)
    public void narrowTextWrapsOneCharacterALineAndAnOverflowingTextPageLaysOut()
    {
        assertArrayEquals(new String[] { "a", "b" }, ListMenu.wrapTextToFont("ab", font, 1));
        // A negative width wraps like width 1, one character a line; the 5-second timeout fails
        // the test if wrapping never ends.
        assertArrayEquals(new String[] { "a", "b" }, ListMenu.wrapTextToFont("ab", font, -20));
        ListMenu page = new ListMenu();
        page.reset(1, 1, 0);                              // horizontal layout, as the text pages
        page.setItem(0, 0, "one two three four five six seven eight nine ten", null, 0);
        // The ten-word text goes into a 100 by 60 box; the only check is that layout returns with
        // item 0 still selected.
        page.setDrawPosition(0, 0, 100, 60);
        assertEquals(0, page.getSelectedIndex());
    }
}
