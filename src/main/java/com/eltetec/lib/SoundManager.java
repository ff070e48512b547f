/*
 * Loads a packed block of sound tracks and plays them as MIDI players, caching recently used
 * players so that replaying a track skips creating one. The cache is three parallel vectors in
 * queues, and a worker thread started by the constructor trims it once a second while
 * GameFonts.isReleased is false. playTrack stops the current track, takes a cached player or
 * builds one from the track's slice of soundData, moves it to the end of the cache and starts it.
 * loadSoundData must run first; until it does, playTrack returns without playing. Playback state
 * is static, so only one track is current at a time.
 */
package com.eltetec.lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager extends Thread
{
    /**
     * Row i holds track i's type in [0] and its start in soundData in [1]; an extra last row holds
     * the total length, which serves as the end of the final track.
     */
    public static int[][] trackOffsets;
    public static byte[] soundData;
    /**
     * Parallel vectors: [0] holds track keys as strings, [1] their players and [2] their source
     * streams. Entries at the same position belong together, oldest first, and the three are
     * guarded by locking the array.
     */
    public Vector[] queues;
    public static Object currentPlayer;
    /**
     * -1 when nothing is playing; 2 is the only type that plays.
     */
    public static int currentType;
    private Thread worker;
    
    /**
     * The worker runs this object's run method; the SoundManager thread itself is not started
     * here.
     */
    public SoundManager()
    {
        queues = new Vector[3];
        for (int i = 0; i < queues.length; ++i) {
            queues[i] = new Vector();
        }
        (worker = new Thread(this)).start();
    }
    
    // Keeps at most three cached players; closes the oldest beyond that.
    private void releaseOldest() {
        Player player = null;
        ByteArrayInputStream stream = null;
        synchronized (queues) {
            // Only one entry leaves per call, so a larger cache shrinks by one entry per second of
            // the worker loop.
            if (queues[0].size() > 3 && queues[1].size() > 3) {
                player = (Player)queues[1].firstElement();
                stream = (ByteArrayInputStream)queues[2].firstElement();
                queues[1].removeElementAt(0);
                queues[0].removeElementAt(0);
                queues[2].removeElementAt(0);
            }
        }
        // The player is closed after the lock is released, so playTrack is not held up by
        // deallocate and close.
        if (player != null) {
            player.deallocate();
            player.close();
        }
        if (stream != null) {
            try {
                stream.close();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Called only while queues is locked, so the three vectors grow together.
     */
    private void enqueue(final Object player, final String track, final ByteArrayInputStream stream) {
        queues[1].addElement(player);
        queues[0].addElement(track);
        queues[2].addElement(stream);
    }
    
    public final void run() {
        // Each pass trims at most one cache entry and then sleeps a second; exceptions are printed
        // and the loop goes on.
        while (!GameFonts.isReleased()) {
            try {
                releaseOldest();
                Thread.sleep(1000L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Plays a track with a loop count and a volume. A volume of 0 or less plays nothing and a
     * higher one is capped at 100. A loop count outside 1..200 becomes 200.
     */
    public final void playTrack(int track, int loopCount, int volume) {
        if (volume <= 0 || soundData == null) {
            return;
        }
        if (volume > 100) {
            volume = 100;
        }
        if (loopCount <= 0 || loopCount > 200) {
            loopCount = 200;
        }
        try {
            stopPlayback();
            // Tracks are matched in the cache by their number as a string.
            final String key = Integer.toString(track);
            Object created = null;
            Object cached = null;
            currentType = trackOffsets[track][0];
            synchronized (queues) {
                for (int i = 0; i < queues[0].size(); ++i) {
                    final Object element = queues[0].elementAt(i);
                    if (element.equals(key)) {
                        cached = element;
                        break;
                    }
                }
                // The lookup, the new player and the move to the end are one locked step, so the
                // worker cannot release the cached player in between.
                currentType = trackOffsets[track][0];
                ByteArrayInputStream stream = null;
                if (cached == null) {
                    switch (currentType) {
                        case 2: {
                            final int start = trackOffsets[track][1];
                            // A track runs up to the next one's start; trackOffsets has one extra
                            // row so the last track has an end.
                            created = Manager.createPlayer(stream = new ByteArrayInputStream(soundData, start, trackOffsets[track + 1][1] 
                            		- start), "audio/midi");
                            ((Player)created).realize();
                            ((Player)created).prefetch();
                            currentPlayer = created;
                            break;
                        }
                        default: {
                            throw new Exception("Unsupport Type");	
                        }
                    }
                }
                // A cached entry is taken out here and re-added at the end by enqueue, so it
                // becomes the newest and is released last; with a cache of 1, 3, 5, playing 3
                // leaves 1, 5, 3.
                if (cached != null) {
                    final int index = queues[0].indexOf(cached);
                    switch (currentType) {
                        case 2: {
                            currentPlayer = queues[1].elementAt(index);
                            stream = (ByteArrayInputStream)queues[2].elementAt(index);
                            queues[0].removeElementAt(index);
                            queues[1].removeElementAt(index);
                            queues[2].removeElementAt(index);
                            break;
                        }
                        default: {
                            throw new Exception("Unsupport Type");
                        }
                    }
                }
                this.enqueue(currentPlayer, key, stream);
            }
            switch (currentType) {
                case 2: {
                    final Player player = (Player)currentPlayer;
                    try {
                        // Rewinds a player that may have played before; a failure here is ignored
                        // and playback still starts.
                        player.setMediaTime(0L);
                    }
                    catch (Exception ex2) {}
                    player.setLoopCount(loopCount);
                    ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
                    player.start();
                    break;
                }
            }
        }
        catch (Exception ex) {
            // An unsupported type or a media failure is printed, and nothing plays.
            ex.printStackTrace();
        }
    }
    
    /**
     * Stops the current player but does not close it, since it stays in the cache for reuse. Any
     * error is ignored, and the current state is always cleared.
     */
    public static void stopPlayback() {
        try {
            switch (currentType) {
                case 2: {
                    ((Player)currentPlayer).stop();
                    currentType = -1;
                    break;
                }
            }
        }
        catch (Exception ex) {}
        currentPlayer = null;
        currentType = -1;
    }
    
    public static void loadSoundData(final String path) {
        try {
            final InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
            // A missing resource leaves any earlier sound data in place.
            if (resourceAsStream == null) {
                return;
            }
            // The header is a 3-byte track count, then a 3-byte type and a 3-byte length for each
            // track. Start offsets accumulate, so lengths 300 and 200 give starts 0 and 300 and an
            // end of 500, and soundData is 500 bytes.
            final int count = GameFonts.readInt3(resourceAsStream);
            (trackOffsets = new int[count + 1][2])[0][1] = 0;
            for (int i = 1; i <= count; ++i) {
                trackOffsets[i - 1][0] = GameFonts.readInt3(resourceAsStream);
                trackOffsets[i][1] = trackOffsets[i - 1][1] + GameFonts.readInt3(resourceAsStream);
            }
            soundData = new byte[trackOffsets[count][1]];

            int read;
            // A stream that ends before soundData is full throws an IOException, which is caught
            // and printed below.
            for (int offset = 0; offset != soundData.length; offset += read) {
                if ((read = resourceAsStream.read(soundData, offset, soundData.length - offset)) < 0) {
                    throw new IOException();
                }
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    static 
    {
        soundData = null;
        currentPlayer = null;
        currentType = -1;
    }
}
