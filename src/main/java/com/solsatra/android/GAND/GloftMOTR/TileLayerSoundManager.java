package com.solsatra.android.GAND.GloftMOTR;

import java.io.ByteArrayInputStream;

final class TileLayerSoundManager implements Runnable
{
    private static int[] playingId;
    private static int[] playPriority;
    private static int[] playerState;
    private static int[] playArg;
    private static int[] loopCount;
    private static final int channelCount = 2;
    private static javax.microedition.media.Player[] players;
    private static byte[][] soundData;
    private static int[] soundFormat;
    private static int soundSlots;
    private static boolean initialized;
    private static int[] cmdQueue;
    private static int[] queueHead;
    private static int[] queueCount;
    private static int[] pendingCmd;
    private static TileLayerSoundManager instance;
    private static Thread worker;
    private static volatile boolean busy;
    private static int[] layerMetrics;
    private static byte[][][] layerTiles;
    private static int[][] layerState;
    static javax.microedition.lcdui.BitmapImage[][] layerImages;
    static javax.microedition.lcdui.CanvasGraphics[][] layerCanvases;
    private static SpriteFont[] layerDrawers;
    private static int[][][] dirtyRects;
    private static int dirtyCount;
    private static boolean ready;
    private static int maxLayers;
    private static final int dirtyRectsPerLayer;

    static
    {
        short[] indexSteps = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        short[] stepSizes = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
                80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
                598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
                3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
                15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        ready = false;
        maxLayers = 32;
        dirtyRectsPerLayer = 6;
    }

    /**
     * Maps any index into 0..6, the ring size of each channel's command queue.
     */
    private static final int wrapIndex(int n) {
        while (n >= 7) n -= 7;
        while (n < 0) n += 7;
        return n;
    }

    static boolean hasSound(int n) {
        return soundData != null && n < soundData.length && soundData[n] != null;
    }

    static void clearSound(int n) {
        if (!TileLayerSoundManager.initialized || n < 0) return;
        TileLayerSoundManager.soundData[n] = null;
    }

    static final void stopChannel(int n) {
        TileLayerSoundManager.enqueueCommand(n, 4, -1, -1, -1, -1);
    }

    protected static boolean isPlaying(int n) {
        // 400 is the Player STARTED state.
        return TileLayerSoundManager.initialized && n < 2 && TileLayerSoundManager.players[n] != null && TileLayerSoundManager.players[n].getState() == 400;
    }

    private static void releasePlayer(int n) {
        if (!TileLayerSoundManager.initialized) return;
        if (TileLayerSoundManager.players[n] != null) {
            TileLayerSoundManager.players[n].stop();
            TileLayerSoundManager.players[n].deallocate();
            TileLayerSoundManager.players[n].close();
            TileLayerSoundManager.players[n] = null;
        }
        TileLayerSoundManager.playerState[n] = 0;
        TileLayerSoundManager.playingId[n] = -1;
    }

    static int getPlayingId(int n) {
        // Returns -1 before init, otherwise the id last started or loaded on the channel.
        return (!TileLayerSoundManager.initialized || TileLayerSoundManager.playingId == null) ? -1 : TileLayerSoundManager.playingId[n];
    }

    static void resetLayer(int n) {
        if (!TileLayerSoundManager.ready) return;
        // A layer's state has 18 ints: 0 and 1 enable drawing, 2 and 3 map size in tiles, 5 and 6
        // pixel size, 7 and 8 cache size, 9 to 12 cached tile range, 13 and 14 scroll, 15 flags,
        // 16 and 17 extra offset.
        TileLayerSoundManager.layerState[n] = new int[18];
        if (TileLayerSoundManager.layerTiles != null) {
            TileLayerSoundManager.layerTiles[n] = new byte[2][];
            TileLayerSoundManager.layerDrawers[n] = null;
        }
    }

    static void stopPlayerLayer(int n) {
        if (!TileLayerSoundManager.ready) return;
        // Flag 256 marks a layer drawn through fillTiles; for it state[9] = 1 forces a full
        // redraw, while other layers forget their cached column and row range so every tile is
        // painted again.
        boolean b = (TileLayerSoundManager.layerState[n][15] & 256) != 0x0;
        if (b) {
            TileLayerSoundManager.layerState[n][9] = 1;
        } else {
            TileLayerSoundManager.layerState[n][9] = -1;
            TileLayerSoundManager.layerState[n][10] = -1;
            TileLayerSoundManager.layerState[n][11] = -1;
            TileLayerSoundManager.layerState[n][12] = -1;
        }
    }

    private static int getTile(int n, int n2, int n3, boolean b) {
        return TileLayerSoundManager.layerTiles[n][n2][n3] & 0xFF;
    }

    private static synchronized void enqueueCommand(int n, int n2, int n3, int n4, int n5, int n6) {
        if (!TileLayerSoundManager.initialized) return;
        // The new command goes into the slot just past the last queued one, wrapped into 0..6.
        int wrapIndex = wrapIndex(TileLayerSoundManager.queueHead[n] + TileLayerSoundManager.queueCount[n]);
        int n7 = TileLayerSoundManager.queueCount[n];
        // drop pending commands of the same kind; play commands only when not outranked by the new one
        for (int i = 0; i < n7; ++i) {
            // Each channel owns 7 command slots of 5 ints each (kind, id, priority, third, fourth
            // arg), so channel 1 starts at offset 35 and the whole queue needs 2*7*5 = 70 ints.
            final int n8 = n * 7 * 5 + wrapIndex(wrapIndex - i - 1) * 5;
            // A pending command of the same kind is blanked to kind 0, which the worker's switch
            // ignores; for kinds 1 and 3 only when its priority value is at least the new one, so
            // a lower-valued pending play survives.
            if (TileLayerSoundManager.cmdQueue[n8] == n2 && ((n2 != 3 && n2 != 1) || TileLayerSoundManager.cmdQueue[n8 + 2] >= n4)) {
                TileLayerSoundManager.cmdQueue[n8] = 0;
            }
        }
        // There is no check against a full queue: an eighth command lands on the head slot and
        // queueCount passes 7.
        final int n9 = n * 7 * 5 + wrapIndex * 5;
        TileLayerSoundManager.cmdQueue[n9] = n2;
        TileLayerSoundManager.cmdQueue[n9 + 1] = n3;
        TileLayerSoundManager.cmdQueue[n9 + 2] = n4;
        TileLayerSoundManager.cmdQueue[n9 + 3] = n5;
        TileLayerSoundManager.cmdQueue[n9 + 4] = n6;
        final int[] queueCount = TileLayerSoundManager.queueCount;
        ++queueCount[n];
    }

