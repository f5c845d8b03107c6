/*
 * Drives a two-level selection screen: a four-entry group list and, for the chosen group, a
 * ten-entry level list. Entries are locked by the progress counters in GameState2's slotsOne,
 * slotsTwo or slotsThree, picked by Display2.getMode(). buildMenus must run with 0 and with 1
 * before setState picks the active list and marks the screen dirty. The host forwards input to
 * handleKey and handlePointer, calls update each tick and render each frame. update consumes the
 * press flags and pending key gathered by handleKey, shows a notice dialog when a locked entry is
 * chosen, and otherwise returns 0 or a code (6, 7, 8 or 23) for the caller to act on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * One level list per group, indexed by GameState2.selectedSlot and filled by buildMenus(0).
     */
    private ListMenu[] menus;
    /**
     * Bit mask of keys held down: handleKey sets a bit on press and clears it on release, and
     * update only tests bit 16.
     */
    private int flags;
    /**
     * Raw key code of the last eventType 3 event, or -1 after reset; update treats 0 as a confirm
     * and returns 8 or 6 when it is 5 or 13.
     */
    private int pendingKey = -1;
    /**
     * Milliseconds accumulated since update last ran a step.
     */
    private int frameTime;
    /**
     * When true, the next update clears input and redoes the key setup of the active list or
     * dialog before stepping.
     */
    private boolean dirty;
    /**
     * Group list with four entries, built by buildMenus(1).
     */
    private ListMenu listMenu;
    /**
     * 1 makes the selected group's level list active; any other value makes listMenu active.
     */
    private byte mode;

    /**
     * String ids for the ten level labels of each of the four groups, read as
     * ITEM_TEXT_IDS[group][level].
     */
    private static int[][] ITEM_TEXT_IDS;
    /**
     * String ids for the four group entries.
     */
    private static int[] LIST_TEXT_IDS;

    /**
     * Builds the level lists when mode is 0 or the group list when mode is 1; other values do
     * nothing. Entry j of group i carries the marker sprite when that group's counter is below j,
     * so a counter of 3 marks entries 4 to 9 and leaves 0 to 3 plain. If Display2.getMode()
     * returns anything but 0, 1 or 2, menus holds four null entries.
     */
    public final void buildMenus(int mode) {
        if (mode == 0) {
            this.menus = new ListMenu[4];
            // This one sprite instance is shared by every marked entry of all four level lists.
            Sprite starSprite = new Sprite(SpriteCache.createSprites(new int[]{1441815, 1441815}, true), false);
            int i;
            int j;
            String label;
            if (Display2.getMode() == 0) {
                for (i = 0; i < 4; ++i) {
                    this.menus[i] = new ListMenu();
                    this.menus[i].reset(0, 10, 0);
                    this.menus[i].setStyle(3);
                    this.menus[i].setTitle(AppUtil.getString(99), (Image) null, 3);

                    for (j = 0; j < 10; ++j) {
                        label = AppUtil.getString(MenuScreen.ITEM_TEXT_IDS[i][j]);
                        if (Display2.getMode() == 0) {
                            if (GameState2.slotsOne[i] < j) {
                                this.menus[i].setItemSprite(j, 0, label, starSprite, 0);
                            } else {
                                this.menus[i].setItemSprite(j, 0, label, (Sprite) null, 0);
                            }
                        } else if (Display2.getMode() == 1) {
                            if (GameState2.slotsTwo[i] < j) {
                                this.menus[i].setItemSprite(j, 0, label, starSprite, 0);
                            } else {
                                this.menus[i].setItemSprite(j, 0, label, (Sprite) null, 0);
                            }
                        } else if (Display2.getMode() == 2) {
                            if (GameState2.slotsThree[i] < j) {
                                this.menus[i].setItemSprite(j, 0, label, starSprite, 0);
                            } else {
                                this.menus[i].setItemSprite(j, 0, label, (Sprite) null, 0);
                            }
                        }
                    }

                    this.menus[i].setItemFonts(null, AppUtil.getDefaultFont(), AppUtil.getDefaultFont());
                    this.menus[i].setItemFont(0, AppUtil.getDefaultFont());
                    // Each list is sized to the full screen.
                    this.menus[i].resize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
                }
            } else if (Display2.getMode() == 1) {
                for (i = 0; i < 4; ++i) {
                    this.menus[i] = new ListMenu();
                    this.menus[i].reset(0, 10, 0);
                    this.menus[i].setStyle(3);
                    this.menus[i].setTitle(AppUtil.getString(99), (Image) null, 3);

                    for (j = 0; j < 10; ++j) {
                        label = AppUtil.getString(MenuScreen.ITEM_TEXT_IDS[i][j]);
                        if (GameState2.slotsTwo[i] < j) {
                            this.menus[i].setItemSprite(j, 0, label, starSprite, 0);
                        } else {
                            this.menus[i].setItemSprite(j, 0, label, (Sprite) null, 0);
                        }
                    }

                    this.menus[i].setItemFonts(null, AppUtil.getDefaultFont(), AppUtil.getDefaultFont());
                    this.menus[i].setItemFont(0, AppUtil.getDefaultFont());
                    this.menus[i].resize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
                }
            } else if (Display2.getMode() == 2) {
                for (i = 0; i < 4; ++i) {
                    this.menus[i] = new ListMenu();
                    this.menus[i].reset(0, 10, 0);
                    this.menus[i].setStyle(3);
                    this.menus[i].setTitle(AppUtil.getString(99), (Image) null, 3);

                    for (j = 0; j < 10; ++j) {
                        label = AppUtil.getString(MenuScreen.ITEM_TEXT_IDS[i][j]);
                        if (GameState2.slotsThree[i] < j) {
                            this.menus[i].setItemSprite(j, 0, label, starSprite, 0);
                        } else {
                            this.menus[i].setItemSprite(j, 0, label, (Sprite) null, 0);
                        }
                    }

                    this.menus[i].setItemFonts(null, AppUtil.getDefaultFont(), AppUtil.getDefaultFont());
                    this.menus[i].setItemFont(0, AppUtil.getDefaultFont());
                    this.menus[i].resize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
                }
            }
        } else if (mode == 1) {
            this.listMenu = new ListMenu();
            this.listMenu.reset(0, 4, 0);
            this.listMenu.setStyle(3);
            this.listMenu.setTitle(AppUtil.getString(97), (Image) null, 3);

            // The parameter is reused as the entry index. Entry 0 is never marked, and entry k is
            // marked while group k-1's counter is below 10, so a group shows as open only after
            // its predecessor reached 10.
            for (mode = 0; mode < 4; ++mode) {
                String text = AppUtil.getString(MenuScreen.LIST_TEXT_IDS[mode]);
                // Unlike the level lists, each group entry gets its own marker sprite.
                Sprite sprite = new Sprite(SpriteCache.createSprites(new int[]{1441815, 1441815}, true), false);
                if (Display2.getMode() == 0) {
                    if (mode > 0 && GameState2.slotsOne[mode - 1] < 10) {
                        this.listMenu.setItemSprite(mode, 0, text, sprite, 0);
                    } else {
                        this.listMenu.setItemSprite(mode, 0, text, (Sprite) null, 0);
                    }
                } else if (Display2.getMode() == 1) {
                    if (mode > 0 && GameState2.slotsTwo[mode - 1] < 10) {
                        this.listMenu.setItemSprite(mode, 0, text, sprite, 0);
                    } else {
                        this.listMenu.setItemSprite(mode, 0, text, (Sprite) null, 0);
                    }
                } else if (Display2.getMode() == 2) {
                    if (mode > 0 && GameState2.slotsThree[mode - 1] < 10) {
                        this.listMenu.setItemSprite(mode, 0, text, sprite, 0);
                    } else {
                        this.listMenu.setItemSprite(mode, 0, text, (Sprite) null, 0);
                    }
                }
            }

            this.listMenu.setItemFonts(null, AppUtil.getDefaultFont(), AppUtil.getDefaultFont());
            this.listMenu.resize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight());
        }

    }

    /**
     * Selects the active list and moves its cursor, the level list to GameState2.playerLevel or
     * the group list to GameState2.selectedSlot. The matching buildMenus call must have run, since
     * the chosen list is dereferenced. Setting dirty makes the next update redo the key setup.
     */
    public final void setState(byte state) {
        this.mode = state;
        if (this.mode == 1) {
            this.menus[GameState2.selectedSlot].scrollToItem(GameState2.playerLevel);
        } else {
            this.listMenu.scrollToItem(GameState2.selectedSlot);
        }

        this.dirty = true;
    }

    /**
     * Steps the dialog or the active list at most once per 16 ms of accumulated time. It returns 7
     * after a level is picked, 23 after a group is picked, 8 or 6 when the pending key is 5 in the
     * level list or 13 in the group list, and 0 otherwise.
     */
    public final int update(int deltaMs) {
        if (this.dirty) {
            AppUtil.clearInput();
            if (Display2.dialogOpen) {
                AppUtil.queueCommand(1, 0);
            } else if (this.mode == 1) {
                // The codes 0, 5 and 13 registered here are the same values update later compares
                // pendingKey with.
                this.menus[GameState2.selectedSlot].setKeyCode(-1, 0);
                this.menus[GameState2.selectedSlot].setKeyCode(-1, 1);
                this.menus[GameState2.selectedSlot].setKeyCode(0, 0);
                this.menus[GameState2.selectedSlot].setKeyCode(5, 1);
                this.menus[GameState2.selectedSlot].resetScroll();
            } else {
                this.listMenu.setKeyCode(-1, 0);
                this.listMenu.setKeyCode(-1, 1);
                this.listMenu.setKeyCode(0, 0);
                this.listMenu.setKeyCode(13, 1);
                this.listMenu.resetScroll();
            }

            this.dirty = false;
        }

        this.frameTime += deltaMs;
        // Calls arriving sooner only add to the total; two calls of 10 ms return 0 and then step
        // with 20.
        if (this.frameTime < 16) {
            return 0;
        } else {
            // One step never advances more than 333 ms: a 500 ms gap steps with 333, and the rest
            // is dropped because frameTime goes back to 0.
            if (this.frameTime > 333) {
                deltaMs = 333;
            } else {
                deltaMs = this.frameTime;
            }

            this.frameTime = 0;
            int[] result;
            if (Display2.dialogOpen) {
                result = Display2.dialog.update(deltaMs);
                // Bit 16 held or any dialog result closes the dialog; reset drops the press so it
                // does not also act on the list, and dirty restores the list's key setup next
                // time.
                if ((this.flags & 16) != 0 || result != null) {
                    Display2.dialogOpen = false;
                    this.reset();
                    this.dirty = true;
                }

                return 0;
            } else if (this.mode == 1) {
                result = this.menus[GameState2.selectedSlot].update(deltaMs);
                // The else branch is a confirm: bit 16 held, a pending key of 0, or a result whose
                // first value is 1. Otherwise only a pending key of 5 returns, and a pending key
                // of -1 falls through to 0.
                if ((this.flags & 16) == 0 && this.pendingKey != 0 && (result == null || result[0] != 1)) {
                    if (this.pendingKey == 5) {
                        this.reset();
                        return 8;
                    }
                } else {
                    this.reset();
                    if (Display2.getMode() == 0) {
                        // A level whose index exceeds the group's counter is locked, so a notice
                        // is shown and nothing is chosen.
                        if (GameState2.slotsOne[GameState2.selectedSlot] < this.menus[GameState2.selectedSlot].getSelectedIndex()) {
                            Display2.showDialog(AppUtil.getString(104), AppUtil.getString(105));
                            this.dirty = true;
                            return 0;
                        }
                    } else if (Display2.getMode() == 1) {
                        if (GameState2.slotsTwo[GameState2.selectedSlot] < this.menus[GameState2.selectedSlot].getSelectedIndex()) {
                            Display2.showDialog(AppUtil.getString(104), AppUtil.getString(105));
                            this.dirty = true;
                            return 0;
                        }
                    } else if (Display2.getMode() == 2 && GameState2.slotsThree[GameState2.selectedSlot] < this.menus[GameState2.selectedSlot].getSelectedIndex()) {
                        Display2.showDialog(AppUtil.getString(104), AppUtil.getString(105));
                        this.dirty = true;
                        return 0;
                    }

                    GameState2.playerLevel = (byte) this.menus[GameState2.selectedSlot].getSelectedIndex();
                    // Levels are numbered ten per group, so group 2, level 3 gives 23.
                    GameState.currentLevel = (byte) (GameState2.selectedSlot * 10 + GameState2.playerLevel);
                    return 7;
                }
            } else {
                result = this.listMenu.update(deltaMs);
                if ((this.flags & 16) == 0 && this.pendingKey != 0 && (result == null || result[0] != 1)) {
                    if (this.pendingKey == 13) {
                        this.reset();
                        return 6;
                    }
                } else {
                    this.reset();
                    // deltaMs is reused to hold the chosen group index.
                    deltaMs = this.listMenu.getSelectedIndex();
                    if (Display2.getMode() == 0) {
                        // Group 0 is always open; group k opens only when group k-1's counter is
                        // above 9, matching the marker rule in buildMenus.
                        if (deltaMs == 0 || deltaMs > 0 && GameState2.slotsOne[deltaMs - 1] > 9) {
                            GameState2.selectedSlot = (byte) deltaMs;
                            return 23;
                        }

                        Display2.showDialog(AppUtil.getString(106), AppUtil.getString(107));
                        this.dirty = true;
                        return 0;
                    }

                    if (Display2.getMode() == 1) {
                        if (deltaMs == 0 || deltaMs > 0 && GameState2.slotsTwo[deltaMs - 1] > 9) {
                            GameState2.selectedSlot = (byte) deltaMs;
                            return 23;
                        }

                        Display2.showDialog(AppUtil.getString(106), AppUtil.getString(107));
                        this.dirty = true;
                        return 0;
                    }

                    if (Display2.getMode() == 2) {
                        if (deltaMs == 0 || deltaMs > 0 && GameState2.slotsThree[deltaMs - 1] > 9) {
                            GameState2.selectedSlot = (byte) deltaMs;
                            return 23;
                        }

                        Display2.showDialog(AppUtil.getString(106), AppUtil.getString(107));
                        this.dirty = true;
                        return 0;
                    }
                }
            }

            // Reached when no branch returned, including when Display2.getMode() is not 0, 1 or 2.
            return 0;
        }
    }

    /**
     * The dialog is drawn after the list so it appears over it.
     */
    public final void render(Graphics g) {
        if (this.mode == 1) {
            this.menus[GameState2.selectedSlot].paint(g);
        } else {
            this.listMenu.paint(g);
        }

        if (Display2.dialogOpen) {
            Display2.drawDialog(g);
        }

    }

    /**
     * Passes the event to the open dialog or else to the active list. Press (0) and release (1)
     * events then update flags, and an eventType 3 event records its key in pendingKey.
     */
    public final void handleKey(int keyCode, int eventType) {
        if (Display2.dialogOpen) {
            Display2.dialog.handleKeyEvent(keyCode, eventType);
        } else if (this.mode == 1) {
            this.menus[GameState2.selectedSlot].handleKeyEvent(keyCode, eventType);
        } else {
            this.listMenu.handleKeyEvent(keyCode, eventType);
        }

        if (eventType == 0 || eventType == 1) {
            int logicalKey = AppUtil.mapKey(keyCode);
            int mask = 0;
            // Logical keys outside these five cases leave mask at 0, so flags do not change.
            switch (logicalKey) {
                case 50:
                    mask = 4;
                    break;
                case 52:
                    mask = 1;
                    break;
                case 53:
                    mask = 16;
                    break;
                case 54:
                    mask = 2;
                    break;
                case 56:
                    mask = 8;
            }

            switch (keyCode) {
                case 48:
                    // With cheatUnlocked set, a press of raw key 48 in a level list sets the
                    // group's counter to the highlighted index, opening every level up to it.
                    // Index 9 stores 10 so the next group opens as well.
                    if (GameState2.cheatUnlocked && eventType == 0 && this.mode == 1) {
                        int index = this.menus[GameState2.selectedSlot].getSelectedIndex();
                        if (Display2.getMode() == 0) {
                            GameState2.slotsOne[GameState2.selectedSlot] = (byte) index;
                            if (index == 9) {
                                GameState2.slotsOne[GameState2.selectedSlot] = 10;
                            }
                        } else if (Display2.getMode() == 1) {
                            GameState2.slotsTwo[GameState2.selectedSlot] = (byte) index;
                            if (index == 9) {
                                GameState2.slotsTwo[GameState2.selectedSlot] = 10;
                            }
                        } else if (Display2.getMode() == 2) {
                            GameState2.slotsThree[GameState2.selectedSlot] = (byte) index;
                            if (index == 9) {
                                GameState2.slotsThree[GameState2.selectedSlot] = 10;
                            }
                        }

                        // setState moves the cursor to playerLevel and marks dirty, so the cursor
                        // is put back on the edited entry afterwards.
                        this.setState(this.mode);
                        this.menus[GameState2.selectedSlot].scrollToItem(index);
                    }
            }

            if (eventType == 0) {
                this.flags |= mask;
            } else {
                this.flags &= ~mask;
            }
        } else if (eventType == 3) {
            this.pendingKey = keyCode;
        }

    }

    /**
     * Pointer input is dropped while a dialog is open.
     */
    public final void handlePointer(int x, int y, int eventType) {
        if (!Display2.dialogOpen) {
            if (this.mode == 1) {
                this.menus[GameState2.selectedSlot].handlePointerEvent(x, y, eventType);
            } else {
                this.listMenu.handlePointerEvent(x, y, eventType);
            }
        }

    }

    /**
     * Clears consumed key state so a held bit or pending key cannot act again on the next step.
     */
    private void reset() {
        this.pendingKey = -1;
        this.flags = 0;
    }

    static {
        ITEM_TEXT_IDS = new int[][]{{108, 109, 110, 111, 112, 113, 114, 115, 116, 117}, {118, 119, 120, 121, 122, 123, 124, 125, 126, 127}, {128, 129, 130, 131, 132, 133, 134, 135, 136, 137}, {138, 139, 140, 141, 142, 143, 144, 145, 146, 147}};
        LIST_TEXT_IDS = new int[]{100, 101, 102, 103};
    }
}
