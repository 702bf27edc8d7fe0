/*
 * Robolectric tests of GIFView playback and of GIFDecoder on a GIF built byte by byte. The view
 * tests run the main looper by hand, since a worker thread queues frames on mRefreshHandler. They
 * watch the centre pixel of the shown bitmap to see frames change. The decoder test builds a 4x4
 * file with its own colour tables and 4-bit LZW data, then checks every pixel of each frame, the
 * delays and where a cut file stops.
 */
package com.talletia.UserHelp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GIFViewTest {
    /**
     * NONE is the fully transparent pixel that a cleared area gets.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF, YELLOW = 0xFFFFFF00,
            NONE = 0;

    static int centre(GIFView view) {
        Bitmap frame = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    /** Runs the main looper until the view shows another colour, for at most 5 s. */
    static int nextColour(GIFView view, int colour) throws InterruptedException {
        // 100 tries of 50 ms give the 5 s limit; each try runs the queued frame messages.
        for (int i = 0; i < 100 && centre(view) == colour; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return centre(view);
    }

    @Test
    public void aRawGifShowsFrame0PlaysItsFramesInOrderAndStopsOnBack() throws Exception {
        GIFView view = new GIFView(RuntimeEnvironment.getApplication(), R.raw.changyongshoushi1);
        int first = centre(view);
        // The first frame is shown before startGIF is called.
        assertNotEquals(WHITE, first);
        view.startGIF();
        int second = nextColour(view, first);
        assertNotEquals(first, second);
        // The next change returns to the first colour, so the centre alternates between two
        // colours.
        assertEquals(first, nextColour(view, second));

        // After back, the colour shown stays the same across a wait longer than a frame step.
        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        int shown = centre(view);
        Thread.sleep(1500); // longer than a step
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, centre(view));
    }

    /** Waits, for at most 3 s, until the worker has queued the next frame. */
    static void awaitFrame(GIFView view) throws InterruptedException {
        // 300 tries of 10 ms give the 3 s limit; message 1 is the queued frame.
        for (int i = 0; i < 300 && !view.mRefreshHandler.hasMessages(1); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void stopAndStartAgainLeavesOneWorkerAndDestroyDropsAQueuedFrame() throws Exception {
        GIFView view = new GIFView(RuntimeEnvironment.getApplication(), R.raw.changyongshoushi1);
        view.startGIF();
        // mThread is private, so reflection reads it to hold on to the first worker.
        Field thread = GIFView.class.getDeclaredField("mThread");
        thread.setAccessible(true);
        Thread first = (Thread) thread.get(view);
        awaitFrame(view);
        shadowOf(Looper.getMainLooper()).idle();
        view.stopGIF();
        view.startGIF();
        awaitFrame(view);
        shadowOf(Looper.getMainLooper()).idle();
        // After stop and a new start, the first worker must have ended.
        first.join(3000);
        assertFalse(first.isAlive());

        awaitFrame(view);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // A frame queued before destroyGifView must not be shown when the looper runs.
        view.destroyGifView();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void aRawThatIsNotAGifIsSetDirectly() {
        int png = R.drawable.dot;
        GIFView view = new GIFView(RuntimeEnvironment.getApplication(), png);
        // The drawable came straight from the resource id, not from a decoded frame.
        assertEquals(png, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so callers can pass shifted colours unmasked.
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** An 8-colour table. */
    private static void table(ByteArrayOutputStream gif, int... rgb) {
        for (int i = 0; i < 8; i++) {
            // Each colour is written as red, green, blue, and missing entries are black; RED
            // 0xFFFF0000 gives 0xFF, 0x00, 0x00.
            int c = i < rgb.length ? rgb[i] : 0;
            gif.writeBytes(bytes(c >> 16, c >> 8, c));
        }
    }

    /** LZW data of minimum code size 3, with a clear code before every six indices so codes stay 4 bits. */
    private static void pixels(ByteArrayOutputStream gif, int... indices) {
        // After a clear the decoder's next entry is 10. The first index adds no entry and each
        // later one adds one, so six indices bring next to 15, while a seventh would reach 16 and
        // widen codes to 5 bits.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int acc = 0;
        int bits = 0;
        for (int i = 0; i <= indices.length; i++) {
            // After the last index, the end code 9 is written.
            int[] codes = i == indices.length ? new int[] {9} : i % 6 == 0 ? new int[] {8, indices[i]} : new int[] {indices[i]};
            for (int code : codes) {
                // Codes go in low nibble first, the order in which the decoder takes bits.
                acc |= code << bits;
                bits += 4;
                if (bits == 8) {
                    data.write(acc);
                    acc = bits = 0;
                }
            }
        }
        if (bits > 0) {
            data.write(acc);
        }
        // Minimum code size 3, then the data as one sub-block, then the zero terminator.
        gif.writeBytes(bytes(3, data.size()));
        gif.writeBytes(data.toByteArray());
        gif.write(0);
    }

    private static int[] pixels(Bitmap frame) {
        int[] out = new int[16];
        frame.getPixels(out, 0, 4, 0, 0, 4, 4);
        return out;
    }

    @Test
    public void decoderDrawsEachFrameOverTheOneBeforeAsItsDisposalSays() throws Exception {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        gif.writeBytes("GIF89a".getBytes("US-ASCII"));
        // Width 4, height 4, flags 0xF2 for a global table of 2 << 2 = 8 entries, background 0,
        // aspect 0.
        gif.writeBytes(bytes(4, 0, 4, 0, 0xF2, 0, 0));
        table(gif, WHITE, RED, GREEN, BLUE);
        // Frame 0: all red, kept, 5 hundredths
        gif.writeBytes(bytes(0x21, 0xF9, 4, 1 << 2, 5, 0, 0, 0));
        gif.writeBytes(bytes(0x2C, 0, 0, 0, 0, 4, 0, 4, 0, 0));
        pixels(gif, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
        // Frame 1: 2x2 at (1,1) with a local table, index 0 transparent, then restored to background
        gif.writeBytes(bytes(0x21, 0xF9, 4, 2 << 2 | 1, 10, 0, 0, 0));
        // At (1,1), 2x2, flags 0x82 for a local table of 8 entries.
        gif.writeBytes(bytes(0x2C, 1, 0, 1, 0, 2, 0, 2, 0, 0x82));
        table(gif, 0, YELLOW);
        // The corners are index 0, so red shows through, and yellow lands at (2,1) and (1,2).
        pixels(gif, 0, 1, 1, 0);
        // Frame 2: an interlaced column at x 3, its rows sent as 0, 2, 1, 3
        gif.writeBytes(bytes(0x2C, 3, 0, 0, 0, 1, 0, 4, 0, 0x40));
        // Received as green, blue, white, red; interlacing puts them at rows 0, 2, 1, 3, so the
        // column reads green, white, blue, red from the top.
        pixels(gif, 2, 3, 0, 1);
        gif.write(0x3B);
        byte[] file = gif.toByteArray();

        GIFDecoder decoder = new GIFDecoder();
        decoder.read(new ByteArrayInputStream(file));
        assertEquals(3, decoder.getFrameCount());
        int[] red = new int[16];
        Arrays.fill(red, RED);
        assertArrayEquals(red, pixels(decoder.getFrame(0)));
        assertArrayEquals(new int[] {
            RED, RED, RED, RED,
            RED, RED, YELLOW, RED,
            RED, YELLOW, RED, RED,
            RED, RED, RED, RED}, pixels(decoder.getFrame(1)));
        // Frame 1's rectangle is 0, not the background, because frame 1 had a transparent index.
        assertArrayEquals(new int[] {
            RED, RED, RED, GREEN,
            RED, NONE, NONE, WHITE,
            RED, NONE, NONE, BLUE,
            RED, RED, RED, RED}, pixels(decoder.getFrame(2)));
        assertEquals(50, decoder.getDelay(0));
        assertEquals(100, decoder.getDelay(1));
        // Frame 2 had no graphic control extension, so its delay is the reset 0.
        assertEquals(0, decoder.getDelay(2));

        GIFDecoder cut = new GIFDecoder();
        // Dropping four bytes removes the trailer, the terminator and two of frame 2's three data
        // bytes, so EOF hits inside frame 2 and the two earlier frames remain.
        cut.read(new ByteArrayInputStream(Arrays.copyOf(file, file.length - 4)));
        assertEquals(2, cut.getFrameCount());
    }

    @Test
    public void aStreamThatIsNotAGifGivesNoFrames() throws Exception {
        // isGIF reads the first six of these eight PNG signature bytes, and they match no GIF
        // signature.
        byte[] png = bytes(0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n');
        assertFalse(GIFDecoder.isGIF(new ByteArrayInputStream(png)));
        GIFDecoder decoder = new GIFDecoder();
        decoder.read(new ByteArrayInputStream(png));
        assertEquals(0, decoder.getFrameCount());
        assertNull(decoder.getFrame(0));
    }
}