    private static final void setLayerFlag(int n, int n2, boolean b) {
        if (b) {
            TileLayerSoundManager.layerState[n][15] |= n2;
        } else {
            TileLayerSoundManager.layerState[n][15] &= ~n2;
        }
    }

    static void initLayer(int n, byte[] array, byte[] array2, byte[] array3, SpriteFont spriteFont, int n2, int n3) {
        if (!TileLayerSoundManager.ready) return;
        resetLayer(n);
        TileLayerSoundManager.layerTiles[n][0] = array2;
        TileLayerSoundManager.layerTiles[n][1] = array3;
        TileLayerSoundManager.layerState[n][2] = GameController.readShort(array, 0);
        TileLayerSoundManager.layerState[n][3] = GameController.readShort(array, 2);
        TileLayerSoundManager.layerState[n][5] = TileLayerSoundManager.layerState[n][2] * TileLayerSoundManager.layerMetrics[2];
        TileLayerSoundManager.layerState[n][6] = TileLayerSoundManager.layerState[n][3] * TileLayerSoundManager.layerMetrics[5];
        TileLayerSoundManager.layerDrawers[n] = spriteFont;
        // The cache is the screen size rounded up to whole tiles plus one tile, so a view scrolled
        // part of a tile is still covered; with 800 and 40 tiles the width is 840.
        final int n4 = TileLayerSoundManager.layerMetrics[0] % TileLayerSoundManager.layerMetrics[2];
        TileLayerSoundManager.layerState[n][7] = (n4 != 0) ? (TileLayerSoundManager.layerMetrics[0] - n4 + TileLayerSoundManager.layerMetrics[2] * ((n4 != 0) ? 1 : 0) + TileLayerSoundManager.layerMetrics[2]) : (TileLayerSoundManager.layerMetrics[0] + TileLayerSoundManager.layerMetrics[2]);
        final int n5 = TileLayerSoundManager.layerMetrics[1] % TileLayerSoundManager.layerMetrics[5];
        TileLayerSoundManager.layerState[n][8] = ((n5 != 0) ? (TileLayerSoundManager.layerMetrics[1] - n5 + TileLayerSoundManager.layerMetrics[5] * ((n5 != 0) ? 1 : 0) + TileLayerSoundManager.layerMetrics[5]) : (TileLayerSoundManager.layerMetrics[1] + TileLayerSoundManager.layerMetrics[5]));
        // Only layer 0 owns a cache image; every other layer shares its image and CanvasGraphics.
        if (n == 0) {
            // The image is rebuilt only when missing or of the wrong size; a failed createImage
            // leaves the old image in place.
            if (TileLayerSoundManager.layerImages[n][0] == null || TileLayerSoundManager.layerImages[n][0].getWidth() != TileLayerSoundManager.layerState[n][7] || TileLayerSoundManager.layerImages[n][0].getHeight() != TileLayerSoundManager.layerState[n][8]) {
                try {
                    TileLayerSoundManager.layerImages[n][0] = javax.microedition.lcdui.BitmapImage.createBlank(TileLayerSoundManager.layerState[n][7], TileLayerSoundManager.layerState[n][8]);
                    TileLayerSoundManager.layerCanvases[n][0] = TileLayerSoundManager.layerImages[n][0].getGraphics();
                }
                catch (Exception ex) {}
            }
            setLayerFlag(n, 64, true);
        } else {
            TileLayerSoundManager.layerImages[n][0] = TileLayerSoundManager.layerImages[0][0];
            TileLayerSoundManager.layerCanvases[n][0] = TileLayerSoundManager.layerCanvases[0][0];
        }
        // Flag 4 draws through the cache image, 128 records dirty rects, 1 and 2 wrap horizontally
        // and vertically, 16 and 32 clamp the scroll, and 8 flips the vertical offset.
        setLayerFlag(n, 4, true);
        setLayerFlag(n, 128, true);
        // Setting the cached range to -1 makes the next drawLayer treat every row and column as
        // missing.
        TileLayerSoundManager.layerState[n][9] = -1;
        TileLayerSoundManager.layerState[n][10] = -1;
        TileLayerSoundManager.layerState[n][11] = -1;
        TileLayerSoundManager.layerState[n][12] = -1;
        TileLayerSoundManager.layerState[n][0] = 1;
        TileLayerSoundManager.layerState[n][1] = 1;
        final int[] array4 = TileLayerSoundManager.layerState[n];
        final int n6 = 13;
        final int[] array5 = TileLayerSoundManager.layerState[n];
        final int n7 = 14;
        final int n8 = 0;
        array5[n7] = n8;
        array4[n6] = n8;
        TileLayerSoundManager.layerState[n][16] = 0;
        TileLayerSoundManager.layerState[n][17] = 0;
        setLayerFlag(n, 1, n2 == 1);
        setLayerFlag(n, 16, n2 == 0);
        setLayerFlag(n, 2, n3 == 1);
        setLayerFlag(n, 32, n3 == 0);
        setLayerFlag(n, 8, false);
    }

    private static synchronized void dequeueCommand(int n, int[] array) {
        array[5] = TileLayerSoundManager.queueCount[n];
        if (TileLayerSoundManager.queueCount[n] > 0) {
            final int n2 = n * 7 * 5 + TileLayerSoundManager.queueHead[n] * 5;
            System.arraycopy(TileLayerSoundManager.cmdQueue, n2, array, 0, 5);
            TileLayerSoundManager.queueHead[n] = wrapIndex(TileLayerSoundManager.queueHead[n] + 1);
            final int[] queueCount = TileLayerSoundManager.queueCount;
            --queueCount[n];
        }
    }

