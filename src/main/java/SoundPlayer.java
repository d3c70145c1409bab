/*
 * Keeps up to playerCount MIDI players in static slots indexed by track number. loadSounds fills a
 * range of slots from resource entries, and playMidi creates a missing slot from a bundled .mid
 * resource on first use; both realize and prefetch a player before it is started. playMidi starts
 * a track only when the game screen is ready, not paused and no slot is already playing. stopAll
 * stops playing slots and closePlayer frees them.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer {
    public static byte playerCount = 3;
    private static byte[][] midiData;
    private static byte currentTrack = -1;
    protected static Player[] players = new Player[playerCount];

    public static void playMidi(int track, int loopCount) {
        if (GameScreen.ready && !GameScreen.paused && track >= 0 && track < players.length) {
            int index = playerCount;

            // nothing new starts while a tune is playing
            while (--index >= 0) {
                if (players[index] != null && players[index].getState() == Player.STARTED) {
                    return;
                }
            }

            try {
                if (players[track] == null) {
                    // Resource names follow the track number, so track 2 loads /b2.mid.
                    players[track] = Manager.createPlayer(TMIDlet.instance.getClass().getResourceAsStream("/b" + track + ".mid"), "audio/midi");
                    players[track].realize();
                    players[track].prefetch();
                }

                players[track].setLoopCount(loopCount);
                // Without this rewind, a player stopped earlier resumes from where it stopped
                // instead of from the start.
                if (GameScreen.useDirectDraw) {
                    players[track].setMediaTime(0L);
                }

                players[track].start();
            } catch (Exception e) {
            }

        }
    }

    public static void stopAll() {
        try {
            int index = playerCount;

            while (--index >= 0) {
                if (players[index] != null && players[index].getState() == Player.STARTED) {
                    players[index].stop();
                }
            }
        } catch (Exception e) {
        }

    }

    protected static void closePlayer(int track) {
        // A negative track closes every slot; otherwise the range covers only that one slot.
        int end = track < 0 ? playerCount : 1 + track;
        if (track < 0) {
            track = 0;
        }

        for (; track < end; track++) {
            if (players[track] != null) {
                players[track].close();
                players[track] = null;
            }
        }

    }

    protected static void loadSounds(ResourceReader reader, int entry, int from, int to, String contentType) {
        try {
            if (players == null) {
                players = new Player[playerCount];
            }

            if (midiData == null) {
                midiData = new byte[playerCount][];
            }

            // Both ends are included and entries are read in sequence: from 0 to 2 starting at
            // entry 5 reads entries 5, 6 and 7. A null entry leaves its slot empty.
            for (int track = from; track <= to; track++) {
                if (players[track] != null) {
                    closePlayer(track);
                }

                midiData[track] = reader.readEntry(entry++);
                if (midiData[track] != null) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(midiData[track]);
                    players[track] = Manager.createPlayer(stream, contentType);
                    stream.close();
                    players[track].realize();
                    players[track].prefetch();
                }
            }
        } catch (IOException e) {
        } catch (MediaException e) {
        }

    }
}
