/*
 * Runs a launch-limited trial gate. The constructor reads configured strings for a link, a delay
 * and a launch limit, increments a launch counter kept in storage, and picks the starting screen.
 * update builds three ListMenu screens the first time it runs, shows the one that state selects,
 * and turns the chosen action into an exit request, opening the link, or closing the app.
 * handleKey switches between screens. Without the link string the controller is inactive and
 * update returns 2 at once.
 */
import javax.microedition.lcdui.Image;

public final class TrialController implements Runnable
{
    /**
     * Screens indexed by state, which is 0, 1 or 2.
     */
    private ListMenu[] screens;

    /**
     * Becomes 1 once the launch count exceeds the limit.
     */
    int state = 0;

    int pendingAction;

    int delayMs;

    boolean exitRequested;

    private int launchCount;

    private int maxLaunches;

    private boolean hasLink;

    private String linkUrl;

    boolean active;

    boolean finished;

    ListMenu currentScreen;

    public TrialController()
    {
        String delay;
        String check;

        linkUrl = AppUtil.getString(10);
        // Active only when string 10 is present; "nolink" keeps it active but leaves out the link
        // options.
        active = linkUrl != null;
        hasLink = !"nolink".equals(linkUrl);

        if((delay = AppUtil.getString(11)) != null) {
            // The configured delay is in seconds and stored in milliseconds.
            delayMs = Integer.parseInt(delay) * 1000;
        }

        if((check = AppUtil.getString(12)) != null) {
            maxLaunches = Integer.parseInt(check);
            
            // A maxLaunches of 0 disables counting. The counter is stored as one signed byte in
            // record "pc"; it stops at 127 so that it never wraps back below the limit.
            if(maxLaunches != 0) {
                byte[] counter;

                if((counter = AppUtil.loadBytes("pc")) != null) {
                    launchCount = counter[0];
                } else {
                    counter = new byte[1];
                }

                if(launchCount < 127) launchCount++;
                counter[0] = (byte) launchCount;
                AppUtil.saveData("pc", counter, 1);

                // Example: with maxLaunches 5, the sixth launch gives 6 > 5 and starts on screen
                // 1.
                if(launchCount > maxLaunches) {
                    state = 1;
                }
            }
        }
    }

    public final boolean handleKey(int keyCode)
    {
        if(!active) {
            return false;
        }
        
        // Key 2 saves progress and returns to whichever screen the launch limit selects; key 4
        // switches to screen 2.
        if(keyCode == 2) {
            AppUtil.saveProgress();
            if(launchCount > maxLaunches) {
                state = 1;
            } else {
                state = 0;
            }
            return true;
        }
        
        if(keyCode == 4) {
            exitRequested = false;
            state = 2;
            return true;
        }
        
        return false;
    }

    public final int update(int delta)
    {
        if(!active) {
            return 2;
        }
        
        if(finished) {
            return 0;
        }
        
        int result = 0;
        
        // Screens are built on first use and discarded after an exit result, so they are rebuilt
        // on the next update.
        if(screens == null) {
            buildScreens();
        }
        
        // A changed state only switches the screen and resets its scroll on this call; that
        // screen's actions are read from the next call on.
        if(currentScreen != null && currentScreen == screens[state]) {            
            int[] action;

            if((action = currentScreen.update(delta)) != null) {
                // Actions 1 and 5 give result 4 as an exit request, action 24 opens the link and
                // finishes, action 6 finishes.
                if(action[1] == 1) {
                    exitRequested = true;
                    result = 4;
                } else if(action[1] == 24) {
                    GameMidlet.requestUrl(linkUrl);
                    finished = true;
                } else if(action[1] == 5) {
                    exitRequested = true;
                    result = 4;
                } else if(action[1] == 6) {
                    finished = true;
                }
            }
        } else {
            currentScreen = screens[state];
            currentScreen.resetScroll();
        }

        // An exit result resets state and progress and drops the screens.
        if(result != 0) {
            state = 0;
            AppUtil.resetProgress();
            currentScreen = null;
            screens = null;
        }

        if(finished) {
            // Closing the app ignores any exception; every later update returns 0 because finished
            // stays set.
            try {
                GameMidlet.instance.destroyApp(false);
            } catch(Exception ex) {
                ;
            }
        }

        return result;
    }

    public final void run()
    {
    }

    public final String getTitle()
    {
        return !active ? null : AppUtil.getString(56);
    }

    public final int getScreenCount()
    {
        // 2 when inactive, 4 when active.
        return !active ? 2 : 4;
    }

    public final void buildScreens()
    {
        String h1 = AppUtil.getString(131109);
        String h2;
        String h3;

        if(maxLaunches > 0) {
            // Remaining launches counting the current one, e.g. maxLaunches 5 and launchCount 3
            // give 3.
            h1 += "\\n" + AppUtil.formatString(AppUtil.getString(131110), new String[] {
                "" + (maxLaunches - launchCount + 1)
            });

            if(launchCount > maxLaunches) {
                h2 = AppUtil.getString(131111);
            } else {
                h2 = AppUtil.getString(131112);
            }
        } else {
            h2 = AppUtil.getString(131112);
        }

        // With a link, screens 1 and 2 gain key 24 and the link text; otherwise h3 is appended to
        // h2.
        if(hasLink) {
            AppUtil.configure(24, 131113, 0);
            h2 += "\\n" + AppUtil.getString(49);
            h3 = AppUtil.getString(57);
        } else {
            h2 += "\\n" + (h3  = AppUtil.getString(131114));
        }

        screens = new ListMenu[3];

        String buttonLabel = AppUtil.getString(131115);

        screens[0] = new ListMenu();
        screens[0].reset(1, 2, 0);
        screens[0].setTitle(buttonLabel, (Image) null, 1);
        screens[0].setItem(1, 1, h1, (Image[]) null, 0);
        screens[0].setKeyCode(1, 0);
        screens[0].resize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
        
        screens[1] = new ListMenu();
        screens[1].reset(1, 2, 0);
        screens[1].setTitle(buttonLabel, (Image) null, 1);
        screens[1].setItem(1, 1, h2, (Image[]) null, 0);

        if(hasLink) {
            screens[1].setKeyCode(24, 0);
        }

        screens[1].setKeyCode(6, 1);
        screens[1].resize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight());

        screens[2] = new ListMenu();
        screens[2].reset(1, 2, 0);
        screens[2].setTitle(buttonLabel, (Image) null, 1);
        screens[2].setItem(1, 1, h3, (Image[]) null, 0);

        if(hasLink) {
            screens[2].setKeyCode(24, 0);
        }

        // Once the limit is passed, screen 2's second key is action 6, which ends the app;
        // otherwise it is 5, which asks to exit.
        if(launchCount > maxLaunches) {
            screens[2].setKeyCode(6, 1);
        } else {
            screens[2].setKeyCode(5, 1);
        }
        
        screens[2].resize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
    }
}