    static final void drawTransformed(final SpriteFont spriteFont, final int n, final int n2, final int n3, final int n4) {
        if (TileLayerSoundManager.dirtyCount == 0) {
            return;
        }
        final int[] array = TileLayerSoundManager.layerState[0];
        // The frame's box is mirrored by flags 1 and 2 and turned by flag 4, so the overlap test
        // below uses its real extents.
        int n5 = spriteFont.partLeft(n);
        int n6 = spriteFont.partTop(n);
        final int n7 = spriteFont.partWidth(n);
        final int n8 = spriteFont.partHeight(n);
        if ((n4 & 0x1) != 0x0) {
            n5 = -n5 - n7;
        }
        if ((n4 & 0x2) != 0x0) {
            n6 = -n6 - n8;
        }
        // rotated frames swap their extents
        int n9;
        int n10;
        if ((n4 & 0x4) != 0x0) {
            final int n11 = n5;
            n5 = -n6 - n8;
            n6 = n11;
            n9 = n8;
            n10 = n7;
        }
        else {
            n9 = n7;
            n10 = n8;
        }
        final int adjustOffset = adjustOffset(0, n3);
        final int n12 = array[13];
        final int n13 = array[14];
        final boolean b = (TileLayerSoundManager.layerState[0][15] & 0x100) != 0x0;
        int n14;
        int n15;
        if (b) {
            n14 = array[2];
            n15 = array[3];
        }
        else {
            n14 = TileLayerSoundManager.layerMetrics[2];
            n15 = TileLayerSoundManager.layerMetrics[5];
        }
        // The scroll is floored to whole tiles with a non-negative remainder; with tile 40 and
        // scroll -10 the base is -40, not 0.
        final int n16 = n12 % n14;
        final int n17 = n13 % n15;
        final int n18 = n12 - ((n16 < 0) ? (n14 + n16) : n16);
        final int n19 = n13 - ((n17 < 0) ? (n15 + n17) : n17);
        final int n20 = n2 - n18;
        final int n21 = adjustOffset - n19;
        final int n22 = ((TileLayerSoundManager.layerState[0][15] & 0x111) != 0x0 && n18 < 0) ? (array[7] + n18 % array[7]) : n18;
        final int n23 = ((TileLayerSoundManager.layerState[0][15] & 0x122) != 0x0 && n19 < 0) ? (array[8] + n19 % array[8]) : n19;
        // The cache image wraps, so the view's top-left maps to this position inside it, and the
        // pieces to the right and below are wrapped ones.
        final int n24 = n22 % array[7];
        final int n25 = n23 % array[8];
        final int n26 = array[7] - n24;
        final int n27 = array[8] - n25;
        final javax.microedition.lcdui.CanvasGraphics q = TileLayerSoundManager.layerCanvases[0][0];
        final int clipX = GameController.getClipX(q);
        final int clipY = GameController.getClipY(q);
        final int clipWidth = GameController.getClipWidth(q);
        final int clipHeight = GameController.getClipHeight(q);
        // Only dirty rects hit by the frame's box get a repaint; each of up to four pieces of the
        // wrapped cache is clipped to both that piece and the rect.
        for (int i = TileLayerSoundManager.dirtyCount - 1; i >= 0; --i) {
            final int[] array2 = TileLayerSoundManager.dirtyRects[0][i];
            int n28 = array2[0] - n24;
            if (array2[0] < n24) {
                n28 += array[7];
            }
            if (n20 + n5 < array2[2] + n28 && n20 + n5 + n9 >= n28) {
                int n29 = array2[1] - n25;
                if (array2[1] < n25) {
                    n29 += array[8];
                }
                if (n21 + n6 < array2[3] + n29 && n21 + n6 + n10 >= n29) {
                    if (n20 + n5 < n26) {
                        if (n21 + n6 < n27) {
                            GameController.setClip(q, clipX, clipY, clipWidth, clipHeight);
                            GameController.clipRect(q, n24, n25, n26, n27);
                            GameController.clipRect(q, array2[0], array2[1], array2[2], array2[3]);
                            spriteFont.paintFrameFull(q, n, n24 + n20, n25 + n21, n4, 0, 0);
                        }
                        if (n21 + n6 + n10 >= n27 && n25 != 0) {
                            GameController.setClip(q, clipX, clipY, clipWidth, clipHeight);
                            GameController.clipRect(q, n24, 0, n26, n25);
                            GameController.clipRect(q, array2[0], array2[1], array2[2], array2[3]);
                            spriteFont.paintFrameFull(q, n, n24 + n20, n21 - n27, n4, 0, 0);
                        }
                    }
                    if (n20 + n5 + n9 >= n26 && n24 != 0) {
                        if (n21 + n6 < n27) {
                            GameController.setClip(q, clipX, clipY, clipWidth, clipHeight);
                            GameController.clipRect(q, 0, n25, n24, n27);
                            GameController.clipRect(q, array2[0], array2[1], array2[2], array2[3]);
                            spriteFont.paintFrameFull(q, n, n20 - n26, n25 + n21, n4, 0, 0);
                        }
                        if (n21 + n6 + n10 >= n27 && n25 != 0) {
                            GameController.setClip(q, clipX, clipY, clipWidth, clipHeight);
                            GameController.clipRect(q, 0, 0, n24, n25);
                            GameController.clipRect(q, array2[0], array2[1], array2[2], array2[3]);
                            spriteFont.paintFrameFull(q, n, n20 - n26, n21 - n27, n4, 0, 0);
                        }
                    }
                }
            }
        }
        // The caller's clip is restored because the loop narrowed it.
        GameController.setClip(q, clipX, clipY, clipWidth, clipHeight);
    }

