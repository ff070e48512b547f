package com.eltetec.lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Caches up to three MIDI players in three parallel vectors: [0] holds track ids as strings, [1]
 * the players, [2] their streams. One index is one entry, and all changes are made while holding
 * queues.
 */
public final class SoundManager extends Thread
{
    public static int[][] trackOffsets;
    public static byte[] soundData;
    public Vector[] queues;
    public static Object currentPlayer;
    public static int currentType;
    private Thread worker;
    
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
        // Only one entry is removed per call, so five cached players take two passes to reach
        // three. Played entries are moved to the end, so the first entry is the least recently
        // played.
        Player player = null;
        ByteArrayInputStream stream = null;
        synchronized (queues) {
            if (queues[0].size() > 3 && queues[1].size() > 3) {
                player = (Player)queues[1].firstElement();
                stream = (ByteArrayInputStream)queues[2].firstElement();
                queues[1].removeElementAt(0);
                queues[0].removeElementAt(0);
                queues[2].removeElementAt(0);
            }
        }
        // The player is closed outside the lock so that slow deallocation does not hold up
        // playTrack.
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
     * Callers must hold the queues lock; all three vectors are appended together to keep their
     * indices aligned.
     */
    private void enqueue(final Object o, final String s, final ByteArrayInputStream byteArrayInputStream) {
        queues[1].addElement(o);
        queues[0].addElement(s);
        queues[2].addElement(byteArrayInputStream);
    }
    
    public final void run() {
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
     * Plays track n with loop count n2 and volume n3. A volume of 0 or less plays nothing and a
     * higher one is capped at 100. A loop count outside 1..200 becomes 200.
     */
    public final void playTrack(int n, int n2, int n3) {
        if (n3 <= 0 || soundData == null) {
            return;
        }
        if (n3 > 100) {
            n3 = 100;
        }
        if (n2 <= 0 || n2 > 200) {
            n2 = 200;
        }
        try {
            stopPlayback();
            final String string = Integer.toString(n);
            Object o = null;
            Object o2 = null;
            com.eltetec.lib.SoundManager.currentType = trackOffsets[n][0];
            synchronized (queues) {
                for (int i = 0; i < queues[0].size(); ++i) {
                    final Object element = queues[0].elementAt(i);
                    if (element.equals(string)) {
                        o2 = element;
                        break;
                    }
                }
                // The lookup, the new player and the move to the end are one locked step, so the
                // worker cannot release the cached player in between.
                com.eltetec.lib.SoundManager.currentType = trackOffsets[n][0];
                ByteArrayInputStream stream = null;
                if (o2 == null) {
                    switch (com.eltetec.lib.SoundManager.currentType) {
                        case 2: {
                            final int n4 = trackOffsets[n][1];
                            // Track n runs up to the start of track n+1; trackOffsets has one extra
                            // row so the last track has an end.
                            o = Manager.createPlayer(stream = new ByteArrayInputStream(soundData, n4, trackOffsets[n + 1][1] 
                            		- n4), "audio/midi");
                            ((Player)o).realize();
                            ((Player)o).prefetch();
                            com.eltetec.lib.SoundManager.currentPlayer = o;
                            break;
                        }
                        default: {
                            throw new Exception("Unsupport Type");	
                        }
                    }
                }
                // A cached player is removed and re-added at the end, so it becomes the newest
                // entry.
                if (o2 != null) {
                    final int index = queues[0].indexOf(o2);
                    switch (com.eltetec.lib.SoundManager.currentType) {
                        case 2: {
                            com.eltetec.lib.SoundManager.currentPlayer = queues[1].elementAt(index);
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
                this.enqueue(com.eltetec.lib.SoundManager.currentPlayer, string, stream);
            }
            switch (com.eltetec.lib.SoundManager.currentType) {
                case 2: {
                    final Player player = (Player)com.eltetec.lib.SoundManager.currentPlayer;
                    try {
                        // Rewinds a cached player so it restarts from the beginning; a failed
                        // rewind is ignored.
                        player.setMediaTime(0L);
                    }
                    catch (Exception ex2) {}
                    player.setLoopCount(n2);
                    ((VolumeControl)player.getControl("VolumeControl")).setLevel(n3);
                    player.start();
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Stops the current player without closing it, so it stays cached for reuse. The current
     * player and type are cleared even if stop throws.
     */
    public static void stopPlayback() {
        try {
            switch (com.eltetec.lib.SoundManager.currentType) {
                case 2: {
                    ((Player)com.eltetec.lib.SoundManager.currentPlayer).stop();
                    com.eltetec.lib.SoundManager.currentType = -1;
                    break;
                }
            }
        }
        catch (Exception ex) {}
        com.eltetec.lib.SoundManager.currentPlayer = null;
        com.eltetec.lib.SoundManager.currentType = -1;
    }
    
    /**
     * Layout: a 3-byte track count, then per track a 3-byte type and a 3-byte length, then the
     * data. Lengths 300 and 120 give starts 0 and 300 and an end of 420.
     */
    public static void loadSoundData(final String s) {
        try {
            final InputStream resourceAsStream = new Object().getClass().getResourceAsStream(s);
            if (resourceAsStream == null) {
                // With no resource, soundData stays null and playTrack does nothing.
                return;
            }
            final int int3 = GameFonts.readInt3(resourceAsStream);
            (trackOffsets = new int[int3 + 1][2])[0][1] = 0;
            for (int i = 1; i <= int3; ++i) {
                trackOffsets[i - 1][0] = GameFonts.readInt3(resourceAsStream);
                trackOffsets[i][1] = trackOffsets[i - 1][1] + GameFonts.readInt3(resourceAsStream);
            }
            com.eltetec.lib.SoundManager.soundData = new byte[trackOffsets[int3][1]];

            int read;
            for (int offset = 0; offset != com.eltetec.lib.SoundManager.soundData.length; offset += read) {
                if ((read = resourceAsStream.read(com.eltetec.lib.SoundManager.soundData, offset, com.eltetec.lib.SoundManager.soundData.length - offset)) < 0) {
                    // A stream that ends early leaves soundData allocated but only partly filled.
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
        com.eltetec.lib.SoundManager.soundData = null;
        com.eltetec.lib.SoundManager.currentPlayer = null;
        // A type of -1 means nothing is playing.
        com.eltetec.lib.SoundManager.currentType = -1;
    }
}
