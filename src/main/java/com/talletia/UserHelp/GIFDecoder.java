/*
 * Decodes a GIF stream into full-size bitmaps, one per image block, and records each frame's delay
 * in milliseconds. read checks the signature, reads the screen size and global colour table, then
 * walks the blocks. A graphic control extension sets delay, transparency and disposal for the next
 * frame only. Each image descriptor goes to readFrame, which decodes the indices with
 * readImageData, paints them onto the shared canvas mImage, stores a Bitmap of it and then applies
 * the disposal. All input goes through readByte, which turns end of stream into EOFException, so a
 * cut file stops read with the frames already added.
 */
package com.talletia.UserHelp;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF into one full-size ARGB_8888 Bitmap per frame, each showing the picture as it
 * looks at that frame, drawn over the one before as the frame's disposal says.
 */
public class GIFDecoder {

    private static final String TAG = "GIFDecoder";
    /**
     * GIF LZW codes are at most 12 bits wide, so the dictionary holds 4096 entries.
     */
    private static final int MAX_CODES = 4096;
    /**
     * Start row and row step of each of the four interlace passes, indexed by pass number.
     */
    private static final int[] PASS_START = {0, 4, 2, 1};
    private static final int[] PASS_STEP = {8, 8, 4, 2};

    private InputStream mIn;
    private int mWidth;
    private int mHeight;
    /**
     * Stays all zeros, which is transparent black, when the file has no global table; frames
     * without a local table index it.
     */
    private int[] mGlobalTable = new int[256];
    private int mBgIndex;
    /**
     * Row-major canvas of mWidth*mHeight ARGB pixels that each frame draws over; its state after
     * disposal is the base for the next frame.
     */
    private int[] mImage;
    private ArrayList<Bitmap> mFrames = new ArrayList<Bitmap>();
    private ArrayList<Integer> mDelays = new ArrayList<Integer>();
    private int mFrameIndex = 0;

    // From the graphic control extension, for the frame that follows it
    private int mDelay = 0;
    /**
     * -1 means no transparent index; otherwise pixels with this index leave the canvas unchanged.
     */
    private int mTransIndex = -1;
    private int mDispose = 0;

    /**
     * Reads the first six bytes; the caller rewinds the stream.
     */
    public static boolean isGIF(InputStream is) throws IOException {
        byte[] sig = new byte[6];
        int n = 0;
        int r;
        // Loops because read may return fewer bytes than asked; a stream under six bytes gives a
        // shorter string that matches neither signature.
        while (n < 6 && (r = is.read(sig, n, 6 - n)) > 0) {
            n += r;
        }
        String s = new String(sig, 0, n, "US-ASCII");
        return s.equals("GIF87a") || s.equals("GIF89a");
    }

