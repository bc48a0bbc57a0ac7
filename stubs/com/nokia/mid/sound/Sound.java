/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. It plays a ringing tone in the
 * Smart Messaging tone format: the notes are read from the data and played one after another with
 * MIDP 2.0's Manager.playTone, on a thread of their own. A host without a tone device stays silent.
 */
package com.nokia.mid.sound;

import java.util.Vector;

import javax.microedition.media.Manager;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private static final int[] TEMPI = {25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140,
        160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900};

    /** Pairs of (MIDI note, or -1 for a rest; duration in milliseconds). */
    private final int[] notes;
    private final int volume;
    private Thread player;

    public Sound(byte[] data, int type) {
        Vector parsed = new Vector();
        int vol = 100;
        try {
            Bits in = new Bits(data);
            int commands = in.read(8);
            for (int c = 0; c < commands; c++) {
                int command = in.read(7);
                if (command == 0x25) {          // ringing tone programming
                    in.align();
                } else if (command == 0x1d) {   // sound
                    if (in.read(3) == 1) {      // basic song: a title first
                        in.read(8 * in.read(4));
                    }
                    vol = readSong(in, parsed);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // a truncated tone plays the notes read so far
        }
        notes = new int[parsed.size()];
        for (int i = 0; i < notes.length; i++) {
            notes[i] = ((Integer) parsed.elementAt(i)).intValue();
        }
        volume = vol;
    }

    private static int readSong(Bits in, Vector out) {
        int scale = 1, bpm = 63, vol = 100;
        for (int patterns = in.read(8); patterns > 0; patterns--) {
            in.read(3 + 2 + 4);                 // pattern header id, pattern id, loop value
            for (int count = in.read(8); count > 0; count--) {
                switch (in.read(3)) {
                    case 1: {                   // note: value, duration, duration specifier
                        int value = in.read(4);
                        int ms = 4 * 60000 / bpm >> in.read(3);
                        int spec = in.read(2);
                        ms = spec == 1 ? ms * 3 / 2 : spec == 2 ? ms * 7 / 4 : spec == 3 ? ms * 2 / 3 : ms;
                        out.addElement(new Integer(value == 0 ? -1 : 60 + 12 * scale + value - 1));
                        out.addElement(new Integer(ms));
                        break;
                    }
                    case 2:
                        scale = in.read(2);
                        break;
                    case 3:
                        in.read(2);             // style
                        break;
                    case 4:
                        bpm = TEMPI[in.read(5)];
                        break;
                    case 5:
                        vol = in.read(4) * 100 / 15;
                        break;
                    default:
                        return vol;
                }
            }
        }
        return vol;
    }

    public void play(final int loops) {
        stop();
        player = new Thread() {
            public void run() {
                try {
                    for (int loop = 0; loops == 0 || loop < loops; loop++) {
                        for (int i = 0; i < notes.length; i += 2) {
                            if (player != this) {
                                return;
                            }
                            if (notes[i] >= 0) {
                                Manager.playTone(notes[i], notes[i + 1], volume);
                            }
                            Thread.sleep(notes[i + 1]);
                        }
                    }
                } catch (Exception e) {
                    // no tone device: silent
                }
            }
        };
        player.start();
    }

    public void stop() {
        player = null;
    }

    /** Reads the tone data most significant bit first. */
    private static final class Bits {
        private final byte[] data;
        private int pos;

        Bits(byte[] data) {
            this.data = data;
        }

        int read(int count) {
            int value = 0;
            for (int i = 0; i < count; i++, pos++) {
                value = value << 1 | (data[pos >> 3] >> (7 - (pos & 7)) & 1);
            }
            return value;
        }

        void align() {
            pos = (pos + 7) & ~7;
        }
    }
}