    static void drawLayer(final javax.microedition.lcdui.CanvasGraphics q, int n, int n2, final int n3) {
        if (!TileLayerSoundManager.ready) {
            return;
        }
        final int n4 = TileLayerSoundManager.layerMetrics[0];
        final int n5 = TileLayerSoundManager.layerMetrics[1];
        if (n3 == -1) {
            // Layer -1 means draw every layer in order.
            for (int j = 0; j < TileLayerSoundManager.maxLayers; ++j) {
                drawLayer(q, n, n2, j);
            }
            return;
        }
        final int[] array = TileLayerSoundManager.layerState[n3];
        if (array[0] != 1 || array[1] != 1) {
            return;
        }
        final int n6 = array[13] + array[16];
        int n7 = array[14] + array[17];
        if ((TileLayerSoundManager.layerState[n3][15] & 0x4) != 0x0) {
            int n8 = 0;
            int n9 = 0;
            int n10 = 0;
            int n11 = 0;
            if (q != null) {
                n8 = GameController.getClipX(q);
                n9 = GameController.getClipY(q);
                n10 = GameController.getClipWidth(q);
                n11 = GameController.getClipHeight(q);
            }
            if ((TileLayerSoundManager.layerState[n3][15] & 0x80) != 0x0) {
                TileLayerSoundManager.dirtyCount = 0;
            }
            if ((TileLayerSoundManager.layerState[n3][15] & 0x100) != 0x0) {
                final int n12 = array[13];
                final int n13 = array[14];
                final int n14 = array[5];
                final int n15 = array[6];
                final int n16 = n14 + array[7];
                final int n17 = n15 + array[8];
                final int n18 = array[2];
                final int n19 = array[3];
                final boolean b = array[9] > 0;
                final int n20 = (n12 < 0) ? (n12 - (n18 - 1)) : n12;
                final int n21 = (n13 < 0) ? (n13 - (n19 - 1)) : n13;
                // A partial update is possible only if the view still overlaps the cached pixel
                // area and no full redraw was asked for.
                if (!b && n16 - 1 >= n12 && n14 <= n12 + n4 - 1 && n17 - 1 >= n13 && n15 <= n13 + n5 - 1) {
                    // view still overlaps the cached area: clear only the newly exposed strips
                    int n22 = 0;
                    int n23 = 0;
                    if (n12 < n14) {
                        final int n24 = n20 / n18 * n18;
                        final int n25 = n21 / n19 * n19;
                        n23 = n14 - n24;
                        final int n26 = array[8];
                        array[5] = n24;
                        fillTiles(n3, n24, n25, n23, n26);
                        n22 = n23;
                    }
                    else if (n12 + n4 >= n16) {
                        final int n24 = n21 / n19 * n19;
                        n23 = ((n12 + n4 - n16) / n18 + 1) * n18;
                        final int n25 = array[8];
                        array[5] = n20 / n18 * n18;
                        fillTiles(n3, n16, n24, n23, n25);
                    }
                    if (n13 < n15) {
                        final int n24 = n22 + n20 / n18 * n18;
                        final int n25 = n21 / n19 * n19;
                        final int n26 = array[7] - n23;
                        array[6] = n25;
                        fillTiles(n3, n24, n25, n26, n15 - n25);
                    }
                    else if (n13 + n5 >= n17) {
                        final int n24 = n22 + n20 / n18 * n18;
                        final int n25 = array[7] - n23;
                        final int n26 = ((n13 + n5 - n17) / n19 + 1) * n19;
                        array[6] = n21 / n19 * n19;
                        fillTiles(n3, n24, n17, n25, n26);
                    }
                    array[10] = 0;
                }
                else {
                    // The view left the cached area or a redraw was forced: the whole cache is
                    // refilled at the view's tile-aligned origin.
                    final int n22 = n20 / n18 * n18;
                    final int n23 = n21 / n19 * n19;
                    fillTiles(n3, n22, n23, array[7], array[8]);
                    array[5] = n22;
                    array[6] = n23;
                    if (b) {
                        array[9] = 0;
                    }
                    array[10] = 1;
                }
            }
            else {
                // Negative scroll is moved down one tile before dividing, since Java division
                // rounds toward zero; -10 with tile 40 gives -50/40 = -1 instead of 0.
                final int n12 = (n6 < 0) ? (n6 - TileLayerSoundManager.layerMetrics[2]) : n6;
                final int n13 = (n7 < 0) ? (n7 - TileLayerSoundManager.layerMetrics[5]) : n7;
                final int n14 = n12 / TileLayerSoundManager.layerMetrics[2];
                final int n15 = n13 / TileLayerSoundManager.layerMetrics[5];
                final int n16 = array[7] / TileLayerSoundManager.layerMetrics[2] + n14 - 1;
                final int n17 = array[8] / TileLayerSoundManager.layerMetrics[5] + n15 - 1;
                // rows that are not yet in the cached image
                int n18;
                int n19;
                // Rows already cached are skipped; only the rows from n19 to n18 entering at the
                // top or bottom are drawn.
                if (array[10] == n15 && array[12] == n17) {
                    n18 = 0;
                    n19 = 0;
                }
                else if (array[10] >= n15 && array[12] >= n17) {
                    if (array[10] > n17) {
                        n18 = n17;
                        n19 = n15;
                    }
                    else {
                        n18 = array[10] - 1;
                        n19 = n15;
                    }
                }
                else if (array[12] < n15) {
                    n18 = n17;
                    n19 = n15;
                }
                else {
                    n19 = array[12] + 1;
                    n18 = n17;
                }
                if (array[9] != n14 || array[11] != n16) {
                    // columns that are not yet in the cached image
                    int n20;
                    int n21;
                    if (array[9] >= n14 && array[11] >= n16) {
                        if (array[9] > n16) {
                            n20 = n16;
                            n21 = n14;
                        }
                        else {
                            n20 = array[9] - 1;
                            n21 = n14;
                        }
                    }
                    else if (array[11] < n14) {
                        n20 = n16;
                        n21 = n14;
                    }
                    else {
                        n21 = array[11] + 1;
                        n20 = n16;
                    }
                    // New columns are drawn only for rows already cached, so rows painted below
                    // are not drawn twice.
                    int n22 = n17 - n15;
                    int n23;
                    if (array[10] == n15 && array[12] == n17) {
                        n23 = n15;
                    }
                    else if (array[10] >= n15 && array[12] >= n17) {
                        n22 -= n18 - n19 + 1;
                        n23 = n15 + (n18 - n19 + 1);
                    }
                    else {
                        n22 -= n18 - n19 + 1;
                        n23 = n15;
                    }
                    if (n22 >= 0) {
                        drawTileRegion(TileLayerSoundManager.layerCanvases[n3][0], n3, n21, n23, n20 - n21, n22, 0, 0);
                    }
                    array[9] = n14;
                    array[11] = n16;
                }
                if (array[10] != n15 || array[12] != n17) {
                    drawTileRegion(TileLayerSoundManager.layerCanvases[n3][0], n3, n14, n19, n16 - n14, n18 - n19, 0, 0);
                    array[10] = n15;
                    array[12] = n17;
                }
            }
            if (q != null) {
                int n12;
                // Without wrapping, the view is clamped to the layer and the screen position
                // shifts by the part cut off.
                if ((TileLayerSoundManager.layerState[n3][15] & 0x111) == 0x0) {
                    if (n6 < 0) {
                        n12 = 0;
                        n -= n6;
                    }
                    else if (n6 > array[5] - n4) {
                        n -= n6 - (array[5] - n4);
                        n12 = array[5] - n4;
                    }
                    else {
                        n12 = n6;
                    }
                }
                else {
                    n12 = n6;
                    while (n12 < 0) {
                        n12 += array[7];
                    }
                }
                if ((TileLayerSoundManager.layerState[n3][15] & 0x122) == 0x0) {
                    if (n7 < 0) {
                        n2 -= n7;
                        n7 = 0;
                    }
                    else if (n7 > array[6] - n5) {
                        n2 -= n7 - (array[6] - n5);
                        n7 = array[6] - n5;
                    }
                }
                else {
                    while (n7 < 0) {
                        n7 += array[8];
                    }
                }
                // With a cache of 840 and a view of 800 scrolled to 100, x runs from 100 to 60
                // wrapped, so the left piece is 740 wide and the right one 60.
                final int n13 = n12 % array[7];
                final int n14 = n7 % array[8];
                final int n15 = (n12 + n4) % array[7];
                final int n16 = (n7 + n5) % array[8];
                GameController.setClip(q, n8, n9, n10, n11);
                // the cached image wraps around, so the view may need up to four pieces
                if (n15 > n13) {
                    if (n16 > n14) {
                        drawClippedTile(q, n3, n13, n14, n4, n5, n, n2, n8, n9, n10, n11);
                    }
                    else {
                        drawClippedTile(q, n3, n13, n14, n4, n5 - n16, n, n2, n8, n9, n10, n11);
                        GameController.setClip(q, n8, n9, n10, n11);
                        drawClippedTile(q, n3, n13, 0, n4, n16, n, n2 + (n5 - n16), n8, n9, n10, n11);
                    }
                }
                else if (n16 > n14) {
                    drawClippedTile(q, n3, n13, n14, n4 - n15, n5, n, n2, n8, n9, n10, n11);
                    GameController.setClip(q, n8, n9, n10, n11);
                    drawClippedTile(q, n3, 0, n14, n15, n5, n + (n4 - n15), n2, n8, n9, n10, n11);
                }
                else {
                    drawClippedTile(q, n3, n13, n14, n4 - n15, n5 - n16, n, n2, n8, n9, n10, n11);
                    GameController.setClip(q, n8, n9, n10, n11);
                    drawClippedTile(q, n3, n13, 0, n4 - n15, n16, n, n5 - n16 + n2, n8, n9, n10, n11);
                    GameController.setClip(q, n8, n9, n10, n11);
                    drawClippedTile(q, n3, 0, n14, n15, n5 - n16, n4 - n15 + n, n2, n8, n9, n10, n11);
                    GameController.setClip(q, n8, n9, n10, n11);
                    drawClippedTile(q, n3, 0, 0, n15, n16, n + (n4 - n15), n2 + (n5 - n16), n8, n9, n10, n11);
                }
                GameController.setClip(q, n8, n9, n10, n11);
            }
        }
        else if (q != null) {
            // Without a cache image, only the tiles that cover the screen are drawn straight to
            // the target, with the count rounded up to cover a partial tile.
            final int n8 = (n6 < 0) ? (n6 - TileLayerSoundManager.layerMetrics[2]) : n6;
            final int n9 = (n7 < 0) ? (n7 - TileLayerSoundManager.layerMetrics[5]) : n7;
            final int n10 = n8 / TileLayerSoundManager.layerMetrics[2];
            final int n11 = n9 / TileLayerSoundManager.layerMetrics[5];
            final int n12 = n4 / TileLayerSoundManager.layerMetrics[2];
            final int n13 = (TileLayerSoundManager.layerMetrics[2] * n12 < n4) ? (n12 + 1) : n12;
            final int n14 = n5 / TileLayerSoundManager.layerMetrics[5];
            drawTileRegion(q, n3, n10, n11, n13, (TileLayerSoundManager.layerMetrics[5] * n14 < n5) ? (n14 + 1) : n14, TileLayerSoundManager.layerMetrics[2] * n10 - n6 + n, TileLayerSoundManager.layerMetrics[5] * n11 - n7 + n2);
        }
    }