    /**
     * A stream cut short keeps the frames read so far.
     */
    public void read(InputStream is) {
        mIn = new BufferedInputStream(is);
        try {
            if (!isGIF(mIn)) {
                return;
            }
            // Logical screen descriptor: little-endian width and height, packed flags, background
            // index, aspect ratio.
            mWidth = readShort();
            mHeight = readShort();
            int packed = readByte();
            mBgIndex = readByte();
            readByte(); // pixel aspect ratio
            if ((packed & 0x80) != 0) {
                // The low 3 bits give the table size as 2 << n entries, so 2 gives 8 and 7 gives
                // 256.
                mGlobalTable = readTable(2 << (packed & 7));
            }
            mImage = new int[mWidth * mHeight];
            int code;
            // 0x3B is the trailer, 0x2C an image descriptor and 0x21 an extension whose label byte
            // follows.
            while ((code = readByte()) != 0x3B) {
                if (code == 0x2C) {
                    readFrame();
                } else if (code == 0x21 && readByte() == 0xF9) {
                    readByte(); // block size
                    packed = readByte();
                    mDispose = (packed >> 2) & 7;
                    // The file gives hundredths of a second, so 5 becomes 50 ms.
                    mDelay = readShort() * 10;
                    mTransIndex = readByte();
                    if ((packed & 1) == 0) {
                        mTransIndex = -1;
                    }
                    // Consumes the block terminator after the four fixed bytes.
                    skipBlocks();
                } else if (code == 0x21) {
                    skipBlocks();
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "GIF ends after " + mFrames.size() + " frames", e);
        }
    }

    private void readFrame() throws IOException {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = readByte();
        // A local table replaces the global one for this frame only.
        int[] table = (packed & 0x80) != 0 ? readTable(2 << (packed & 7)) : mGlobalTable;
        boolean interlace = (packed & 0x40) != 0;
        byte[] pixels = readImageData(iw * ih);
        // Disposal 3 needs the canvas as it was before this frame, so it is copied before drawing.
        int[] before = mDispose == 3 ? mImage.clone() : null;

        // Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th
        // from 2, then every 2nd from 1.
        int pass = 0;
        int line = 0;
        for (int i = 0; i < ih; i++) {
            int y = i;
            if (interlace) {
                // When a pass runs off the bottom, the next pass starts. With ih 4, pass 1 starts
                // at 4, which is already past, so the rows come out 0, 2, 1, 3.
                while (line >= ih) {
                    line = PASS_START[++pass];
                }
                y = line;
                line += PASS_STEP[pass];
            }
            y += iy;
            for (int x = 0; x < iw && y < mHeight; x++) {
                int index = pixels[i * iw + x] & 0xff;
                if (index != mTransIndex && ix + x < mWidth) {
                    mImage[y * mWidth + ix + x] = table[index];
                }
            }
        }
        // createBitmap copies the colours, so later drawing on mImage leaves this frame as it is.
        mFrames.add(Bitmap.createBitmap(mImage, mWidth, mHeight, Bitmap.Config.ARGB_8888));
        mDelays.add(mDelay);

        if (mDispose == 2) {
            // Back to the background colour, or to transparent where the frame had a transparent index
            int bg = mTransIndex >= 0 ? 0 : mGlobalTable[mBgIndex];
            // The cleared area is the frame's rectangle, clipped to the screen.
            for (int y = iy; y < iy + ih && y < mHeight; y++) {
                for (int x = ix; x < ix + iw && x < mWidth; x++) {
                    mImage[y * mWidth + x] = bg;
                }
            }
        } else if (before != null) {
            mImage = before;
        }
        // The reset means a frame without its own graphic control extension gets delay 0, no
        // transparency and no disposal.
        mDelay = 0;
        mTransIndex = -1;
        mDispose = 0;
    }

    /**
     * LZW decoding of one frame's sub-blocks. Missing pixels stay index 0.
     */
    private byte[] readImageData(int count) throws IOException {
        int minSize = readByte();
        // Codes below clear are literal indices, clear resets the dictionary, clear+1 ends the
        // data, and new entries start at clear+2. With minSize 3 these are 8, 9 and 10, with 4-bit
        // codes.
        int clear = 1 << minSize;
        int size = minSize + 1;
        int mask = (1 << size) - 1;
        int next = clear + 2;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        byte[] pixels = new byte[count];
        for (int c = 0; c < clear && c < MAX_CODES; c++) {
            suffix[c] = (byte) c;
        }
        int old = -1;
        int first = 0;
        // datum holds unread bits low bit first, bits counts them, and block counts the bytes left
        // in the current sub-block.
        int datum = 0;
        int bits = 0;
        int block = 0;
        int n = 0;
        while (n < count) {
            while (bits < size) {
                // Each sub-block starts with its length; a zero length is the terminator.
                if (block == 0 && (block = readByte()) == 0) {
                    return pixels; // the terminator came early
                }
                // Codes are packed from the low bit up, so each new byte goes above the bits
                // already held.
                datum |= readByte() << bits;
                bits += 8;
                block--;
            }
            int code = datum & mask;
            datum >>= size;
            bits -= size;
            if (code == clear) {
                size = minSize + 1;
                mask = (1 << size) - 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1) {
                break;
            }
            // The first code after a clear is a literal and adds no entry.
            if (old == -1) {
                pixels[n++] = suffix[code];
                old = first = code;
                continue;
            }
            int in = code;
            int top = 0;
            // A code not yet defined stands for the previous string plus that string's first
            // index, so that index is pushed and old is decoded instead.
            if (code >= next) {
                stack[top++] = (byte) first;
                code = old;
            }
            // Follows the prefix chain back to a literal, pushing suffixes, so the stack holds the
            // string in reverse.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            if (next < MAX_CODES) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                // Codes widen when next reaches a power of two: at size 4, mask 15, next 16 gives
                // 16 & 15 == 0, so size becomes 5 and mask 31. Codes stay at 12 bits once 4096
                // entries exist.
                if ((next & mask) == 0 && next < MAX_CODES) {
                    size++;
                    mask += next;
                }
            }
            old = in;
            // Decoded pixels beyond count are dropped.
            while (top > 0 && n < count) {
                pixels[n++] = stack[--top];
            }
        }
        // After the end code, the rest of the current sub-block is drained and the remaining
        // sub-blocks are skipped, leaving the stream at the next block.
        while (block-- > 0) {
            readByte();
        }
        skipBlocks();
        return pixels;
    }

    private int[] readTable(int size) throws IOException {
        // Always 256 entries, so any byte index falls inside the array even when the file's table
        // is smaller.
        int[] table = new int[256];
        for (int i = 0; i < size; i++) {
            // Alpha is forced opaque, and the three bytes are read as red, green, blue from left
            // to right.
            table[i] = 0xff000000 | readByte() << 16 | readByte() << 8 | readByte();
        }
        return table;
    }

    private void skipBlocks() throws IOException {
        int size;
        while ((size = readByte()) > 0) {
            for (int i = 0; i < size; i++) {
                readByte();
            }
        }
    }

    private int readShort() throws IOException {
        // Little-endian: bytes 4, 0 give 4.
        return readByte() | readByte() << 8;
    }

    private int readByte() throws IOException {
        int b = mIn.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public int getFrameCount() {
        return mFrames.size();
    }

    /**
     * Null when n is out of range.
     */
    public Bitmap getFrame(int n) {
        return n >= 0 && n < mFrames.size() ? mFrames.get(n) : null;
    }

    /**
     * Moves to the next frame, back to 0 after the last, and returns it.
     */
    public Bitmap next() {
        if (mFrames.size() > 0) {
            // Wraps around: with 3 frames the calls return 1, 2, 0. The first call returns frame
            // 1, not frame 0. With no frames the index stays 0 and getFrame gives null.
            mFrameIndex = (mFrameIndex + 1) % mFrames.size();
        }
        return getFrame(mFrameIndex);
    }

    public int getFrameIndex() {
        return mFrameIndex;
    }

    /**
     * Frame n's delay in milliseconds, or -1 when n is out of range.
     */
    public int getDelay(int n) {
        return n >= 0 && n < mDelays.size() ? mDelays.get(n) : -1;
    }

    /**
     * Recycles every bitmap but leaves them in the list.
     */
    public void recycleFrame() {
        for (Bitmap frame : mFrames) {
            frame.recycle();
        }
    }
}
