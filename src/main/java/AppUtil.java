import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Shared services. Engine part: resources are the files /res/&lt;decimal id&gt; on the class path.
 */
public final class AppUtil
{
    private static Painter painter = new Painter();

    private static Tint overlay = new Tint();

    /** The resource as a reader; an absent resource reads as empty. */
    public static DataReader openReader(int id)
    {
        return new DataReader(readBytes(id));
    }

    /** The whole resource, or null when it is absent. */
    public static byte[] readBytes(int id)
    {
        // readStream gives null for a missing resource (null stream) and for a failed read.
        return readStream(AppUtil.class.getResourceAsStream("/res/" + id));
    }

    /** A platform-encoded (PNG) image resource; a missing one gives a blank 1x1 placeholder. */
    public static Image loadImage(int id)
    {
        byte[] bytes = readBytes(id);

        if(bytes != null) {
            try {
                // Undecodable bytes throw IllegalArgumentException and fall through to the
                // placeholder.
                return Image.createImage(bytes, 0, bytes.length);
            } catch(IllegalArgumentException e) {
                ;
            }
        }

        return Image.createImage(1, 1);
    }

    /** The painter sprites draw through; bind the Graphics being painted with setGraphics. */
    public static Painter getPainter()
    {
        return painter;
    }

    /** The tint applied to images drawn next. */
    public static Tint getOverlay()
    {
        return overlay;
    }

    public static byte[] getFontData(int id) throws IOException
    {
        byte[] bytes = readBytes(id);

        if(bytes == null) {
            throw new IOException("no font data " + id);
        }

        return bytes;
    }

    public static Image getFontImage(int id) throws IOException
    {
        byte[] bytes = getFontData(id);
        // Undecodable bytes throw the unchecked IllegalArgumentException, not IOException.
        return Image.createImage(bytes, 0, bytes.length);
    }

    // ---- Shell part: screen, input, soft keys, records, texts, languages, audio. ----

    /** The languages shipped: display name, code (the text table is /text/<code>.txt). */
    private static final String[][] LANGUAGES = {{"English", "en"}};

    /** Soft-key label text ids by command, until configure registers another. */
    private static final int[] COMMAND_LABELS = {
        0, 331, 1, 332, 2, 333, 5, 334, 6, 335, 7, 336, 9, 337, 13, 334, 14, 338, 15, 336, 23, 333,
    };

    /** Height of the soft-key bar at the bottom of the screen. */
    private static final int SOFT_KEY_HEIGHT = 20;

    /** Audio mode "on" as GameState2 sets it. */
    private static final int AUDIO_ON = 3;

    private static GameMidlet midlet;

    private static AppCanvas canvas;

    /** 0 paused, 1 resuming, 2 running (GameMidlet sets it). */
    static int phase;

    private static TrialController controller;

    private static Hashtable texts = new Hashtable();

    private static int language;

    private static Hashtable labels = new Hashtable();

    /** Commands on the left and right soft keys, -1 for none. */
    private static int[] softKeys = {-1, -1};

    private static MenuFont defaultFont;

    /**
     * Stays on until initialize reads byte 1 of the settings record.
     */
    private static int audioMode = AUDIO_ON;

    private static boolean soundOn = true;

    private static Player player;

    /** The music track asked for last, or -1. */
    private static int musicId = -1;

    public static void setMidlet(GameMidlet m)
    {
        midlet = m;
    }

