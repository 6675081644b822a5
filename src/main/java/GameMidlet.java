/*
 * Runs the game's life cycle and saving. On its first call startApp loads the one record and
 * builds the canvas and menu; later calls only show the current screen again, and pauseApp and
 * destroyApp save what is on show. Races run from the menu through startRace or startGame and come
 * back through endRace, all on one GameDisplay, with the single RaceView made on first use. load
 * and store share a fixed field order (language, sound flag, unlock mask, length-prefixed profile
 * and race bytes, then twelve best times), so both must change together. Sound is one looped WAV
 * player, closed before each new start.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: shows the menu (HudLayout) and the race (RaceView) on one GameDisplay, and keeps
 * the saved data in one record: language, sound, unlock mask, profile, best times and the bytes
 * of a race left unfinished on exit.
 */
public final class GameMidlet extends MIDlet {

    /**
     * load and store use record 1 only.
     */
    private static final String STORE_NAME = "game";

    private GameDisplay display = null;
    private HudLayout hud = null;
    private RaceView race = null;
    private Screen current = null;
    private Player player = null;

    /**
     * -1 means no language has been chosen yet; while it holds, profile data is neither loaded nor
     * saved.
     */
    private int language = -1;
    private boolean soundEnabled = true;
    private int unlockMask;
    /**
     * Bytes from HudLayout; null is written as length -1.
     */
    private byte[] profileData = null;
    /**
     * A race left on exit; whether it exists is passed to the menu at start.
     */
    private byte[] raceData = null;
    /**
     * Best times by level (0-3) and variant (0-2), where 0 means no record yet.
     */
    private final int[][] bestTimes = new int[4][3];

    protected final void startApp() {
        // A later call, after a pause, shows the screen again; showMenu also restarts the menu
        // sound.
        if (display != null) {
            if (current == hud) {
                showMenu();
            } else {
                show(current);
            }
            return;
        }
        // Loading comes first, so the texts and the menu see the saved language and race.
        load();
        if (language != -1) {
            GameUtil.loadTexts(language);
        }
        display = new GameDisplay();
        hud = new HudLayout(this, display, raceData != null, language == -1);
        if (language != -1 && profileData != null) {
            hud.loadState(profileData);
        }
        showMenu();
    }

    // stops the screen on show and stores everything, an unfinished race too
    protected final void pauseApp() {
        // The race bytes are taken only when the race is on show; otherwise raceData keeps what
        // was loaded or last saved.
        current.update();
        if (current == race) {
            raceData = race.saveState();
        }
        if (language != -1) {
            profileData = hud.getSaveData();
        }
        store();
    }

    protected final void destroyApp(boolean unconditional) {
        // Destroying saves exactly as pausing does.
        pauseApp();
    }

    public final int getLanguage() {
        return language;
    }

    public final void setLanguage(int language) {
        this.language = language;
    }

    /**
     * setLanguage only records the choice; this loads its texts and stores it.
     */
    public final void applyLanguage() {
        GameUtil.loadTexts(language);
        store();
    }

    public final boolean isAllUnlocked() {
        return false;
    }

    public final int getSaveSlot() {
        return unlockMask;
    }

    public final void setUnlockMask(int mask) {
        unlockMask = mask;
        store();
    }

    public final void setSlotDataSave(byte[] data) {
        profileData = data;
        store();
    }

    public final void startRace(byte level, byte variant, byte playerCar, int carValue, byte opponents,
                                byte opponentCar, boolean rain, boolean singleRace, boolean drag, byte option) {
        hud.update();
        makeRace();
        // The race is set up and shown before its data loads; loadRace then runs on its own
        // thread.
        race.setupRace(level, variant, playerCar, carValue, opponents, opponentCar, rain, singleRace, drag, option);
        show(race);
        new Thread() {
            public final void run() {
                race.loadRace();
            }
        }.start();
    }

    public final void endRace(byte level, byte variant, boolean singleRace, boolean won, byte option,
                              boolean newRecord, int time) {
        race.update();
        // The finished race can no longer be continued, so its bytes are dropped and stored before
        // the menu returns.
        raceData = null;
        store();
        // A single race goes straight back to the menu; otherwise the menu opens a dialog with
        // option and won.
        if (singleRace) {
            hud.resume(false);
        } else {
            hud.openDialog(option, won);
        }
        showMenu();
    }