    private static void drawTileRegion(final javax.microedition.lcdui.CanvasGraphics q, final int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        final boolean b = (TileLayerSoundManager.layerState[n][15] & 0x4) != 0x0;
        final boolean b2 = (TileLayerSoundManager.layerState[n][15] & 0x1) != 0x0;
        final boolean b3 = (TileLayerSoundManager.layerState[n][15] & 0x2) != 0x0;
        final int n8 = TileLayerSoundManager.layerState[n][2];
        final int n9 = TileLayerSoundManager.layerState[n][3];
        final int n10 = TileLayerSoundManager.layerMetrics[2];
        final int n11 = TileLayerSoundManager.layerMetrics[5];
        final int n12 = n8 * n9;
        if (b) {
            // When drawing into the cache, screen positions are replaced by wrapped positions
            // inside the image.
            n6 = TileLayerSoundManager.layerMetrics[2] * n2 % TileLayerSoundManager.layerState[n][7] + n6;
            n7 = TileLayerSoundManager.layerMetrics[5] * n3 % TileLayerSoundManager.layerState[n][8] + n7;
            if (n6 < 0) {
                n6 += TileLayerSoundManager.layerState[n][7];
            }
            if (n7 < 0) {
                n7 += TileLayerSoundManager.layerState[n][8];
            }
        }
        // A wrapping layer takes tile columns modulo the map width; otherwise the range is cut to
        // the map and an empty range draws nothing.
        if (b2) {
            while (n2 < 0) {
                n2 += n8;
            }
            while (n2 >= n8) {
                n2 -= n8;
            }
        }
        else if ((TileLayerSoundManager.layerState[n][15] & 0x10) == 0x0) {
            if (n2 < 0) {
                n6 -= n2 * n10;
                n4 += n2;
                n2 = 0;
                if (b && n6 >= TileLayerSoundManager.layerState[n][7]) {
                    n6 = 0;
                }
            }
            if (n2 + n4 >= n8) {
                // The width here is one less than the tile count, since the loops below run
                // count+1 times.
                n4 = n8 - n2 - 1;
            }
            if (n4 < 0) {
                return;
            }
        }
        if (b3) {
            while (n3 < 0) {
                n3 += n9;
            }
            while (n3 >= n9) {
                n3 -= n9;
            }
        }
        else if ((TileLayerSoundManager.layerState[n][15] & 0x20) == 0x0) {
            if (n3 < 0) {
                n7 -= n3 * n11;
                n5 += n3;
                n3 = 0;
                if (b && n7 >= TileLayerSoundManager.layerState[n][8]) {
                    n7 = 0;
                }
            }
            if (n3 + n5 >= n9) {
                n5 = n9 - n3 - 1;
            }
            if (n5 < 0) {
                return;
            }
        }
        int n13 = n7;
        int n14 = n6;
        // The post-decrement test runs each loop n5+1 and n4+1 times.
        while (n5-- >= 0) {
            int n15 = n2;
            int n16 = n4;
            n14 = n6;
            while (n16-- >= 0) {
                final int n17 = n15 + n3 * n8;
                // Indexes past the map are skipped, so a short tile array draws nothing for its
                // end.
                if (n17 < n12) {
                    final int tile = getTile(n, 0, n17, false);
                    // 255 marks an empty cell
                    if (tile != 255) {
                        int n18;
                        if (TileLayerSoundManager.layerTiles[n][1] == null) {
                            n18 = 0;
                        }
                        else {
                            n18 = getTile(n, 1, n17, false);
                        }
                        // The second tile array holds flip bits; in transformed mode a flipped
                        // tile is moved one tile over to keep it in its cell.
                        if (TileLayerSoundManager.layerDrawers[n].getTileDrawMode() == 0) {
                            TileLayerSoundManager.layerDrawers[n].paintPart(q, tile, n14, n13, n18);
                        }
                        else {
                            final int n19 = ((n18 & 1) != 0) ? (n14 + n10) : n14;
                            final int n20 = ((n18 & 2) != 0) ? (n13 + n11) : n13;
                            TileLayerSoundManager.layerDrawers[n].paintFrameFull(q, tile, n19, n20, n18, 0, 0);
                        }
                    }
                }
                n14 += n10;
                ++n15;
                if (n15 >= n8) {
                    if (!b2) {
                        break;
                    }
                    n15 = 0;
                }
                if (b && n14 >= TileLayerSoundManager.layerState[n][7]) {
                    n14 = 0;
                }
            }
            n13 += n11;
            ++n3;
            if (n3 >= n9) {
                if (!b3) {
                    break;
                }
                n3 = 0;
            }
            if (b && n13 >= TileLayerSoundManager.layerState[n][8]) {
                n13 = 0;
            }
        }
        // The painted cache area is stored as up to four rects, split where the drawing wrapped
        // back to 0.
        if ((TileLayerSoundManager.layerState[n][15] & 0x80) != 0x0) {
            // record the painted area, split where it wraps around the cached image
            int n21;
            if (n14 > n6) {
                n21 = 0;
            }
            else {
                n21 = n14;
                n14 = TileLayerSoundManager.layerState[n][7];
            }
            int n22;
            if (n13 > n7) {
                n22 = n13;
                n13 = 0;
            }
            else {
                n22 = TileLayerSoundManager.layerState[n][8];
            }
            for (int i = 0; i < 4; ++i) {
                if (((i != 1 && i != 3) || n21 != 0) && ((i != 2 && i != 3) || n13 != 0)) {
                    addDirtyRect(n, (i == 0 || i == 2) ? n6 : 0, (i == 0 || i == 1) ? n7 : 0, (i == 0 || i == 2) ? (n14 - n6) : n21, (i == 0 || i == 1) ? (n22 - n7) : n13);
                }
            }
        }
    }