    /** Creates and shows the full-screen canvas. */
    public static void start(boolean fullScreen)
    {
        // The canvas always sets full-screen mode, whatever fullScreen says.
        canvas = new AppCanvas();
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    /** Texts, the music setting of the settings record, and the trial controller. */
    public static void initialize()
    {
        // Index 0 until loadLanguage is called with another code.
        loadLanguage(LANGUAGES[language][1]);

        // Rows are command, text id pairs; a later configure for the same command replaces the
        // label.
        for(int i = 0; i < COMMAND_LABELS.length; i += 2) {
            configure(COMMAND_LABELS[i], COMMAND_LABELS[i + 1], 0);
        }

        byte[] settings = loadBytes("settings");

        // A missing or one-byte record keeps the default mode.
        if(settings != null && settings.length > 1) {
            // The byte is signed, so a stored mode reads back in -128..127.
            audioMode = settings[1];
        }

        controller = new TrialController();
    }

    public static TrialController getController()
    {
        return controller;
    }

    public static void setPhase(int n)
    {
        phase = n;
    }

    public static void repaint()
    {
        if(canvas != null) {
            canvas.repaint();
        }
    }

    /** Hands the queued key and pointer events to the MIDlet (callback thread). */
    public static void pollInput()
    {
        if(canvas == null) {
            return;
        }

        // The MIDlet handlers run on this copy outside the canvas lock, so they can queue or drop
        // input freely.
        int[] events = canvas.take();

        for(int i = 0; i < events.length; i += 4) {
            if(events[i] == 0) {
                // Key rows carry the key code and its type: 0 pressed, 1 released, 3 soft-key
                // command.
                midlet.onKeyEvent(events[i + 1], events[i + 2]);
            } else {
                // Pointer rows carry x, y and the type: 0 pressed, 1 released.
                midlet.onPointerEvent(events[i + 1], events[i + 2], events[i + 3]);
            }
        }
    }

    /** Drops the input queued while the app is paused. */
    public static void suspend()
    {
        // Only queued events go; the soft keys stay as they are.
        resetNavigation();
    }

    /** Stops the audio and keeps its setting in the settings record. */
    public static void shutdown()
    {
        stopMusic();
        saveSettingsFlush();
    }

    public static int getScreenWidth()
    {
        // 240x320 stands in until the canvas exists.
        return canvas != null ? canvas.getWidth() : 240;
    }

    public static int getScreenHeight()
    {
        return canvas != null ? canvas.getHeight() : 320;
    }

    /** Height of the soft-key (status) bar the screens leave free at the bottom. */
    public static int getSoftKeyHeight()
    {
        return SOFT_KEY_HEIGHT;
    }

    /** A JAD or manifest property, or null. */
    public static String getProperty(String name)
    {
        return midlet != null ? midlet.getAppProperty(name) : null;
    }

    // ---- Input and soft keys ----

    /** Game action of a key: 50 up, 52 left, 53 fire, 54 right, 56 down; digits and others as is. */
    public static int mapKey(int key)
    {
        // Non-negative codes pass unchanged, so the keypad digit '5' stays 53; only negative
        // platform codes are mapped.
        if(key >= 0 || canvas == null) {
            return key;
        }

        int action;

        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key.
            action = canvas.getGameAction(key);
        } catch(IllegalArgumentException e) {
            return key;
        }

        // The results are the character codes of '2', '4', '5', '6' and '8', so directional keys
        // act like the keypad digits.
        switch(action) {
            case Canvas.UP:
                return 50;
            case Canvas.LEFT:
                return 52;
            case Canvas.FIRE:
                return 53;
            case Canvas.RIGHT:
                return 54;
            case Canvas.DOWN:
                return 56;
            default:
                return key;
        }
    }

    /** Soft key (0 left, 1 right) that carries a command, or -1. */
    public static int findSoftKey(int command)
    {
        // When both keys carry the command, the left one is reported.
        if(softKeys[0] == command) {
            return 0;
        }

        return softKeys[1] == command ? 1 : -1;
    }

    /** Registers the label text of a command's soft key; text -2 means no label. */
    public static void configure(int command, int textId, int unused)
    {
        // The third argument is ignored; a command with no entry gets no label.
        labels.put(new Integer(command), new Integer(textId));
    }

    /**
     * Puts a command on a soft key: back-like commands (5, 6, 13) and type 3 go right, others
     * left; an occupied key leaves the other one.
     */
    public static void queueCommand(int command, int type)
    {
        if(command == -1) {
            return;
        }

        // Example: command 5 with type 0 goes right, command 1 with type 0 goes left.
        int slot = type == 3 || command == 5 || command == 6 || command == 13 ? 1 : 0;

        // When both keys are taken, the preferred one is overwritten.
        if(softKeys[slot] != -1 && softKeys[1 - slot] == -1) {
            slot = 1 - slot;
        }

        softKeys[slot] = command;
        repaint();
    }