    // Main menu "Continue": the race saved on exit goes on where it stopped
    public final void startGame() {
        hud.update();
        makeRace();
        // Needs raceData from a race left on exit; the race is rebuilt from those bytes.
        race.loadState(raceData);
        race.resumeRace();
        show(race);
    }

    public final boolean saveRecord(byte level, byte variant, int time) {
        int best = bestTimes[level][variant];
        // 0 means no time yet, and a time equal to or slower than the best is refused; with best
        // 65000, 64000 is stored and returns true, while 65000 returns false.
        if (best != 0 && best <= time) {
            return false;
        }
        bestTimes[level][variant] = time;
        store();
        return true;
    }

    public final String[] getInfoRow(int map, int row) {
        int best = bestTimes[map][row];
        if (best == 0) {
            // An empty cell shows a dash and no name.
            return new String[] {"-", ""};
        }
        return new String[] {GameUtil.formatTime(best), getPlayerName()};
    }

    public final String getPlayerName() {
        // Read from the application descriptor; it is null when the attribute is absent.
        return getAppProperty("Player-Name");
    }

    public final void resetSave() {
        // Best times and a saved race survive this; deleteSave clears those instead and keeps
        // unlocks and profile.
        unlockMask = 0;
        profileData = null;
        store();
    }

    public final void deleteSave() {
        for (int i = 0; i < bestTimes.length; i++) {
            for (int j = 0; j < bestTimes[i].length; j++) {
                bestTimes[i][j] = 0;
            }
        }
        raceData = null;
        store();
        // the main menu no longer offers to continue the erased race
        hud.resume(false);
    }

    public final void goBack() {
        destroyApp(true);
        notifyDestroyed();
    }

    public final boolean isSoundEnabled() {
        return soundEnabled;
    }

    public final void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        store();
    }

    // Starts sound id, looped, when sound is on
    public final void setMusicVolume(int id) {
        // Any sound already playing is closed first, whatever soundEnabled is.
        setSfxVolume(id);
        if (!soundEnabled) {
            return;
        }
        try {
            // Resources are named /sound<id>.wav; one that is missing or can't be played leaves no
            // player.
            player = Manager.createPlayer(getClass().getResourceAsStream("/sound" + id + ".wav"), "audio/x-wav");
            // -1 loops without end.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    // Stops the sound that plays
    public final void setSfxVolume(int id) {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    public final void setVolume(int level) {
        if (player != null) {
            // VolumeControl levels run 0 to 100; a player without one is left as it is.
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    // the one RaceView, made at the first race
    private void makeRace() {
        if (race == null) {
            // Built once and reused for every later race.
            race = new RaceView(this, display);
        }
    }

    private void showMenu() {
        show(hud);
        setMusicVolume(0);
    }

    private void show(Screen screen) {
        // The screen gets init last, after it is the canvas's screen and the canvas is current.
        current = screen;
        display.setScreen(screen);
        Display.getDisplay(this).setCurrent(display);
        screen.init();
    }

    private void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            // A new store has no record and keeps the defaults; a read error keeps whatever fields
            // were read before it.
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                language = in.readInt();
                soundEnabled = in.readBoolean();
                unlockMask = in.readInt();
                // Read in store's order; readBytes returns null for length -1.
                profileData = readBytes(in);
                raceData = readBytes(in);
                for (int i = 0; i < bestTimes.length; i++) {
                    for (int j = 0; j < bestTimes[i].length; j++) {
                        bestTimes[i][j] = in.readInt();
                    }
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void store() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(language);
            out.writeBoolean(soundEnabled);
            out.writeInt(unlockMask);
            writeBytes(out, profileData);
            writeBytes(out, raceData);
            for (int i = 0; i < bestTimes.length; i++) {
                for (int j = 0; j < bestTimes[i].length; j++) {
                    out.writeInt(bestTimes[i][j]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            // The first save adds record 1, and later saves overwrite it.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static byte[] readBytes(DataInputStream in) throws Exception {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    private static void writeBytes(DataOutputStream out, byte[] data) throws Exception {
        out.writeInt(data == null ? -1 : data.length);
        if (data != null) {
            out.write(data);
        }
    }
}