    private static void drawClippedTile(final javax.microedition.lcdui.CanvasGraphics q, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final int n10, final int n11) {
        // A piece wholly outside the clip is not drawn; the clip is only narrowed, so callers
        // reset it between pieces.
        if (n6 > n8 + n10 || n7 > n9 + n11 || n6 + n4 < n8 || n7 + n5 < n9) {
            return;
        }
        GameController.clipRect(q, n6, n7, n4, n5);
        GameController.drawImage(q, TileLayerSoundManager.layerImages[n][0], n6 - n2, n7 - n3);
    }

    static void setSoundData(final byte[] array, final int n, final int n2) {
        // Empty data is ignored; the index is not bounds-checked and must be below soundSlots, 35.
        if (!TileLayerSoundManager.initialized || array == null || array.length <= 0) {
            return;
        }
        TileLayerSoundManager.soundData[n2] = array;
        TileLayerSoundManager.soundFormat[n2] = n;
    }

    static void init() {
        TileLayerSoundManager.players = new javax.microedition.media.Player[2];
        TileLayerSoundManager.playingId = new int[2];
        TileLayerSoundManager.playPriority = new int[2];
        TileLayerSoundManager.playerState = new int[2];
        TileLayerSoundManager.playArg = new int[2];
        TileLayerSoundManager.loopCount = new int[2];
        TileLayerSoundManager.cmdQueue = new int[70];
        TileLayerSoundManager.queueHead = new int[2];
        TileLayerSoundManager.queueCount = new int[2];
        TileLayerSoundManager.pendingCmd = new int[6];
        for (int i = 0; i < 2; ++i) {
            TileLayerSoundManager.playingId[i] = -1;
            TileLayerSoundManager.queueHead[i] = 0;
            TileLayerSoundManager.queueCount[i] = 0;
        }
        TileLayerSoundManager.soundSlots = 35;
        TileLayerSoundManager.soundData = new byte[TileLayerSoundManager.soundSlots][];
        TileLayerSoundManager.soundFormat = new int[TileLayerSoundManager.soundSlots];
        TileLayerSoundManager.initialized = true;
        TileLayerSoundManager.instance = new TileLayerSoundManager();
        (TileLayerSoundManager.worker = new Thread(TileLayerSoundManager.instance)).start();
    }

    static void startThread() {
        // A Thread can be started only once; this restarts nothing if init already started it and
        // it is still alive.
        if (TileLayerSoundManager.worker != null && !TileLayerSoundManager.worker.isAlive()) {
            TileLayerSoundManager.worker.start();
        }
    }

