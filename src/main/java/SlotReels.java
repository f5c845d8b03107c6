import javax.microedition.lcdui.Image;

/**
 * The "more games" link pages of states 29 and 30: one ListMenu page per link, turned left and
 * right. GameState2 drives them; this class only holds their state and builds them.
 */
public final class SlotReels
{
    static int animTicks;

    static String[] linkUrls;

    static ListMenu[] menus;

    // Page to show: 0 and above a link page, -1 failedPage, -2 noLinkPage.
    static int menuIndex;

    static int linkIndex;

    static int lastMenuIndex;

    static ListMenu activeMenu;

    // Shown when a link could not be opened.
    static ListMenu failedPage;

    // Shown for a "nolink" entry.
    static ListMenu noLinkPage;

    static int openCommand;

    static String activeUrl;

    static Image leftArrow;

    static Image rightArrow;

    static int menuCount;

    // Blob 786438 as [field][page]: title text id, body text id, icon sprite id (-1 none), style.
    static int[][] layoutData;

    private static final int TITLE_TEXT = 131120;

    private static final int FAILED_TEXT = 131123;

    private static final int NOLINK_TEXT = 131124;

    /**
     * Builds one page per usable link (null and "none" entries are dropped). Page i takes record
     * i of the layout rows, or the last record when there are fewer records than links.
     */
    static void init(int[] bodyIds, int[] styles, int[] titleIds, int[] iconIds, String[] links, int selectCommand, int backCommand)
    {
        int count = 0;

        for(int i = 0; i < links.length; ++i) {
            // This test must match the one in the fill loop below, so count equals the number of
            // filled pages.
            if(links[i] != null && !"none".equals(links[i])) {
                ++count;
            }
        }

        leftArrow = createArrow(false);
        rightArrow = createArrow(true);
        int width = AppUtil.getScreenWidth();

        // With more than one page the arrows take their width plus 5 on each side.
        if(count > 1) {
            // Two 10 px arrows with 5 px on each side take 30 px from the page width.
            width -= 2 * (rightArrow.getWidth() + 5);
        }

        linkUrls = new String[count];
        menus = new ListMenu[count];
        // count is reused as the fill index.
        count = 0;

        for(int i = 0; i < links.length; ++i) {
            if(links[i] == null || "none".equals(links[i])) {
                continue;
            }

            // The record is picked by position in links, dropped entries included. With 2 records,
            // link 4 uses record 1; with no records r is -1.
            int r = Math.min(i, titleIds.length - 1);
            linkUrls[count] = links[i];
            menus[count++] = r < 0 ? createPage(-1, -1, -1, 3, width, selectCommand, backCommand)
                    : createPage(titleIds[r], bodyIds[r], iconIds[r], styles[r], width, selectCommand, backCommand);
        }

        width = AppUtil.getScreenWidth();
        // The failure pages have no arrows, so they take the full screen width. Their select
        // command is -1, so only back is bound.
        failedPage = createPage(TITLE_TEXT, FAILED_TEXT, -1, 3, width, -1, backCommand);
        noLinkPage = createPage(TITLE_TEXT, NOLINK_TEXT, -1, 3, width, -1, backCommand);
        openCommand = selectCommand;
        menuCount = count;
        menuIndex = 0;
        linkIndex = 0;
        lastMenuIndex = 0;
        activeMenu = null;
        activeUrl = null;
        animTicks = 0;
    }

    // A page like the trial screens: a title and one text item, select and back soft keys.
    private static ListMenu createPage(int titleId, int bodyId, int iconId, int style, int width, int selectCommand, int backCommand)
    {
        ListMenu page = new ListMenu();
        page.reset(1, 2, 0);
        page.setStyle(style);
        page.setTitleSprite(AppUtil.getString(titleId), iconId == -1 ? null : new Sprite(iconId), 1);
        page.setItem(1, 1, AppUtil.getString(bodyId), (Image[]) null, 0);

        if(selectCommand != -1) {
            page.setKeyCode(selectCommand, 0);
        }

        page.setKeyCode(backCommand, 1);
        page.resize(width, AppUtil.getScreenHeight());
        return page;
    }

    // Placeholder art: a plain white triangle, 10 x 20, pointing left or right.
    private static Image createArrow(boolean right)
    {
        int[] argb = new int[10 * 20];

        for(int y = 0; y < 20; ++y) {
            // Rows 0 and 19 are 1 px wide and rows 9 and 10 are 10 px, which makes a triangle.
            int len = 10 - Math.abs(2 * y - 19) / 2;

            for(int x = 0; x < len; ++x) {
                // The right arrow fills from column 0, so its flat side is on the left; the left
                // arrow fills from column 9.
                argb[y * 10 + (right ? x : 9 - x)] = 0xFFFFFFFF;
            }
        }

        // processAlpha is true, so the unfilled zero pixels stay transparent.
        return Image.createRGBImage(argb, 10, 20, true);
    }
}