    /** Clears the soft keys. */
    public static void clearInput()
    {
        // No repaint here; the bar changes on the next paint.
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    /** Drops queued key and pointer events. */
    public static void resetNavigation()
    {
        if(canvas != null) {
            canvas.take();
        }
    }

    /** The link pages are gone; so are their soft keys. */
    public static void clearLinks()
    {
        clearInput();
    }

    static int getSoftKey(int slot)
    {
        return softKeys[slot];
    }

    /** The label of a soft key, or null when it has none. */
    static String getSoftKeyLabel(int slot)
    {
        if(softKeys[slot] == -1) {
            return null;
        }

        // A command with no registered text shows no label but can still be pressed or tapped.
        Integer textId = (Integer) labels.get(new Integer(softKeys[slot]));
        return textId == null ? null : getString(textId.intValue());
    }

    /** Sprites changed on the board; the next frame repaints anyway. */
    public static void refresh()
    {
        repaint();
    }

    /** The last cut-scene line has run; its result key ends the game's flow. */
    public static void endGame()
    {
        resetNavigation();
    }

    // ---- Records ----

    /** Record store name's record, or null. */
    public static byte[] loadBytes(String name)
    {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            // Only record id 1 is read; an empty store or any exception, including a store that
            // does not exist, gives null.
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch(Exception e) {
            return null;
        } finally {
            // Runs on every path, including the returns above.
            close(store);
        }
    }

    /**
     * Writes record store name's record; null deletes it. The settings record's byte 1, which
     * GameState2 leaves 0, keeps the audio mode.
     */
    public static void saveData(String name, byte[] data, int unused)
    {
        if(data == null) {
            try {
                // Deleting a store that does not exist is ignored.
                RecordStore.deleteRecordStore(name);
            } catch(Exception e) {
                ;
            }
            return;
        }

        // Writes into the caller's array, which then also holds the audio mode.
        if(name.equals("settings") && data.length > 1) {
            data[1] = (byte) audioMode;
        }

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, true);

            // The first write adds the record that becomes id 1 in a new store; later writes
            // replace it.
            if(store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch(Exception e) {
            // A failed write is dropped without notice.
            ;
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store)
    {
        if(store != null) {
            try {
                store.closeRecordStore();
            } catch(Exception e) {
                ;
            }
        }
    }

    /** Records are written through at once: nothing is pending. */
    public static void saveProgress()
    {
    }

    /** After a trial screen: the demo timer starts from now. */
    public static void resetProgress()
    {
        GameMidlet.instance.resetFrameTimer();
    }

    /** Writes the audio setting into the settings record, if there is one. */
    public static void saveSettingsFlush()
    {
        // With no settings record nothing is written, so the audio mode is kept only once a record
        // exists.
        byte[] settings = loadBytes("settings");

        if(settings != null) {
            saveData("settings", settings, 1);
        }
    }

    // ---- Texts and languages ----

    /** The text of an id in the current language, or null. */
    public static String getString(int id)
    {
        return (String) texts.get(new Integer(id));
    }

    /** Replaces {0}, {1}, ... in text with the arguments. */
    public static String formatString(String text, String[] args)
    {
        if(text == null) {
            return null;
        }

        // Placeholders are replaced in index order; text inserted for {0} that contains {1} is
        // replaced in the next pass.
        for(int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            int at;

            while((at = text.indexOf(key)) != -1) {
                text = text.substring(0, at) + args[i] + text.substring(at + key.length());
            }
        }

        return text;
    }

    /** The shipped languages, one row each: display name, code. */
    public static String[][] getLanguages()
    {
        return LANGUAGES;
    }

    /** Index of the current language in getLanguages(). */
    public static int getLanguageIndex()
    {
        return language;
    }

    /** Two-letter code of the current language. */
    public static String getLanguage()
    {
        return LANGUAGES[language][1];
    }

    /** Loads the text table of a language code and makes it current. */
    public static void loadLanguage(String code)
    {
        // An unknown code leaves the index unchanged but still swaps in its table, which is empty
        // when the file is missing.
        for(int i = 0; i < LANGUAGES.length; i++) {
            if(LANGUAGES[i][1].equals(code)) {
                language = i;
            }
        }

        // Built apart and assigned at the end, so getString never sees a half-filled table.
        Hashtable table = new Hashtable();
        byte[] bytes = readStream(AppUtil.class.getResourceAsStream("/text/" + code + ".txt"));


        if(bytes != null) {
            String all;

            try {
                // Decoded as UTF-8, falling back to the platform encoding if UTF-8 is not
                // supported.
                all = new String(bytes, "UTF-8");
            } catch(java.io.UnsupportedEncodingException e) {
                all = new String(bytes);
            }

            int start = 0;

            while(start < all.length()) {
                int end = all.indexOf('\n', start);

                if(end == -1) {
                    end = all.length();
                }

                String line = all.substring(start, end);
                start = end + 1;

                // Strips the carriage return of CRLF line ends.
                if(line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }

                int eq = line.indexOf('=');

                // Skips comments, lines with no '=' and lines with an empty key ("=x").
                if(line.startsWith("#") || eq < 1) {
                    continue;
                }

                try {
                    // The key is trimmed but the value is not: "12 = Hi" maps 12 to " Hi".
                    // Non-numeric keys are skipped; a repeated id keeps the last line.
                    table.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
                } catch(NumberFormatException e) {
                    ;
                }
            }
        }

        texts = table;
    }

    public static MenuFont getDefaultFont()
    {
        return defaultFont;
    }

    public static void setDefaultFont(MenuFont font)
    {
        defaultFont = font;
    }

    // ---- Audio: resources /res/<id>, WAV ----

    /**
     * Plays the audio resource id: loop -1 is music, played while the audio mode is on; 0 and 1
     * are jingles and samples, played while sound is on.
     */
    public static void playSound(int id, int loop)
    {
        // Only one Player exists at a time, so any new sound stops the music or jingle playing
        // before it.
        stopPlayer();

        if(loop == -1) {
            // Stored even when muted, so setAudioMode can start the track later.
            musicId = id;
        }

        // Music follows audioMode; jingles and samples follow soundOn.
        if(loop == -1 ? audioMode != 0 : soundOn) {
            play(id, loop);
        }
    }

    private static void play(int id, int loop)
    {
        try {
            InputStream in = AppUtil.class.getResourceAsStream("/res/" + id);

            if(in != null) {
                player = Manager.createPlayer(in, "audio/x-wav");
                // Loop 0 and loop 1 both play once; only -1 loops.
                player.setLoopCount(loop == -1 ? -1 : 1);
                player.start();
            }
        } catch(Exception e) {
            // Any audio failure leaves no player and is otherwise ignored.
            player = null;
        }
    }

    private static void stopPlayer()
    {
        if(player != null) {
            try {
                player.close();
            } catch(Exception e) {
                ;
            }

            player = null;
        }
    }

    /** Stops the music or sound that is playing. */
    public static void stopMusic()
    {
        stopPlayer();
        musicId = -1;
    }

    /** 0 turns the music off; any other mode on, restarting the current track. */
    public static void setAudioMode(int mode)
    {
        audioMode = mode;

        if(mode == 0) {
            stopMusic();
        } else if(player == null && musicId != -1) {
            play(musicId, -1);
        }
    }

    public static int getAudioMode()
    {
        return audioMode;
    }

    public static void setSoundEnabled(boolean on)
    {
        soundOn = on;
    }

    public static boolean isSoundOn()
    {
        return soundOn;
    }

    /** The whole stream, or null when it is null or fails. */
    private static byte[] readStream(InputStream in)
    {
        if(in == null) {
            return null;
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;

            // read returns -1 at the end of the stream.
            while((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }

            in.close();
            return out.toByteArray();
        } catch(IOException e) {
            return null;
        }
    }
}