    private static void processCommands() {
        // The busy flag keeps stopAll, which may call this from the caller's thread, from draining
        // the queues at the same time as the worker.
        synchronized (TileLayerSoundManager.class) {
            if (!TileLayerSoundManager.initialized || TileLayerSoundManager.busy) {
                return;
            }
            TileLayerSoundManager.busy = true;
        }
        for (int i = 0; i < 2; ++i) {
            dequeueCommand(i, TileLayerSoundManager.pendingCmd);
            if (TileLayerSoundManager.pendingCmd[5] > 0) {
                boolean playing = false;
                // A channel marked playing whose player has finished is set back to loaded, so a
                // new play request is not refused as if the old sound still ran.
                if (TileLayerSoundManager.playerState[i] == 2) {
                    try {
                        playing = isPlaying(i);
                    }
                    catch (Exception ex) {}
                    if (!playing) {
                        TileLayerSoundManager.playerState[i] = 1;
                    }
                }
                // All queued commands for the channel are drained in one pass; any exception from
                // the media calls is swallowed so that one failing command does not block the
                // rest.
                while (TileLayerSoundManager.pendingCmd[5] > 0) {
                    try {
                        switch (TileLayerSoundManager.pendingCmd[0]) {
                            case 1: {
                                startPlayer(i, TileLayerSoundManager.pendingCmd[1], TileLayerSoundManager.pendingCmd[2]);
                                break;
                            }
                            case 2: {
                                releasePlayer(i);
                                break;
                            }
                            case 3: {
                                final int n = TileLayerSoundManager.pendingCmd[1];
                                final int n2 = TileLayerSoundManager.pendingCmd[2];
                                final int n3 = TileLayerSoundManager.pendingCmd[4];
                                final int n4 = TileLayerSoundManager.pendingCmd[3];
                                // While sound is suspended, a play request is dropped rather than
                                // kept for later.
                                if (GameController.soundSuspended) {
                                    break;
                                }
                                startPlayer(i, n, n2);
                                if (GameController.soundSuspended || TileLayerSoundManager.playerState[i] != 1 || TileLayerSoundManager.players[i] == null) {
                                    break;
                                }
                                // a loop count of 0 means loop forever
                                if (n3 == 0) {
                                    TileLayerSoundManager.players[i].setLoopCount(-1);
                                }
                                else {
                                    TileLayerSoundManager.players[i].setLoopCount(n3);
                                }
                                TileLayerSoundManager.players[i].start();
                                TileLayerSoundManager.playerState[i] = 2;
                                TileLayerSoundManager.playArg[i] = n4;
                                TileLayerSoundManager.loopCount[i] = n3;
                                TileLayerSoundManager.playPriority[i] = n2;
                                TileLayerSoundManager.playingId[i] = n;
                                break;
                            }
                            case 4: {
                                if (TileLayerSoundManager.players[i] != null) {
                                    TileLayerSoundManager.players[i].stop();
                                    TileLayerSoundManager.playerState[i] = 1;
                                    releasePlayer(i);
                                    break;
                                }
                                break;
                            }
                            case 5: {
                                if (TileLayerSoundManager.playerState[i] == 2 && TileLayerSoundManager.players[i] != null) {
                                    TileLayerSoundManager.players[i].stop();
                                    TileLayerSoundManager.playerState[i] = 3;
                                    break;
                                }
                                break;
                            }
                            case 6: {
                                if (TileLayerSoundManager.playerState[i] == 3 && TileLayerSoundManager.players[i] != null) {
                                    TileLayerSoundManager.players[i].start();
                                    TileLayerSoundManager.playerState[i] = 2;
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    catch (Exception ex2) {}
                    dequeueCommand(i, TileLayerSoundManager.pendingCmd);
                }
            }
        }
        TileLayerSoundManager.busy = false;
    }

    static void stopAll() {
        for (int i = 0; i < 2; ++i) {
            stopChannel(i);
        }
        // When sound is suspended the stop commands are run at once instead of waiting for the
        // next worker tick, up to 40 ms later.
        if (GameController.soundSuspended) {
            processCommands();
        }
    }

    static void onIdle() {
    }

    static void allocate() {
        final int[] layerMetrics = new int[8];
        // Tiles are 40 by 40 pixels and the screen is 800 by 480.
        layerMetrics[2] = 40;
        layerMetrics[4] = 0;
        layerMetrics[5] = 40;
        layerMetrics[7] = 0;
        TileLayerSoundManager.layerMetrics = layerMetrics;
        TileLayerSoundManager.layerState = new int[TileLayerSoundManager.maxLayers][18];
        TileLayerSoundManager.layerImages = new javax.microedition.lcdui.BitmapImage[TileLayerSoundManager.maxLayers][1];
        TileLayerSoundManager.layerCanvases = new javax.microedition.lcdui.CanvasGraphics[TileLayerSoundManager.maxLayers][1];
        TileLayerSoundManager.layerTiles = new byte[TileLayerSoundManager.maxLayers][2][];
        TileLayerSoundManager.layerDrawers = new SpriteFont[TileLayerSoundManager.maxLayers];
        TileLayerSoundManager.dirtyRects = new int[TileLayerSoundManager.maxLayers][6][4];
        TileLayerSoundManager.layerMetrics[0] = 800;
        TileLayerSoundManager.layerMetrics[1] = 480;
        TileLayerSoundManager.ready = true;
    }

    static void initScreenLayer() {
        if (!TileLayerSoundManager.ready) {
            return;
        }
        resetLayer(0);
        TileLayerSoundManager.layerState[0][2] = 40;
        TileLayerSoundManager.layerState[0][3] = 40;
        TileLayerSoundManager.layerState[0][4] = 0;
        // The screen layer's cache is one tile wider and higher than the screen, so 840 by 520.
        TileLayerSoundManager.layerState[0][7] = TileLayerSoundManager.layerMetrics[0] + 40;
        TileLayerSoundManager.layerState[0][8] = TileLayerSoundManager.layerMetrics[1] + 40;
        final int n = TileLayerSoundManager.layerState[0][7];
        final int n2 = (n < 800) ? 800 : n;
        final int n3 = TileLayerSoundManager.layerState[0][8];
        final int n4 = (n3 < 480) ? 480 : n3;
        TileLayerSoundManager.layerImages[0][0] = javax.microedition.lcdui.BitmapImage.createBlank(n2, n4);
        TileLayerSoundManager.layerCanvases[0][0] = TileLayerSoundManager.layerImages[0][0].getGraphics();
        setLayerFlag(0, 64, true);
        setLayerFlag(0, 128, true);
        setLayerFlag(0, 4, true);
        setLayerFlag(0, 256, true);
        TileLayerSoundManager.layerState[0][9] = 1;
        TileLayerSoundManager.layerState[0][10] = 0;
        final int[] array = TileLayerSoundManager.layerState[0];
        final int n5 = 5;
        // Offset 5 and 6, the cache origin, both start at 0.
        TileLayerSoundManager.layerState[0][n5 + 1] = (array[n5] = 0);
        TileLayerSoundManager.layerState[0][0] = 1;
        TileLayerSoundManager.layerState[0][1] = 1;
        final int[] array2 = TileLayerSoundManager.layerState[0];
        final int n6 = 13;
        final int[] array3 = TileLayerSoundManager.layerState[0];
        final int n7 = 14;
        final int n8 = 0;
        array3[n7] = n8;
        array2[n6] = n8;
    }

    private static final int adjustOffset(final int n, final int n2) {
        // With flag 8 the vertical offset is measured from the bottom: offset = map height -
        // screen height - y.
        return ((TileLayerSoundManager.layerState[n][15] & 0x8) != 0x0) ? (TileLayerSoundManager.layerState[n][6] - TileLayerSoundManager.layerMetrics[1] - n2) : n2;
    }

    static final void setLayerOffset(final int n, final int n2, final int n3) {
        TileLayerSoundManager.layerState[n][13] = n2;
        TileLayerSoundManager.layerState[n][14] = adjustOffset(n, n3);
        // Clamping keeps the whole screen inside the map, with one pixel to spare at the far edge.
        if ((TileLayerSoundManager.layerState[n][15] & 0x10) != 0x0) {
            if (TileLayerSoundManager.layerState[n][13] < 0) {
                TileLayerSoundManager.layerState[n][13] = 0;
            }
            else if (TileLayerSoundManager.layerState[n][13] + TileLayerSoundManager.layerMetrics[0] >= TileLayerSoundManager.layerState[n][5]) {
                TileLayerSoundManager.layerState[n][13] = TileLayerSoundManager.layerState[n][5] - TileLayerSoundManager.layerMetrics[0] - 1;
            }
        }
        if ((TileLayerSoundManager.layerState[n][15] & 0x20) != 0x0) {
            if (TileLayerSoundManager.layerState[n][14] < 0) {
                TileLayerSoundManager.layerState[n][14] = 0;
            }
            else if (TileLayerSoundManager.layerState[n][14] + TileLayerSoundManager.layerMetrics[1] >= TileLayerSoundManager.layerState[n][6]) {
                TileLayerSoundManager.layerState[n][14] = TileLayerSoundManager.layerState[n][6] - TileLayerSoundManager.layerMetrics[1] - 1;
            }
        }
    }

    private static final void addDirtyRect(final int n, final int n2, final int n3, final int n4, final int n5) {
        // There is no bound: a layer has room for 6 rects, while fillTiles adds up to 4 per call
        // and dirtyCount is shared by all layers and is only reset at the start of a layer draw.
        TileLayerSoundManager.dirtyRects[n][TileLayerSoundManager.dirtyCount][0] = n2;
        TileLayerSoundManager.dirtyRects[n][TileLayerSoundManager.dirtyCount][1] = n3;
        TileLayerSoundManager.dirtyRects[n][TileLayerSoundManager.dirtyCount][2] = n4;
        TileLayerSoundManager.dirtyRects[n][TileLayerSoundManager.dirtyCount][3] = n5;
        ++TileLayerSoundManager.dirtyCount;
    }

    /**
     * Fills a wrapped rectangle of the cache with the layer's colour, splitting it at the image
     * edges into up to four pieces.
     */
    private static void fillTiles(final int n, int n2, int n3, int n4, int n5) {
        final javax.microedition.lcdui.CanvasGraphics q = TileLayerSoundManager.layerCanvases[n][0];
        q.setColor(TileLayerSoundManager.layerState[n][4]);
        final int n6 = TileLayerSoundManager.layerState[n][7];
        final int n7 = TileLayerSoundManager.layerState[n][8];
        // Coordinates are wrapped into the image, with negative remainders made positive.
        int n8 = n2 % n6;
        if (n8 < 0) {
            n8 += n6;
        }
        int n9 = n3 % n7;
        if (n9 < 0) {
            n9 += n7;
        }
        if (n8 + n4 > n6) {
            if (n9 + n5 > n7) {
                GameController.fillRect(q, 0, 0, n8 + n4 - n6, n9 + n5 - n7);
                addDirtyRect(n, 0, 0, n8 + n4 - n6, n9 + n5 - n7);
                // n2 and n3 are reused as the heights and widths of the pieces not yet filled.
                n2 = n7 - n9;
            }
            else {
                n2 = n5;
            }
            GameController.fillRect(q, 0, n9, n8 + n4 - n6, n2);
            addDirtyRect(n, 0, n9, n8 + n4 - n6, n2);
            n3 = n6 - n8;
        }
        else {
            n3 = n4;
        }
        if (n9 + n5 > n7) {
            GameController.fillRect(q, n8, 0, n3, n9 + n5 - n7);
            addDirtyRect(n, n8, 0, n3, n9 + n5 - n7);
            n5 = n7 - n9;
            n4 = n3;
        }
        else {
            n4 = n3;
        }
        GameController.fillRect(q, n8, n9, n4, n5);
        addDirtyRect(n, n8, n9, n4, n5);
    }

    private static void startPlayer(final int n, final int n2, final int n3) {
        // keep a playing sound unless the new one ranks lower or equal, and do not reload the same sound
        if ((TileLayerSoundManager.playerState[n] == 2 && TileLayerSoundManager.playPriority[n] < n3) || (TileLayerSoundManager.playingId[n] == n2 && TileLayerSoundManager.playerState[n] != 0)) {
            return;
        }
        // The old player is closed first so that at most one Player per channel is ever held.
        releasePlayer(n);
        if (TileLayerSoundManager.players[n] == null) {
            if (TileLayerSoundManager.soundData[n2] == null) {
                return;
            }
            final ByteArrayInputStream stream = new ByteArrayInputStream(TileLayerSoundManager.soundData[n2]);
            GameController.setSoundFormat(TileLayerSoundManager.soundFormat[n2]);
            TileLayerSoundManager.players[n] = javax.microedition.media.Manager.createPlayer(stream);
        }
        if (TileLayerSoundManager.players[n] != null) {
            TileLayerSoundManager.players[n].prefetch();
            // State 1 means loaded but not started; processCommands moves it to 2 only after start
            // succeeds.
            TileLayerSoundManager.playerState[n] = 1;
            TileLayerSoundManager.playingId[n] = n2;
        }
    }

    /**
     * Kind 3 is load-and-start; 100 goes into the fourth slot and 1 is the loop count, so the
     * sound plays once.
     */
    static void playSound(final int n, final int n2, final int n3) {
        if (n2 < 0) {
            return;
        }
        enqueueCommand(n, 3, n2, n3, 100, 1);
    }

    @Override
    public final void run() {
        // The loop runs until worker is cleared and polls the queues every 40 ms.
        while (TileLayerSoundManager.worker != null) {
            processCommands();
            try {
                Thread.sleep(40L);
            }
            catch (Exception ex) {}
        }
    }
}
