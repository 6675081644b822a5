/*
 * Starts each of the 4 levels in each of 3 variants straight through startRace, variant 2 as a
 * drag race, and checks the track loaded to 100, the player's y is more than 48 past startY, and
 * outside drag races the minimap width equals the surface map's second-to-last entry with a height
 * of 26. It then holds LEFT until the race leaves states 1 and 2, expecting state 3 with 2 laps
 * done, or 0 in a drag race, and ends the race before the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** tracks.dat, checkpoints.dat, maps.dat and the minimaps, loaded by RaceView.loadRace. */
public class TrackTest extends GameTestBase {

    @Test
    public void everyTrackLoadsAndACarFollowingItsCheckpointsFinishes() throws Exception {
        ready();
        for (int level = 0; level < 4; level++) {
            for (int variant = 0; variant < 3; variant++) {
                boolean drag = variant == 2;
                String track = "track " + level + "_" + variant;
                call(midlet, "startRace", (byte) level, (byte) variant, (byte) 0, 0, (byte) 4, (byte) 0, false, true, drag, (byte) 0);
                Object race = loaded(race());
                assertEquals(track, (byte) 100, get(race, "loadProgress"));
                Object player = get(race, "player");
                int startY = (Integer) get(race, "startY");
                assertTrue(track, (Integer) call(player, "getY") > startY + 48);
                if (!drag) {
                    short[] surface = (short[]) get(race, "surfaceMap");
                    Image minimap = (Image) get(race, "mapImage");
                    assertEquals(track, minimap.getWidth(), surface[surface.length - 2]);
                    assertEquals(track, 26, minimap.getHeight());
                }
                drive(race, Canvas.LEFT, 1500, 1, 2);
                assertEquals(track, 3, state(race));
                assertEquals(track, (byte) (drag ? 0 : 2), call(player, "getLapsDone"));
                call(midlet, "endRace", (byte) 0, (byte) 0, true, false, (byte) 0, false, 0);
            }
        }
    }
}
