package com.eltetec.tools;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Text helpers, and record stores that hold one text record per id (UTF-8).
 */
public final class RecordStore2
{
    /** Splits at every separator; a trailing separator leaves an empty last piece. */
    public static String[] split(String s, String sep)
    {
        Vector parts = new Vector();
        int start = 0;
        int found;
        // sep must not be empty, or start never moves on. Example: split("a,,b,", ",") gives "a",
        // "", "b", "".
        while ((found = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, found));
            start = found + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String bytesToString(byte[] data)
    {
        // If UTF-8 is refused, the platform's default encoding is used instead.
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return new String(data);
        }
    }

    public static boolean exists(String rs)
    {
        try {
            // Opening without create throws for a missing store, and that gives false; any other
            // failure gives false too.
            RecordStore.openRecordStore(rs, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void delete(String rs)
    {
        // Deleting a missing or still open store throws; that is swallowed, so callers cannot tell
        // it failed.
        try {
            RecordStore.deleteRecordStore(rs);
        } catch (Exception e) {
        }
    }

    public static void create(String rs)
    {
        try {
            RecordStore.openRecordStore(rs, true).closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Reads the given record ids; a record that holds no data reads as null. */
    public static String[] readRecords(String rs, int[] recordIds) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(rs, false);
        try {
            String[] result = new String[recordIds.length];
            for (int i = 0; i < recordIds.length; i++) {
                // getRecord gives null for a record with no data; an unknown id throws out of the
                // method, after finally closes the store.
                byte[] data = store.getRecord(recordIds[i]);
                result[i] = data == null ? null : bytesToString(data);
            }
            return result;
        } finally {
            store.closeRecordStore();
        }
    }

    /** Appends the records in order, so an empty store gets ids 1, 2, 3... */
    public static void addRecords(String rs, String[] records)
    {
        try {
            // Creates the store when missing. A failure part-way keeps the records already added
            // and is only printed, never thrown.
            RecordStore store = RecordStore.openRecordStore(rs, true);
            for (int i = 0; i < records.length; i++) {
                byte[] data = records[i].getBytes("UTF-8");
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setRecords(String rs, String[] values, int[] recordIds) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(rs, false);
        try {
            // values and recordIds pair by index: recordIds needs at least values.length entries,
            // and each id must already exist.
            for (int i = 0; i < values.length; i++) {
                byte[] data = values[i].getBytes("UTF-8");
                store.setRecord(recordIds[i], data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Breaks text into lines no wider than width pixels, at spaces where it can and inside a
     * word where it must; a literal "\n" (backslash, n) or a line break starts a new line.
     */
    public static String[] wrapText(Font font, String text, int width)
    {
        Vector lines = new Vector();
        // The two-character "\n" is split first, then real line breaks, so either one starts a new
        // line.
        String[] paragraphs = split(text, "\\n");
        for (int p = 0; p < paragraphs.length; p++) {
            String[] parts = split(paragraphs[p], "\n");
            for (int q = 0; q < parts.length; q++) {
                String rest = parts[q];
                while (font.stringWidth(rest) > width) {
                    // end becomes the longest prefix that fits, but never less than 1, so a single
                    // char wider than width is still taken and rest always shrinks.
                    int end = 1;
                    while (end < rest.length() && font.substringWidth(rest, 0, end + 1) <= width) {
                        end++;
                    }
                    // Searching back from end also finds a space just after the fitting prefix.
                    // Example: with room for five chars, "ab cd ef" gives "ab cd", then "ef". The
                    // space at the cut is dropped; one at index 0 is not used, as it would leave
                    // an empty line.
                    int space = rest.lastIndexOf(' ', end);
                    int cut = space > 0 ? space : end;
                    lines.addElement(rest.substring(0, cut));
                    rest = rest.substring(space > 0 ? cut + 1 : cut);
                }
                lines.addElement(rest);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
