/*
 * Plays MIDI clips cut from one resource of packed sound data. load reads the entry table and all
 * clip bytes into static arrays; play stops whatever is playing, wraps the chosen clip's byte
 * range in a stream, prefetches a Player for it, records key, Player and stream in three parallel
 * queues, then sets looping and volume and starts it. The constructor's thread wakes once a second
 * to release the oldest Player and close its stream while more than three are held. The current
 * Player and its type are static, so stopPlayer needs no instance.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends Thread {
    /**
     * Row i holds clip i's type in column 0 and its start byte in column 1; the extra last row
     * holds the total length, so clip i spans offsets[i][1] up to offsets[i + 1][1].
     */
    private static int[][] offsets;
    private static byte[] data = null;
    private Thread thread;
    private static Object currentPlayer = null;
    /**
     * 2 while a MIDI Player is current, -1 when none is.
     */
    private static int currentType = -1;
    /**
     * Parallel Vectors: 0 holds cache keys, 1 the Players, 2 their source streams; all three grow
     * and shrink together under a lock on the array.
     */
    private Vector[] queues;

    public SoundPlayer() {
        queues = new Vector[3];
        for (int index = 0; index < queues.length; index++) {
            queues[index] = new Vector();
        }
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        while (!BaseCanvas.usesScaling()) {
            try {
                // Clean any finished/stale players, keeping a small queue
                Player stalePlayer = null;
                ByteArrayInputStream staleContent = null;
                // play appends from another thread, so removal shares its lock; deallocate and
                // close run after the lock is dropped.
                synchronized (queues) {
                    // One entry goes per second, so a burst of plays drains back down to three
                    // held entries.
                    if (queues[0].size() > 3 && queues[1].size() > 3) {
                        stalePlayer = (Player) queues[1].firstElement();
                        staleContent = (ByteArrayInputStream) queues[2].firstElement();
                        queues[1].removeElementAt(0);
                        queues[0].removeElementAt(0);
                        queues[2].removeElementAt(0);
                    }
                }
                if (stalePlayer != null) {
                    stalePlayer.deallocate();
                    stalePlayer.close();
                }
                if (staleContent != null) {
                    try {
                        staleContent.close();
                    } catch (Exception ignored) {
                        // ignore stream close errors
                    }
                }
                Thread.sleep(1000L);
            } catch (Exception loopEx) {
                loopEx.printStackTrace();
            }
        }
    }

    public final void play(int index, int repeatCount, int volume) {
        // Nothing plays for a volume of 0 or below, or before load has filled data.
        if (volume <= 0 || data == null) {
            return;
        }
        if (volume > 100) {
            volume = 100;
        }
        if (repeatCount <= 0 || repeatCount > 200) {
            repeatCount = 200;
        }
        try {
            // Stopping first means only one clip sounds at a time; the stopped Player stays queued
            // until run releases it.
            stopPlayer();
            String cacheKey = Integer.toString(index);

            ByteArrayInputStream midiStream;
            currentType = offsets[index][0];
            synchronized (queues) {
                for (int i = 0; i < queues[0].size(); i++) {
                    Object cachedKey = queues[0].elementAt(i);
                    if (cachedKey.equals(cacheKey)) {
                        // the lookup result is not used
                        break;
                    }
                }
            }

            // Only type 2 is played as MIDI; any other type, like an index out of range, ends in
            // an exception that is caught and printed below.
            switch (currentType = offsets[index][0]) {
                case 2:
                    int start = offsets[index][1];
                    int end = offsets[index + 1][1];
                    midiStream = new ByteArrayInputStream(data, start, end - start);
                    Player player = Manager.createPlayer(midiStream, "audio/midi");
                    player.realize();
                    player.prefetch();
                    currentPlayer = player;
                    synchronized (queues) {
                        queues[1].addElement(currentPlayer);
                        queues[0].addElement(cacheKey);
                        queues[2].addElement(midiStream);
                    }
                    switch (currentType) {
                        case 2:
                            Player midiPlayer = (Player) currentPlayer;
                            try {
                                midiPlayer.setMediaTime(0L);
                            } catch (Exception seekEx) {
                                // ignore seek failures
                            }
                            midiPlayer.setLoopCount(repeatCount);
                            VolumeControl vol = (VolumeControl) midiPlayer.getControl("VolumeControl");
                            vol.setLevel(volume);
                            midiPlayer.start();
                            break;
                        default:
                            break;
                    }
                    return;
                default:
                    throw new Exception("Unsupport Type");
            }
        } catch (Exception playEx) {
            playEx.printStackTrace();
        }
    }

    /**
     * Stops the current MIDI Player if there is one, ignoring any error, and always clears the
     * current Player and type.
     */
    public static void stopPlayer() {
        try {
            switch (currentType) {
                case 2:
                    ((Player) currentPlayer).stop();
                    currentType = -1;
                    break;
                default:
                    break;
            }
        } catch (Exception stopEx) {
            // ignore stop exceptions
        }
        currentPlayer = null;
        currentType = -1;
    }

    public static void load(String resourcePath) {
        try {
            InputStream resource = new Object().getClass().getResourceAsStream(resourcePath);
            if (resource == null) {
                return;
            }

            // The resource gives an entry count, then a type and a byte length per entry, then all
            // clip bytes.
            int entryCount = BaseCanvas.read24(resource);
            offsets = new int[entryCount + 1][2];
            offsets[0][1] = 0;
            for (int entry = 1; entry <= entryCount; entry++) {
                offsets[entry - 1][0] = BaseCanvas.read24(resource);
                // Starts are running sums of lengths: lengths 10 and 5 give starts 0 and 10 and a
                // total of 15.
                offsets[entry][1] = offsets[entry - 1][1] + BaseCanvas.read24(resource);
            }

            data = new byte[offsets[entryCount][1]];
            int bytesRead = 0;
            // read may return fewer bytes than asked, so it repeats until data is full; a negative
            // result means the stream ended early.
            while (bytesRead != data.length) {
                int result = resource.read(data, bytesRead, data.length - bytesRead);
                if (result < 0) {
                    throw new IOException();
                }
                bytesRead += result;
            }
            resource.close();
        } catch (Exception loadEx) {
            loadEx.printStackTrace();
        }
    }
}
