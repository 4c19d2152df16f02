/*
 * Runs a two-channel sound player and a cached tile-layer renderer, each gated by its own setup
 * call and built entirely on static state. After init has run, sound calls such as playSound and
 * stopChannel only enqueue five-int commands into a per-channel ring buffer. The worker thread
 * that init starts calls processCommands between 40 ms sleeps; it drains each queue and drives the
 * MMAPI Player objects through the states kept in playerState. Layer calls do nothing until
 * allocate has set the screen and cell metrics; initLayer or initScreenLayer then fills a layer's
 * 18-int state and cache image, and setLayerOffset moves its view. drawLayer updates the wrapping
 * off-screen cache, painting only the tile rows and columns that entered the view, or for layer 0
 * filling the newly exposed strips with a colour, and then copies up to four pieces of the cache
 * to the screen. Those fills record dirty rectangles, and drawTransformed repaints a sprite frame
 * into layer 0's cache only inside them.
 */
package com.solsatra.android.GAND.GloftMOTR;

import java.io.ByteArrayInputStream;

final class TileLayerSoundManager implements Runnable
{
    /**
     * Per-channel id of the sound loaded or started on that channel, reset to -1 by init and
     * releasePlayer so startPlayer will load again.
     */
    private static int[] playingId;
    /**
     * Priority of the sound last started on each channel; startPlayer keeps a started sound when
     * this stored value is smaller than the new one.
     */
    private static int[] playPriority;
    /**
     * Per-channel player state as processCommands and startPlayer set it: 0 no player, 1
     * prefetched or stopped, 2 started, 3 paused by command 5.
     */
    private static int[] playerState;
    /**
     * Fourth field of the play command that last started on each channel; playSound passes 100
     * here.
     */
    private static int[] playArg;
    /**
     * Play count of the command that last started on each channel, where 0 was turned into endless
     * looping.
     */
    private static int[] loopCount;
    private static final int channelCount = 2;
    /**
     * One MMAPI Player per channel, created from soundData by startPlayer and closed and nulled by
     * releasePlayer.
     */
    private static javax.microedition.media.Player[] players;
    /**
     * Encoded sound bytes indexed by sound id; init sizes it to soundSlots entries and
     * setSoundData fills them.
     */
    private static byte[][] soundData;
    /**
     * Format code per sound id, handed to GameController.setSoundFormat just before the player for
     * that id is created.
     */
    private static int[] soundFormat;
    private static int soundSlots;
    /**
     * Set only by init; every sound entry point that checks it returns or answers -1/false before
     * then.
     */
    private static boolean initialized;
    /**
     * Flat ring buffers of five-int commands: channel c, slot s starts at c*35 + s*5 and holds
     * kind, sound id, priority, extra argument and play count. Kind 0 marks a cancelled entry that
     * processCommands dequeues but matches to no case.
     */
    private static int[] cmdQueue;
    /**
     * Index 0..6 of each channel's oldest queued slot, advanced through wrapIndex by
     * dequeueCommand.
     */
    private static int[] queueHead;
    /**
     * Number of queued slots per channel, cancelled ones included, since enqueueCommand counts
     * every entry it writes.
     */
    private static int[] queueCount;
    /**
     * Scratch record filled by dequeueCommand: elements 0..4 copy a command and element 5 holds
     * the queue count seen before the dequeue.
     */
    private static int[] pendingCmd;
    private static TileLayerSoundManager instance;
    private static Thread worker;
    /**
     * Claimed under the class lock in processCommands so a pass started by stopAll and one started
     * by the worker never run at once; volatile so the plain write that releases it is seen by the
     * other thread.
     */
    private static volatile boolean busy;
    /**
     * Metrics set by allocate: [0] screen width 800, [1] screen height 480, [2] cell width 40, [5]
     * cell height 40; the other entries stay 0.
     */
    private static int[] layerMetrics;
    /**
     * Per layer, plane 0 holds tile ids and plane 1 holds flip bits or null, both indexed column +
     * row * map columns.
     */
    private static byte[][][] layerTiles;
    /**
     * 18 ints per layer: [0],[1] must both be 1 to draw; [2],[3] map columns and rows; [4] fill
     * colour; [5],[6] map pixel size, or cache origin for a filled layer; [7],[8] cache size;
     * [9]..[12] cached first column, first row, last column, last row; [13],[14] scroll; [15]
     * flags; [16],[17] extra view offset.
     */
    private static int[][] layerState;
    /**
     * Cache image per layer; initLayer points every layer other than 0 at layer 0's image.
     */
    static javax.microedition.lcdui.BitmapImage[][] layerImages;
    static javax.microedition.lcdui.CanvasGraphics[][] layerCanvases;
    /**
     * SpriteFont that paints each tile of a layer, chosen by initLayer.
     */
    private static SpriteFont[] layerDrawers;
    /**
     * Dirty rectangles per layer as x, y, width and height in cache pixels, written by
     * addDirtyRect.
     */
    private static int[][][] dirtyRects;
    /**
     * Count of dirty rectangles recorded since drawLayer last reset it, shared by all layers.
     */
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
        // ready stays false until allocate runs, so the layer methods that check it return at
        // once.
        ready = false;
        // 32 is the length of every per-layer table allocate creates and the range drawLayer(-1)
        // walks.
        maxLayers = 32;
        // Six rectangles per layer is the size of the dirty list addDirtyRect writes into.
        dirtyRectsPerLayer = 6;
    }

    /**
     * Folds any queue index into the seven slots each channel owns, one step at a time; for
     * example 9 becomes 2 and -1 becomes 6.
     */
    private static final int wrapIndex(int rawIndex) {
        while (rawIndex >= 7) rawIndex -= 7;
        while (rawIndex < 0) rawIndex += 7;
        return rawIndex;
    }

    /**
     * Answers false before init (soundData is null) and for ids at or past the table length, so
     * callers can test before playing.
     */
    static boolean hasSound(int soundId) {
        return soundData != null && soundId < soundData.length && soundData[soundId] != null;
    }

    /**
     * Dropping the bytes makes a later startPlayer for this id return without creating a player.
     */
    static void clearSound(int soundId) {
        if (!TileLayerSoundManager.initialized || soundId < 0) return;
        TileLayerSoundManager.soundData[soundId] = null;
    }

    /**
     * Stopping is asynchronous: command kind 4 waits in the queue for processCommands, and
     * enqueueCommand cancels any stop already pending on the channel.
     */
    static final void stopChannel(int soundChannel) {
        TileLayerSoundManager.enqueueCommand(soundChannel, 4, -1, -1, -1, -1);
    }

    protected static boolean isPlaying(int soundChannel) {
        // A channel counts as playing only when its player exists and reports 400, the MMAPI
        // Player.STARTED state; a player that reached the end of its media no longer does, which
        // processCommands uses to demote state 2 to 1.
        return TileLayerSoundManager.initialized && soundChannel < TileLayerSoundManager.channelCount && TileLayerSoundManager.players[soundChannel] != null && TileLayerSoundManager.players[soundChannel].getState() == 400;
    }

    /**
     * Stops, deallocates and closes the player in that order, then marks the channel empty so the
     * next play creates a fresh player.
     */
    private static void releasePlayer(int soundChannel) {
        if (!TileLayerSoundManager.initialized) return;
        if (TileLayerSoundManager.players[soundChannel] != null) {
            TileLayerSoundManager.players[soundChannel].stop();
            TileLayerSoundManager.players[soundChannel].deallocate();
            TileLayerSoundManager.players[soundChannel].close();
            TileLayerSoundManager.players[soundChannel] = null;
        }
        TileLayerSoundManager.playerState[soundChannel] = 0;
        TileLayerSoundManager.playingId[soundChannel] = -1;
    }

    static int getPlayingId(int soundChannel) {
        // Answers -1 before init instead of reading arrays that do not exist yet.
        return (!TileLayerSoundManager.initialized || TileLayerSoundManager.playingId == null) ? -1 : TileLayerSoundManager.playingId[soundChannel];
    }

    /**
     * A fresh zeroed state clears all flags and the two draw gates, so the layer is skipped by
     * drawLayer until initLayer or initScreenLayer sets them again.
     */
    static void resetLayer(int layerIndex) {
        if (!TileLayerSoundManager.ready) return;
        TileLayerSoundManager.layerState[layerIndex] = new int[18];
        if (TileLayerSoundManager.layerTiles != null) {
            TileLayerSoundManager.layerTiles[layerIndex] = new byte[2][];
            TileLayerSoundManager.layerDrawers[layerIndex] = null;
        }
    }

    static void invalidateLayer(int layerIndex) {
        if (!TileLayerSoundManager.ready) return;
        // Flag 256 marks a layer drawn through fillCacheRect; for it state[9] = 1 forces a full
        // redraw, while other layers forget their cached column and row range so every tile is
        // painted again.
        boolean filledLayer = (TileLayerSoundManager.layerState[layerIndex][15] & 256) != 0x0;
        if (filledLayer) {
            TileLayerSoundManager.layerState[layerIndex][9] = 1;
        } else {
            TileLayerSoundManager.layerState[layerIndex][9] = -1;
            TileLayerSoundManager.layerState[layerIndex][10] = -1;
            TileLayerSoundManager.layerState[layerIndex][11] = -1;
            TileLayerSoundManager.layerState[layerIndex][12] = -1;
        }
    }

    private static int getTile(int layerIndex, int plane, int cellIndex, boolean b) {
        // Masking with 0xFF reads signed bytes as 0..255, so a stored -1 comes back as 255, the
        // value drawTileRegion treats as an empty cell.
        return TileLayerSoundManager.layerTiles[layerIndex][plane][cellIndex] & 0xFF;
    }

    /**
     * Synchronized on the class like dequeueCommand, so callers on any thread and the worker never
     * see a half-written record.
     */
    private static synchronized void enqueueCommand(int soundChannel, int commandKind, int soundId, int soundPriority, int extraArg, int playCount) {
        if (!TileLayerSoundManager.initialized) return;
        // The free slot sits count places after the head; with head 5 and count 3 it is
        // wrapIndex(8) = 1.
        int freeSlot = wrapIndex(TileLayerSoundManager.queueHead[soundChannel] + TileLayerSoundManager.queueCount[soundChannel]);
        int queuedCount = TileLayerSoundManager.queueCount[soundChannel];
        // drop pending commands of the same kind; play commands only when not outranked by the new one
        for (int i = 0; i < queuedCount; ++i) {
            // Walks the queued entries from newest to oldest; the offset places slot s of channel
            // c at c*35 + s*5.
            final int pendingOffset = soundChannel * 7 * 5 + wrapIndex(freeSlot - i - 1) * 5;
            // Kinds 1 and 3 cancel a pending entry only if its stored priority is at least the new
            // one: a pending play at priority 2 survives a new one at 5, while one at 7 is
            // cancelled. Other kinds cancel every pending entry of the same kind.
            if (TileLayerSoundManager.cmdQueue[pendingOffset] == commandKind && ((commandKind != 3 && commandKind != 1) || TileLayerSoundManager.cmdQueue[pendingOffset + 2] >= soundPriority)) {
                TileLayerSoundManager.cmdQueue[pendingOffset] = 0;
            }
        }
        // The new record goes after the cancelled ones, which still take up their slots until
        // dequeued.
        final int slotOffset = soundChannel * 7 * 5 + freeSlot * 5;
        TileLayerSoundManager.cmdQueue[slotOffset] = commandKind;
        TileLayerSoundManager.cmdQueue[slotOffset + 1] = soundId;
        TileLayerSoundManager.cmdQueue[slotOffset + 2] = soundPriority;
        TileLayerSoundManager.cmdQueue[slotOffset + 3] = extraArg;
        TileLayerSoundManager.cmdQueue[slotOffset + 4] = playCount;
        ++TileLayerSoundManager.queueCount[soundChannel];
    }

    /**
     * Flag bits in state[15]: 1 wrap columns, 2 wrap rows, 4 draw through the cache image, 8
     * measure Y from the bottom, 16 and 32 clamp the scroll in setLayerOffset, 64 set for layer 0,
     * 128 record dirty rects, 256 colour-filled layer.
     */
    private static final void setLayerFlag(int layerIndex, int flagBits, boolean enabled) {
        if (enabled) {
            TileLayerSoundManager.layerState[layerIndex][15] |= flagBits;
        } else {
            TileLayerSoundManager.layerState[layerIndex][15] &= ~flagBits;
        }
    }

    static void initLayer(int layerIndex, byte[] header, byte[] tileIds, byte[] tileFlags, SpriteFont spriteFont, int horizontalMode, int verticalMode) {
        if (!TileLayerSoundManager.ready) return;
        // Starts from a zeroed state so no flag from an earlier use of this layer index survives.
        resetLayer(layerIndex);
        TileLayerSoundManager.layerTiles[layerIndex][0] = tileIds;
        TileLayerSoundManager.layerTiles[layerIndex][1] = tileFlags;
        // The first two header values, read at byte offsets 0 and 2, are the map's column and row
        // counts.
        TileLayerSoundManager.layerState[layerIndex][2] = GameController.readShort(header, 0);
        TileLayerSoundManager.layerState[layerIndex][3] = GameController.readShort(header, 2);
        // Map pixel size is cells times cell size; 50 columns of 40 give 2000 pixels, the bound
        // setLayerOffset clamps against.
        TileLayerSoundManager.layerState[layerIndex][5] = TileLayerSoundManager.layerState[layerIndex][2] * TileLayerSoundManager.layerMetrics[2];
        TileLayerSoundManager.layerState[layerIndex][6] = TileLayerSoundManager.layerState[layerIndex][3] * TileLayerSoundManager.layerMetrics[5];
        TileLayerSoundManager.layerDrawers[layerIndex] = spriteFont;
        // The cache is the screen rounded up to whole cells plus one spare cell: width 800 % 40 =
        // 0 gives 840, and a width of 810 would give 810 - 10 + 40 + 40 = 880.
        final int widthRemainder = TileLayerSoundManager.layerMetrics[0] % TileLayerSoundManager.layerMetrics[2];
        TileLayerSoundManager.layerState[layerIndex][7] = (widthRemainder != 0) ? (TileLayerSoundManager.layerMetrics[0] - widthRemainder + TileLayerSoundManager.layerMetrics[2] * ((widthRemainder != 0) ? 1 : 0) + TileLayerSoundManager.layerMetrics[2]) : (TileLayerSoundManager.layerMetrics[0] + TileLayerSoundManager.layerMetrics[2]);
        final int heightRemainder = TileLayerSoundManager.layerMetrics[1] % TileLayerSoundManager.layerMetrics[5];
        // Same rule for height: 480 % 40 = 0 gives a cache 520 pixels tall.
        TileLayerSoundManager.layerState[layerIndex][8] = ((heightRemainder != 0) ? (TileLayerSoundManager.layerMetrics[1] - heightRemainder + TileLayerSoundManager.layerMetrics[5] * ((heightRemainder != 0) ? 1 : 0) + TileLayerSoundManager.layerMetrics[5]) : (TileLayerSoundManager.layerMetrics[1] + TileLayerSoundManager.layerMetrics[5]));
        // Only layer 0 owns a cache image; every other layer shares its image and CanvasGraphics.
        if (layerIndex == 0) {
            // The image is rebuilt only when missing or of the wrong size; if creation throws, the
            // old image and canvas stay in place.
            if (TileLayerSoundManager.layerImages[layerIndex][0] == null || TileLayerSoundManager.layerImages[layerIndex][0].getWidth() != TileLayerSoundManager.layerState[layerIndex][7] || TileLayerSoundManager.layerImages[layerIndex][0].getHeight() != TileLayerSoundManager.layerState[layerIndex][8]) {
                try {
                    TileLayerSoundManager.layerImages[layerIndex][0] = javax.microedition.lcdui.BitmapImage.createBlank(TileLayerSoundManager.layerState[layerIndex][7], TileLayerSoundManager.layerState[layerIndex][8]);
                    TileLayerSoundManager.layerCanvases[layerIndex][0] = TileLayerSoundManager.layerImages[layerIndex][0].getGraphics();
                }
                catch (Exception ex) {}
            }
            setLayerFlag(layerIndex, 64, true);
        } else {
            // Copies whatever layer 0 holds now, so layer 0 has to be set up before the layers
            // that share its cache.
            TileLayerSoundManager.layerImages[layerIndex][0] = TileLayerSoundManager.layerImages[0][0];
            TileLayerSoundManager.layerCanvases[layerIndex][0] = TileLayerSoundManager.layerCanvases[0][0];
        }
        // Bit 4 routes drawLayer through the cache and bit 128 makes drawTileRegion record what it
        // paints.
        setLayerFlag(layerIndex, 4, true);
        setLayerFlag(layerIndex, 128, true);
        // -1 for the cached column and row range makes the first drawLayer treat every row as new
        // and paint the whole cache.
        TileLayerSoundManager.layerState[layerIndex][9] = -1;
        TileLayerSoundManager.layerState[layerIndex][10] = -1;
        TileLayerSoundManager.layerState[layerIndex][11] = -1;
        TileLayerSoundManager.layerState[layerIndex][12] = -1;
        // Both draw gates open once the layer is fully set up.
        TileLayerSoundManager.layerState[layerIndex][0] = 1;
        TileLayerSoundManager.layerState[layerIndex][1] = 1;
        TileLayerSoundManager.layerState[layerIndex][14] = 0;
        TileLayerSoundManager.layerState[layerIndex][13] = 0;
        TileLayerSoundManager.layerState[layerIndex][16] = 0;
        TileLayerSoundManager.layerState[layerIndex][17] = 0;
        // Mode 1 wraps that axis and mode 0 clamps its scroll; any other value does neither,
        // leaving drawTileRegion and drawLayer to trim to the map edges.
        setLayerFlag(layerIndex, 1, horizontalMode == 1);
        setLayerFlag(layerIndex, 16, horizontalMode == 0);
        setLayerFlag(layerIndex, 2, verticalMode == 1);
        setLayerFlag(layerIndex, 32, verticalMode == 0);
        setLayerFlag(layerIndex, 8, false);
    }

    /**
     * Element 5 gets the count before removal, so with one entry queued the caller sees 1, handles
     * it, and the next call reports 0 and ends its loop; an empty queue leaves elements 0..4
     * unchanged.
     */
    private static synchronized void dequeueCommand(int soundChannel, int[] commandOut) {
        commandOut[5] = TileLayerSoundManager.queueCount[soundChannel];
        if (TileLayerSoundManager.queueCount[soundChannel] > 0) {
            final int slotOffset = soundChannel * 7 * 5 + TileLayerSoundManager.queueHead[soundChannel] * 5;
            System.arraycopy(TileLayerSoundManager.cmdQueue, slotOffset, commandOut, 0, 5);
            TileLayerSoundManager.queueHead[soundChannel] = wrapIndex(TileLayerSoundManager.queueHead[soundChannel] + 1);
            --TileLayerSoundManager.queueCount[soundChannel];
        }
    }

    /**
     * Repaints one sprite frame into layer 0's cache, clipped to the dirty rectangles recorded
     * since the last reset, so a sprite can be baked into areas just cleared by fillCacheRect.
     */
    static final void drawTransformed(final SpriteFont spriteFont, final int frameIndex, final int spriteX, final int spriteY, final int transform) {
        // No dirty rectangles means nothing was cleared, so there is nowhere to paint.
        if (TileLayerSoundManager.dirtyCount == 0) {
            return;
        }
        final int[] layerInfo = TileLayerSoundManager.layerState[0];
        // The frame's bounding box relative to its anchor comes from the SpriteFont part metrics.
        int boxLeft = spriteFont.partLeft(frameIndex);
        int boxTop = spriteFont.partTop(frameIndex);
        final int frameWidth = spriteFont.partWidth(frameIndex);
        final int frameHeight = spriteFont.partHeight(frameIndex);
        // Bit 1 mirrors the box horizontally about the anchor: left 5 and width 20 become left
        // -25.
        if ((transform & 0x1) != 0x0) {
            boxLeft = -boxLeft - frameWidth;
        }
        // Bit 2 mirrors the box vertically the same way.
        if ((transform & 0x2) != 0x0) {
            boxTop = -boxTop - frameHeight;
        }
        // rotated frames swap their extents
        int boxWidth;
        int boxHeight;
        // Bit 4 rotates the already mirrored box, taking its new left from the old top and
        // swapping width and height.
        if ((transform & 0x4) != 0x0) {
            final int oldLeft = boxLeft;
            boxLeft = -boxTop - frameHeight;
            boxTop = oldLeft;
            boxWidth = frameHeight;
            boxHeight = frameWidth;
        }
        else {
            boxWidth = frameWidth;
            boxHeight = frameHeight;
        }
        // With flag 8 the caller's Y is turned into a distance from the bottom, matching what
        // setLayerOffset stores.
        final int adjustOffset = adjustOffset(0, spriteY);
        final int scrollX = layerInfo[13];
        final int scrollY = layerInfo[14];
        final boolean filledLayer = (TileLayerSoundManager.layerState[0][15] & 0x100) != 0x0;
        int cellWidth;
        int cellHeight;
        // A filled layer keeps its cell size in state[2] and [3], which initScreenLayer sets to
        // 40; tile layers use the shared metrics.
        if (filledLayer) {
            cellWidth = layerInfo[2];
            cellHeight = layerInfo[3];
        }
        else {
            cellWidth = TileLayerSoundManager.layerMetrics[2];
            cellHeight = TileLayerSoundManager.layerMetrics[5];
        }
        // Remainders are corrected for negatives so the base is the grid line at or below the
        // scroll: scroll -50 with cells of 40 gives -50 % 40 = -10, then 40 - 10 = 30, and base
        // -80.
        final int remainderX = scrollX % cellWidth;
        final int remainderY = scrollY % cellHeight;
        final int baseX = scrollX - ((remainderX < 0) ? (cellWidth + remainderX) : remainderX);
        final int baseY = scrollY - ((remainderY < 0) ? (cellHeight + remainderY) : remainderY);
        // Sprite position relative to that grid corner, which lines up with cache position cacheX.
        final int localX = spriteX - baseX;
        final int localY = adjustOffset - baseY;
        // With any wrap or filled flag a negative base is moved into the cache's range: base -80
        // with a cache width of 840 becomes 840 + (-80) = 760.
        final int wrappedBaseX = ((TileLayerSoundManager.layerState[0][15] & 0x111) != 0x0 && baseX < 0) ? (layerInfo[7] + baseX % layerInfo[7]) : baseX;
        final int wrappedBaseY = ((TileLayerSoundManager.layerState[0][15] & 0x122) != 0x0 && baseY < 0) ? (layerInfo[8] + baseY % layerInfo[8]) : baseY;
        final int cacheX = wrappedBaseX % layerInfo[7];
        final int cacheY = wrappedBaseY % layerInfo[8];
        // Pixels from cacheX to the cache's right edge; anything past them wraps to column 0 of
        // the image.
        final int edgeWidth = layerInfo[7] - cacheX;
        final int edgeHeight = layerInfo[8] - cacheY;
        final javax.microedition.lcdui.CanvasGraphics graphics = TileLayerSoundManager.layerCanvases[0][0];
        // The caller's clip is saved so it can be restored before each piece and at the end.
        final int clipX = GameController.getClipX(graphics);
        final int clipY = GameController.getClipY(graphics);
        final int clipWidth = GameController.getClipWidth(graphics);
        final int clipHeight = GameController.getClipHeight(graphics);
        // Rectangles are visited newest first, and each overlapping one triggers its own clipped
        // paints.
        for (int i = TileLayerSoundManager.dirtyCount - 1; i >= 0; --i) {
            final int[] dirtyRect = TileLayerSoundManager.dirtyRects[0][i];
            // Converts the rectangle's x into the same cacheX-relative frame as the sprite, adding
            // the cache width when it lies before cacheX.
            int rectX = dirtyRect[0] - cacheX;
            if (dirtyRect[0] < cacheX) {
                rectX += layerInfo[7];
            }
            // Horizontal overlap test between the sprite box and the rectangle; the vertical test
            // follows only when it passes.
            if (localX + boxLeft < dirtyRect[2] + rectX && localX + boxLeft + boxWidth >= rectX) {
                int rectY = dirtyRect[1] - cacheY;
                if (dirtyRect[1] < cacheY) {
                    rectY += layerInfo[8];
                }
                if (localY + boxTop < dirtyRect[3] + rectY && localY + boxTop + boxHeight >= rectY) {
                    // Up to four paints cover the wrap: the part left of the edges goes at cacheX
                    // + local, parts past an edge are shifted back by edgeWidth or edgeHeight into
                    // the image's top or left strip.
                    if (localX + boxLeft < edgeWidth) {
                        if (localY + boxTop < edgeHeight) {
                            GameController.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                            GameController.clipRect(graphics, cacheX, cacheY, edgeWidth, edgeHeight);
                            GameController.clipRect(graphics, dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
                            spriteFont.paintFrameFull(graphics, frameIndex, cacheX + localX, cacheY + localY, transform, 0, 0);
                        }
                        // The wrapped top strip exists only when cacheY is nonzero.
                        if (localY + boxTop + boxHeight >= edgeHeight && cacheY != 0) {
                            GameController.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                            GameController.clipRect(graphics, cacheX, 0, edgeWidth, cacheY);
                            GameController.clipRect(graphics, dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
                            spriteFont.paintFrameFull(graphics, frameIndex, cacheX + localX, localY - edgeHeight, transform, 0, 0);
                        }
                    }
                    // The wrapped left strip exists only when cacheX is nonzero.
                    if (localX + boxLeft + boxWidth >= edgeWidth && cacheX != 0) {
                        if (localY + boxTop < edgeHeight) {
                            GameController.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                            GameController.clipRect(graphics, 0, cacheY, cacheX, edgeHeight);
                            GameController.clipRect(graphics, dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
                            spriteFont.paintFrameFull(graphics, frameIndex, localX - edgeWidth, cacheY + localY, transform, 0, 0);
                        }
                        // Corner piece for a sprite that crosses both the right and bottom edges
                        // of the cache.
                        if (localY + boxTop + boxHeight >= edgeHeight && cacheY != 0) {
                            GameController.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                            GameController.clipRect(graphics, 0, 0, cacheX, cacheY);
                            GameController.clipRect(graphics, dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
                            spriteFont.paintFrameFull(graphics, frameIndex, localX - edgeWidth, localY - edgeHeight, transform, 0, 0);
                        }
                    }
                }
            }
        }
        // Leaves the cache canvas with the clip it had on entry.
        GameController.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    static void drawLayer(final javax.microedition.lcdui.CanvasGraphics graphics, int drawX, int drawY, final int layerIndex) {
        if (!TileLayerSoundManager.ready) {
            return;
        }
        final int screenWidth = TileLayerSoundManager.layerMetrics[0];
        final int screenHeight = TileLayerSoundManager.layerMetrics[1];
        // Index -1 draws all 32 layers in order 0 to 31, each passing its own gates.
        if (layerIndex == -1) {
            for (int j = 0; j < TileLayerSoundManager.maxLayers; ++j) {
                drawLayer(graphics, drawX, drawY, j);
            }
            return;
        }
        final int[] layerInfo = TileLayerSoundManager.layerState[layerIndex];
        if (layerInfo[0] != 1 || layerInfo[1] != 1) {
            return;
        }
        // The view includes the extra offset in [16],[17]; the colour-fill path below uses the
        // plain scroll.
        final int viewX = layerInfo[13] + layerInfo[16];
        int viewY = layerInfo[14] + layerInfo[17];
        // Cached layers update their image first and then copy from it; others paint visible tiles
        // straight onto graphics in the last branch.
        if ((TileLayerSoundManager.layerState[layerIndex][15] & 0x4) != 0x0) {
            int savedClipX = 0;
            int savedClipY = 0;
            int savedClipWidth = 0;
            int savedClipHeight = 0;
            // A null graphics is allowed: the cache is still updated and nothing is copied to the
            // screen.
            if (graphics != null) {
                savedClipX = GameController.getClipX(graphics);
                savedClipY = GameController.getClipY(graphics);
                savedClipWidth = GameController.getClipWidth(graphics);
                savedClipHeight = GameController.getClipHeight(graphics);
            }
            // Each dirty-recording layer starts a new dirty list, dropping rectangles left by
            // earlier layers.
            if ((TileLayerSoundManager.layerState[layerIndex][15] & 0x80) != 0x0) {
                TileLayerSoundManager.dirtyCount = 0;
            }
            if ((TileLayerSoundManager.layerState[layerIndex][15] & 0x100) != 0x0) {
                final int scrollX = layerInfo[13];
                final int scrollY = layerInfo[14];
                final int cachedX = layerInfo[5];
                final int cachedY = layerInfo[6];
                final int cachedRight = cachedX + layerInfo[7];
                final int cachedBottom = cachedY + layerInfo[8];
                final int cellWidth = layerInfo[2];
                final int cellHeight = layerInfo[3];
                // state[9] above 0 is the full-redraw request set by invalidateLayer and
                // initScreenLayer.
                final boolean fullRedraw = layerInfo[9] > 0;
                // Subtracting cell - 1 from negatives makes the truncating division below round
                // down: scroll -1 with cells of 40 becomes -40, so its cell starts at -40.
                final int adjustedX = (scrollX < 0) ? (scrollX - (cellWidth - 1)) : scrollX;
                final int adjustedY = (scrollY < 0) ? (scrollY - (cellHeight - 1)) : scrollY;
                // The view still overlaps the cached rectangle from [5],[6] with size [7],[8], so
                // only strips it has moved into need filling.
                if (!fullRedraw && cachedRight - 1 >= scrollX && cachedX <= scrollX + screenWidth - 1 && cachedBottom - 1 >= scrollY && cachedY <= scrollY + screenHeight - 1) {
                    // view still overlaps the cached area: clear only the newly exposed strips
                    int leftColumnWidth = 0;
                    // Width of a column strip already filled this pass, kept so the row strip does
                    // not fill the same corner again.
                    int columnWidth = 0;
                    if (scrollX < cachedX) {
                        // Moving left fills from the view's cell back to the old origin: origin 0,
                        // scroll -10 gives strip -40, width 40, and the origin moves to -40.
                        final int stripX = adjustedX / cellWidth * cellWidth;
                        final int stripY = adjustedY / cellHeight * cellHeight;
                        columnWidth = cachedX - stripX;
                        final int columnHeight = layerInfo[8];
                        layerInfo[5] = stripX;
                        fillCacheRect(layerIndex, stripX, stripY, columnWidth, columnHeight);
                        leftColumnWidth = columnWidth;
                    }
                    else if (scrollX + screenWidth >= cachedRight) {
                        final int stripY = adjustedY / cellHeight * cellHeight;
                        // Moving right fills whole cells past the cached right edge: scroll 50,
                        // screen 800, right edge 840 gives (850 - 840) / 40 + 1 = 1 cell, 40
                        // pixels.
                        columnWidth = ((scrollX + screenWidth - cachedRight) / cellWidth + 1) * cellWidth;
                        final int columnHeight = layerInfo[8];
                        layerInfo[5] = adjustedX / cellWidth * cellWidth;
                        fillCacheRect(layerIndex, cachedRight, stripY, columnWidth, columnHeight);
                    }
                    if (scrollY < cachedY) {
                        // The row strip starts past the new left column strip and spans the cache
                        // width less the column strip.
                        final int stripX = leftColumnWidth + adjustedX / cellWidth * cellWidth;
                        final int stripY = adjustedY / cellHeight * cellHeight;
                        final int rowWidth = layerInfo[7] - columnWidth;
                        layerInfo[6] = stripY;
                        fillCacheRect(layerIndex, stripX, stripY, rowWidth, cachedY - stripY);
                    }
                    else if (scrollY + screenHeight >= cachedBottom) {
                        final int stripX = leftColumnWidth + adjustedX / cellWidth * cellWidth;
                        final int rowWidth = layerInfo[7] - columnWidth;
                        // Whole rows past the cached bottom, counted the same way as the
                        // right-hand columns.
                        final int rowHeight = ((scrollY + screenHeight - cachedBottom) / cellHeight + 1) * cellHeight;
                        layerInfo[6] = adjustedY / cellHeight * cellHeight;
                        fillCacheRect(layerIndex, stripX, cachedBottom, rowWidth, rowHeight);
                    }
                    // Records 0 after a strip update and 1 after a full fill.
                    layerInfo[10] = 0;
                }
                else {
                    // No overlap or a forced redraw: the whole cache is refilled from the view's
                    // cell corner, which becomes the new origin.
                    final int originX = adjustedX / cellWidth * cellWidth;
                    final int originY = adjustedY / cellHeight * cellHeight;
                    fillCacheRect(layerIndex, originX, originY, layerInfo[7], layerInfo[8]);
                    layerInfo[5] = originX;
                    layerInfo[6] = originY;
                    if (fullRedraw) {
                        layerInfo[9] = 0;
                    }
                    layerInfo[10] = 1;
                }
            }
            else {
                // Negative views drop a full cell before dividing, so -50 becomes -90 and column
                // -2.
                final int adjustedX = (viewX < 0) ? (viewX - TileLayerSoundManager.layerMetrics[2]) : viewX;
                final int adjustedY = (viewY < 0) ? (viewY - TileLayerSoundManager.layerMetrics[5]) : viewY;
                final int firstColumn = adjustedX / TileLayerSoundManager.layerMetrics[2];
                final int firstRow = adjustedY / TileLayerSoundManager.layerMetrics[5];
                // The cache holds [7] / cell width columns, 840 / 40 = 21, so a first column of 3
                // gives a last column of 23.
                final int lastColumn = layerInfo[7] / TileLayerSoundManager.layerMetrics[2] + firstColumn - 1;
                final int lastRow = layerInfo[8] / TileLayerSoundManager.layerMetrics[5] + firstRow - 1;
                // rows that are not yet in the cached image
                int newRowTo;
                int newRowFrom;
                // Rows already cached are skipped; only the rows from newRowFrom to newRowTo entering at the
                // top or bottom are drawn.
                if (layerInfo[10] == firstRow && layerInfo[12] == lastRow) {
                    newRowTo = 0;
                    newRowFrom = 0;
                }
                else if (layerInfo[10] >= firstRow && layerInfo[12] >= lastRow) {
                    // The view moved up: the new rows run from the first row up to one above the
                    // old first, or all rows if the old range lies wholly below; cached 2..14
                    // moving to 0..12 gives new rows 0..1.
                    if (layerInfo[10] > lastRow) {
                        newRowTo = lastRow;
                        newRowFrom = firstRow;
                    }
                    else {
                        newRowTo = layerInfo[10] - 1;
                        newRowFrom = firstRow;
                    }
                }
                else if (layerInfo[12] < firstRow) {
                    // The old range lies wholly above the new one, so every row is new.
                    newRowTo = lastRow;
                    newRowFrom = firstRow;
                }
                else {
                    // The view moved down: cached 0..12 moving to 2..14 gives new rows 13..14.
                    newRowFrom = layerInfo[12] + 1;
                    newRowTo = lastRow;
                }
                // New columns are painted here only for rows already cached; the newly entering
                // rows are painted across all columns below.
                if (layerInfo[9] != firstColumn || layerInfo[11] != lastColumn) {
                    // columns that are not yet in the cached image
                    int newColumnTo;
                    int newColumnFrom;
                    // Same up/down logic as for rows: moving left paints from the first column to
                    // one before the old first, moving right paints from one past the old last.
                    if (layerInfo[9] >= firstColumn && layerInfo[11] >= lastColumn) {
                        if (layerInfo[9] > lastColumn) {
                            newColumnTo = lastColumn;
                            newColumnFrom = firstColumn;
                        }
                        else {
                            newColumnTo = layerInfo[9] - 1;
                            newColumnFrom = firstColumn;
                        }
                    }
                    else if (layerInfo[11] < firstColumn) {
                        newColumnTo = lastColumn;
                        newColumnFrom = firstColumn;
                    }
                    else {
                        newColumnFrom = layerInfo[11] + 1;
                        newColumnTo = lastColumn;
                    }
                    // Spans passed to drawTileRegion are counts minus one, so rows 0..12 give a
                    // span of 12; the newly entering rows are taken off here.
                    int cachedRowSpan = lastRow - firstRow;
                    int cachedRowFrom;
                    // Moving up puts the new rows at the top, so cached rows start after them;
                    // otherwise cached rows start at the first row.
                    if (layerInfo[10] == firstRow && layerInfo[12] == lastRow) {
                        cachedRowFrom = firstRow;
                    }
                    else if (layerInfo[10] >= firstRow && layerInfo[12] >= lastRow) {
                        cachedRowSpan -= newRowTo - newRowFrom + 1;
                        cachedRowFrom = firstRow + (newRowTo - newRowFrom + 1);
                    }
                    else {
                        cachedRowSpan -= newRowTo - newRowFrom + 1;
                        cachedRowFrom = firstRow;
                    }
                    // A negative span means every visible row is new and the row pass below covers
                    // the new columns too.
                    if (cachedRowSpan >= 0) {
                        drawTileRegion(TileLayerSoundManager.layerCanvases[layerIndex][0], layerIndex, newColumnFrom, cachedRowFrom, newColumnTo - newColumnFrom, cachedRowSpan, 0, 0);
                    }
                    layerInfo[9] = firstColumn;
                    layerInfo[11] = lastColumn;
                }
                // Paints the newly entering rows across every visible column, then records the new
                // row range.
                if (layerInfo[10] != firstRow || layerInfo[12] != lastRow) {
                    drawTileRegion(TileLayerSoundManager.layerCanvases[layerIndex][0], layerIndex, firstColumn, newRowFrom, lastColumn - firstColumn, newRowTo - newRowFrom, 0, 0);
                    layerInfo[10] = firstRow;
                    layerInfo[12] = lastRow;
                }
            }
            if (graphics != null) {
                int startX;
                // Without wrap or fill flags the view is kept inside the map and drawX is shifted
                // instead: a view of -30 copies from 0 and draws 30 pixels further right, so the
                // map edge stays where it belongs.
                if ((TileLayerSoundManager.layerState[layerIndex][15] & 0x111) == 0x0) {
                    if (viewX < 0) {
                        startX = 0;
                        drawX -= viewX;
                    }
                    else if (viewX > layerInfo[5] - screenWidth) {
                        drawX -= viewX - (layerInfo[5] - screenWidth);
                        startX = layerInfo[5] - screenWidth;
                    }
                    else {
                        startX = viewX;
                    }
                }
                else {
                    // Wrapping layers only need a nonnegative start before taking it modulo the
                    // cache size.
                    startX = viewX;
                    while (startX < 0) {
                        startX += layerInfo[7];
                    }
                }
                // Same clamping and wrapping for the vertical axis, adjusting viewY itself.
                if ((TileLayerSoundManager.layerState[layerIndex][15] & 0x122) == 0x0) {
                    if (viewY < 0) {
                        drawY -= viewY;
                        viewY = 0;
                    }
                    else if (viewY > layerInfo[6] - screenHeight) {
                        drawY -= viewY - (layerInfo[6] - screenHeight);
                        viewY = layerInfo[6] - screenHeight;
                    }
                }
                else {
                    while (viewY < 0) {
                        viewY += layerInfo[8];
                    }
                }
                // Cache positions of the view's corners: a start of 100 with a screen of 800 in a
                // cache of 840 gives left 100 and right 900 % 840 = 60.
                final int cacheLeft = startX % layerInfo[7];
                final int cacheTop = viewY % layerInfo[8];
                final int cacheRight = (startX + screenWidth) % layerInfo[7];
                final int cacheBottom = (viewY + screenHeight) % layerInfo[8];
                // Every piece is drawn with the caller's clip restored first, because
                // drawCachePiece narrows it.
                GameController.setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                // the cached image wraps around, so the view may need up to four pieces
                if (cacheRight > cacheLeft) {
                    // Right past left means no horizontal wrap; a bottom at or above the top means
                    // the view crosses the image's bottom edge.
                    if (cacheBottom > cacheTop) {
                        drawCachePiece(graphics, layerIndex, cacheLeft, cacheTop, screenWidth, screenHeight, drawX, drawY, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    }
                    else {
                        drawCachePiece(graphics, layerIndex, cacheLeft, cacheTop, screenWidth, screenHeight - cacheBottom, drawX, drawY, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                        GameController.setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                        drawCachePiece(graphics, layerIndex, cacheLeft, 0, screenWidth, cacheBottom, drawX, drawY + (screenHeight - cacheBottom), savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    }
                }
                else if (cacheBottom > cacheTop) {
                    // Horizontal wrap only: with left 100 and right 60 the pieces are 740 pixels
                    // from x 100 and 60 pixels from x 0, together the 800-pixel screen.
                    drawCachePiece(graphics, layerIndex, cacheLeft, cacheTop, screenWidth - cacheRight, screenHeight, drawX, drawY, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    GameController.setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    drawCachePiece(graphics, layerIndex, 0, cacheTop, cacheRight, screenHeight, drawX + (screenWidth - cacheRight), drawY, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                }
                else {
                    // Both axes wrap, so the view is stitched from four pieces, each placed where
                    // its share of the screen begins.
                    drawCachePiece(graphics, layerIndex, cacheLeft, cacheTop, screenWidth - cacheRight, screenHeight - cacheBottom, drawX, drawY, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    GameController.setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    drawCachePiece(graphics, layerIndex, cacheLeft, 0, screenWidth - cacheRight, cacheBottom, drawX, screenHeight - cacheBottom + drawY, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    GameController.setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    drawCachePiece(graphics, layerIndex, 0, cacheTop, cacheRight, screenHeight - cacheBottom, screenWidth - cacheRight + drawX, drawY, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    GameController.setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    drawCachePiece(graphics, layerIndex, 0, 0, cacheRight, cacheBottom, drawX + (screenWidth - cacheRight), drawY + (screenHeight - cacheBottom), savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                }
                GameController.setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            }
        }
        else if (graphics != null) {
            // Uncached layers draw straight to graphics; negative views are rounded down as in the
            // cache path above.
            final int adjustedX = (viewX < 0) ? (viewX - TileLayerSoundManager.layerMetrics[2]) : viewX;
            final int adjustedY = (viewY < 0) ? (viewY - TileLayerSoundManager.layerMetrics[5]) : viewY;
            final int firstColumn = adjustedX / TileLayerSoundManager.layerMetrics[2];
            final int firstRow = adjustedY / TileLayerSoundManager.layerMetrics[5];
            // Column count is the screen in whole cells, plus one when a partial cell remains: 800
            // / 40 = 20 with nothing left over gives 20.
            final int fullColumns = screenWidth / TileLayerSoundManager.layerMetrics[2];
            final int columnCount = (TileLayerSoundManager.layerMetrics[2] * fullColumns < screenWidth) ? (fullColumns + 1) : fullColumns;
            final int fullRows = screenHeight / TileLayerSoundManager.layerMetrics[5];
            // Cell count doubles as the inclusive span, so one extra column and row are drawn; the
            // pixel origin puts the first cell at its screen place, so view 50 gives column 1
            // drawn at 40 - 50 = -10.
            drawTileRegion(graphics, layerIndex, firstColumn, firstRow, columnCount, (TileLayerSoundManager.layerMetrics[5] * fullRows < screenHeight) ? (fullRows + 1) : fullRows, TileLayerSoundManager.layerMetrics[2] * firstColumn - viewX + drawX, TileLayerSoundManager.layerMetrics[5] * firstRow - viewY + drawY);
        }
    }

    /**
     * Paints cells from (tileColumn, tileRow) over columnSpan + 1 columns and rowSpan + 1 rows, at
     * pixelX/pixelY on graphics, or at the matching spot of the wrapping cache when flag 4 is set.
     */
    private static void drawTileRegion(final javax.microedition.lcdui.CanvasGraphics graphics, final int layerIndex, int tileColumn, int tileRow, int columnSpan, int rowSpan, int pixelX, int pixelY) {
        final boolean intoCache = (TileLayerSoundManager.layerState[layerIndex][15] & 0x4) != 0x0;
        final boolean wrapColumns = (TileLayerSoundManager.layerState[layerIndex][15] & 0x1) != 0x0;
        final boolean wrapRows = (TileLayerSoundManager.layerState[layerIndex][15] & 0x2) != 0x0;
        final int mapColumns = TileLayerSoundManager.layerState[layerIndex][2];
        final int mapRows = TileLayerSoundManager.layerState[layerIndex][3];
        final int cellWidth = TileLayerSoundManager.layerMetrics[2];
        final int cellHeight = TileLayerSoundManager.layerMetrics[5];
        final int cellTotal = mapColumns * mapRows;
        if (intoCache) {
            // Cache position is the cell's pixel position modulo the cache size: column 25 lands
            // at 1000 % 840 = 160, and column -2 gives -80, moved to 760.
            pixelX = TileLayerSoundManager.layerMetrics[2] * tileColumn % TileLayerSoundManager.layerState[layerIndex][7] + pixelX;
            pixelY = TileLayerSoundManager.layerMetrics[5] * tileRow % TileLayerSoundManager.layerState[layerIndex][8] + pixelY;
            if (pixelX < 0) {
                pixelX += TileLayerSoundManager.layerState[layerIndex][7];
            }
            if (pixelY < 0) {
                pixelY += TileLayerSoundManager.layerState[layerIndex][8];
            }
        }
        // Wrapping maps any column into the map range; 52 columns in a 50-column map becomes
        // column 2.
        if (wrapColumns) {
            while (tileColumn < 0) {
                tileColumn += mapColumns;
            }
            while (tileColumn >= mapColumns) {
                tileColumn -= mapColumns;
            }
        }
        else if ((TileLayerSoundManager.layerState[layerIndex][15] & 0x10) == 0x0) {
            // A start left of the map is trimmed: the pixel start moves right by the skipped cells
            // and the span shrinks by them.
            if (tileColumn < 0) {
                pixelX -= tileColumn * cellWidth;
                columnSpan += tileColumn;
                tileColumn = 0;
                if (intoCache && pixelX >= TileLayerSoundManager.layerState[layerIndex][7]) {
                    pixelX = 0;
                }
            }
            // The span is cut at the map's last column: 50 columns, start 45 and span 10 become
            // span 4, columns 45..49.
            if (tileColumn + columnSpan >= mapColumns) {
                columnSpan = mapColumns - tileColumn - 1;
            }
            if (columnSpan < 0) {
                return;
            }
        }
        if (wrapRows) {
            while (tileRow < 0) {
                tileRow += mapRows;
            }
            while (tileRow >= mapRows) {
                tileRow -= mapRows;
            }
        }
        else if ((TileLayerSoundManager.layerState[layerIndex][15] & 0x20) == 0x0) {
            if (tileRow < 0) {
                pixelY -= tileRow * cellHeight;
                rowSpan += tileRow;
                tileRow = 0;
                if (intoCache && pixelY >= TileLayerSoundManager.layerState[layerIndex][8]) {
                    pixelY = 0;
                }
            }
            if (tileRow + rowSpan >= mapRows) {
                rowSpan = mapRows - tileRow - 1;
            }
            if (rowSpan < 0) {
                return;
            }
        }
        int cursorY = pixelY;
        int cursorX = pixelX;
        // The post-decrement test runs each loop rowSpan+1 and columnSpan+1 times.
        while (rowSpan-- >= 0) {
            int currentColumn = tileColumn;
            int columnsLeft = columnSpan;
            cursorX = pixelX;
            while (columnsLeft-- >= 0) {
                // Cells are stored row by row, so cell index is column plus row times map columns.
                final int cellIndex = currentColumn + tileRow * mapColumns;
                // Indexes past the map are skipped, so short tile data draws nothing for its
                // end.
                if (cellIndex < cellTotal) {
                    final int tile = getTile(layerIndex, 0, cellIndex, false);
                    // 255 marks an empty cell
                    if (tile != 255) {
                        int flipBits;
                        if (TileLayerSoundManager.layerTiles[layerIndex][1] == null) {
                            flipBits = 0;
                        }
                        else {
                            flipBits = getTile(layerIndex, 1, cellIndex, false);
                        }
                        // The second tile table holds flip bits; in transformed mode a flipped
                        // tile is moved one tile over to keep it in its cell.
                        if (TileLayerSoundManager.layerDrawers[layerIndex].getTileDrawMode() == 0) {
                            TileLayerSoundManager.layerDrawers[layerIndex].paintPart(graphics, tile, cursorX, cursorY, flipBits);
                        }
                        else {
                            final int flippedX = ((flipBits & 1) != 0) ? (cursorX + cellWidth) : cursorX;
                            final int flippedY = ((flipBits & 2) != 0) ? (cursorY + cellHeight) : cursorY;
                            TileLayerSoundManager.layerDrawers[layerIndex].paintFrameFull(graphics, tile, flippedX, flippedY, flipBits, 0, 0);
                        }
                    }
                }
                // Moving to the next column ends the row at the map edge unless columns wrap, and
                // wraps the cache cursor back to x 0.
                cursorX += cellWidth;
                ++currentColumn;
                if (currentColumn >= mapColumns) {
                    if (!wrapColumns) {
                        break;
                    }
                    currentColumn = 0;
                }
                // Once the cursor passes the cache's right edge, the next cell goes at x 0,
                // matching the image's wraparound.
                if (intoCache && cursorX >= TileLayerSoundManager.layerState[layerIndex][7]) {
                    cursorX = 0;
                }
            }
            cursorY += cellHeight;
            ++tileRow;
            if (tileRow >= mapRows) {
                if (!wrapRows) {
                    break;
                }
                tileRow = 0;
            }
            if (intoCache && cursorY >= TileLayerSoundManager.layerState[layerIndex][8]) {
                cursorY = 0;
            }
        }
        // After the loops the cursors stand one cell past the last one painted; a cursor at or
        // before its start means the area wrapped round the image.
        if ((TileLayerSoundManager.layerState[layerIndex][15] & 0x80) != 0x0) {
            // record the painted area, split where it wraps around the cached image
            int wrappedWidth;
            // Wrapped columns split the width: 3 cells from 760 in an 840 cache end at 40, giving
            // 80 pixels from 760 and 40 pixels from 0.
            if (cursorX > pixelX) {
                wrappedWidth = 0;
            }
            else {
                wrappedWidth = cursorX;
                cursorX = TileLayerSoundManager.layerState[layerIndex][7];
            }
            int endY;
            // When rows did not wrap, cursorY is zeroed so the rectangles for the wrapped bottom
            // part are skipped.
            if (cursorY > pixelY) {
                endY = cursorY;
                cursorY = 0;
            }
            else {
                endY = TileLayerSoundManager.layerState[layerIndex][8];
            }
            // Pass 0 is the main rectangle, 1 the part wrapped to x 0, 2 the part wrapped to y 0
            // and 3 the corner; each is added only if its wrapped size is nonzero.
            for (int i = 0; i < 4; ++i) {
                if (((i != 1 && i != 3) || wrappedWidth != 0) && ((i != 2 && i != 3) || cursorY != 0)) {
                    addDirtyRect(layerIndex, (i == 0 || i == 2) ? pixelX : 0, (i == 0 || i == 1) ? pixelY : 0, (i == 0 || i == 2) ? (cursorX - pixelX) : wrappedWidth, (i == 0 || i == 1) ? (endY - pixelY) : cursorY);
                }
            }
        }
    }

    private static void drawCachePiece(final javax.microedition.lcdui.CanvasGraphics graphics, final int layerIndex, final int sourceX, final int sourceY, final int pieceWidth, final int pieceHeight, final int targetX, final int targetY, final int savedClipX, final int savedClipY, final int savedClipWidth, final int savedClipHeight) {
        // Pieces wholly outside the caller's saved clip are skipped without touching the clip.
        if (targetX > savedClipX + savedClipWidth || targetY > savedClipY + savedClipHeight || targetX + pieceWidth < savedClipX || targetY + pieceHeight < savedClipY) {
            return;
        }
        GameController.clipRect(graphics, targetX, targetY, pieceWidth, pieceHeight);
        // The whole cache image is drawn shifted so that (sourceX, sourceY) falls on (targetX,
        // targetY), and the clip set just above limits it to this piece: source 100 at target 0
        // draws the image at -100.
        GameController.drawImage(graphics, TileLayerSoundManager.layerImages[layerIndex][0], targetX - sourceX, targetY - sourceY);
    }

    static void setSoundData(final byte[] soundBytes, final int format, final int soundId) {
        // Empty or null data is ignored, so an existing entry for this id is kept.
        if (!TileLayerSoundManager.initialized || soundBytes == null || soundBytes.length <= 0) {
            return;
        }
        TileLayerSoundManager.soundData[soundId] = soundBytes;
        TileLayerSoundManager.soundFormat[soundId] = format;
    }

    static void init() {
        TileLayerSoundManager.players = new javax.microedition.media.Player[TileLayerSoundManager.channelCount];
        TileLayerSoundManager.playingId = new int[TileLayerSoundManager.channelCount];
        TileLayerSoundManager.playPriority = new int[TileLayerSoundManager.channelCount];
        TileLayerSoundManager.playerState = new int[TileLayerSoundManager.channelCount];
        TileLayerSoundManager.playArg = new int[TileLayerSoundManager.channelCount];
        TileLayerSoundManager.loopCount = new int[TileLayerSoundManager.channelCount];
        // 70 ints is 2 channels times 7 slots times 5 fields.
        TileLayerSoundManager.cmdQueue = new int[70];
        TileLayerSoundManager.queueHead = new int[TileLayerSoundManager.channelCount];
        TileLayerSoundManager.queueCount = new int[TileLayerSoundManager.channelCount];
        TileLayerSoundManager.pendingCmd = new int[6];
        for (int i = 0; i < TileLayerSoundManager.channelCount; ++i) {
            TileLayerSoundManager.playingId[i] = -1;
            TileLayerSoundManager.queueHead[i] = 0;
            TileLayerSoundManager.queueCount[i] = 0;
        }
        // 35 slots make sound ids 0 to 34 valid.
        TileLayerSoundManager.soundSlots = 35;
        TileLayerSoundManager.soundData = new byte[TileLayerSoundManager.soundSlots][];
        TileLayerSoundManager.soundFormat = new int[TileLayerSoundManager.soundSlots];
        // The flag is raised before the worker starts, so its first pass already processes
        // commands.
        TileLayerSoundManager.initialized = true;
        TileLayerSoundManager.instance = new TileLayerSoundManager();
        (TileLayerSoundManager.worker = new Thread(TileLayerSoundManager.instance)).start();
    }

    static void startThread() {
        // Starts the worker only when it exists and is not running.
        if (TileLayerSoundManager.worker != null && !TileLayerSoundManager.worker.isAlive()) {
            TileLayerSoundManager.worker.start();
        }
    }

    private static void processCommands() {
        synchronized (TileLayerSoundManager.class) {
            // Claims the busy flag under the lock; a second caller returns without doing anything
            // and leaves the queue to the pass in progress.
            if (!TileLayerSoundManager.initialized || TileLayerSoundManager.busy) {
                return;
            }
            TileLayerSoundManager.busy = true;
        }
        for (int i = 0; i < TileLayerSoundManager.channelCount; ++i) {
            dequeueCommand(i, TileLayerSoundManager.pendingCmd);
            if (TileLayerSoundManager.pendingCmd[5] > 0) {
                boolean playing = false;
                // A channel marked started whose player is no longer playing has finished its
                // sound, so it drops to 1 and a new play is not turned away by the priority test
                // in startPlayer.
                if (TileLayerSoundManager.playerState[i] == 2) {
                    try {
                        playing = isPlaying(i);
                    }
                    catch (Exception ex) {}
                    if (!playing) {
                        TileLayerSoundManager.playerState[i] = 1;
                    }
                }
                // All queued commands of the channel are handled in this one pass, oldest first.
                while (TileLayerSoundManager.pendingCmd[5] > 0) {
                    try {
                        switch (TileLayerSoundManager.pendingCmd[0]) {
                            case 1: {
                                // Kind 1 loads and prefetches the sound without starting it.
                                startPlayer(i, TileLayerSoundManager.pendingCmd[1], TileLayerSoundManager.pendingCmd[2]);
                                break;
                            }
                            case 2: {
                                releasePlayer(i);
                                break;
                            }
                            case 3: {
                                final int soundId = TileLayerSoundManager.pendingCmd[1];
                                final int soundPriority = TileLayerSoundManager.pendingCmd[2];
                                final int playCount = TileLayerSoundManager.pendingCmd[4];
                                final int extraArg = TileLayerSoundManager.pendingCmd[3];
                                // While sound is suspended, play commands are consumed and
                                // dropped, not kept for later.
                                if (GameController.soundSuspended) {
                                    break;
                                }
                                startPlayer(i, soundId, soundPriority);
                                // Starts only a freshly prefetched player; if startPlayer kept a
                                // started sound with the same id, the state is still 2 and the
                                // running sound carries on without a restart.
                                if (GameController.soundSuspended || TileLayerSoundManager.playerState[i] != 1 || TileLayerSoundManager.players[i] == null) {
                                    break;
                                }
                                // a loop count of 0 means loop forever
                                if (playCount == 0) {
                                    // MMAPI takes -1 as looping without end.
                                    TileLayerSoundManager.players[i].setLoopCount(-1);
                                }
                                else {
                                    TileLayerSoundManager.players[i].setLoopCount(playCount);
                                }
                                TileLayerSoundManager.players[i].start();
                                TileLayerSoundManager.playerState[i] = 2;
                                TileLayerSoundManager.playArg[i] = extraArg;
                                TileLayerSoundManager.loopCount[i] = playCount;
                                TileLayerSoundManager.playPriority[i] = soundPriority;
                                TileLayerSoundManager.playingId[i] = soundId;
                                break;
                            }
                            case 4: {
                                // Kind 4 stops and then fully releases the player, so the next
                                // play builds a new one.
                                if (TileLayerSoundManager.players[i] != null) {
                                    TileLayerSoundManager.players[i].stop();
                                    TileLayerSoundManager.playerState[i] = 1;
                                    releasePlayer(i);
                                    break;
                                }
                                break;
                            }
                            case 5: {
                                // Kind 5 pauses only a started player, marking it 3 so kind 6 can
                                // resume it.
                                if (TileLayerSoundManager.playerState[i] == 2 && TileLayerSoundManager.players[i] != null) {
                                    TileLayerSoundManager.players[i].stop();
                                    TileLayerSoundManager.playerState[i] = 3;
                                    break;
                                }
                                break;
                            }
                            case 6: {
                                // Kind 6 resumes only a player paused by kind 5.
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
                    // Exceptions from the player are swallowed above, so a failing command still
                    // moves the loop on to the next one.
                    dequeueCommand(i, TileLayerSoundManager.pendingCmd);
                }
            }
        }
        // Released without the lock; the field is volatile so the next caller sees the release.
        TileLayerSoundManager.busy = false;
    }

    static void stopAll() {
        for (int i = 0; i < TileLayerSoundManager.channelCount; ++i) {
            stopChannel(i);
        }
        // While sound is suspended the stops are run at once on the calling thread, unless the
        // worker is mid-pass, in which case that pass picks them up.
        if (GameController.soundSuspended) {
            processCommands();
        }
    }

    static void onIdle() {
    }

    static void allocate() {
        final int[] layerMetrics = new int[8];
        // Cells are 40 by 40; entries 4 and 7 stay 0.
        layerMetrics[2] = 40;
        layerMetrics[4] = 0;
        layerMetrics[5] = 40;
        layerMetrics[7] = 0;
        TileLayerSoundManager.layerMetrics = layerMetrics;
        // Every per-layer table is sized for maxLayers, and each dirty list has dirtyRectsPerLayer
        // entries of four ints.
        TileLayerSoundManager.layerState = new int[TileLayerSoundManager.maxLayers][18];
        TileLayerSoundManager.layerImages = new javax.microedition.lcdui.BitmapImage[TileLayerSoundManager.maxLayers][1];
        TileLayerSoundManager.layerCanvases = new javax.microedition.lcdui.CanvasGraphics[TileLayerSoundManager.maxLayers][1];
        TileLayerSoundManager.layerTiles = new byte[TileLayerSoundManager.maxLayers][2][];
        TileLayerSoundManager.layerDrawers = new SpriteFont[TileLayerSoundManager.maxLayers];
        TileLayerSoundManager.dirtyRects = new int[TileLayerSoundManager.maxLayers][TileLayerSoundManager.dirtyRectsPerLayer][4];
        // Screen size is set last, just before ready opens the layer methods.
        TileLayerSoundManager.layerMetrics[0] = 800;
        TileLayerSoundManager.layerMetrics[1] = 480;
        TileLayerSoundManager.ready = true;
    }

    static void initScreenLayer() {
        if (!TileLayerSoundManager.ready) {
            return;
        }
        resetLayer(0);
        // In a filled layer these two slots hold the cell size used by drawLayer and
        // drawTransformed, not map dimensions.
        TileLayerSoundManager.layerState[0][2] = 40;
        TileLayerSoundManager.layerState[0][3] = 40;
        // Colour 0 is what fillCacheRect paints exposed strips with.
        TileLayerSoundManager.layerState[0][4] = 0;
        // The cache is the screen plus one 40-pixel cell each way, 840 by 520.
        TileLayerSoundManager.layerState[0][7] = TileLayerSoundManager.layerMetrics[0] + 40;
        TileLayerSoundManager.layerState[0][8] = TileLayerSoundManager.layerMetrics[1] + 40;
        final int cacheWidth = TileLayerSoundManager.layerState[0][7];
        // The image is at least the 800 by 480 screen, so with these sizes it stays 840 by 520.
        final int imageWidth = (cacheWidth < 800) ? 800 : cacheWidth;
        final int cacheHeight = TileLayerSoundManager.layerState[0][8];
        final int imageHeight = (cacheHeight < 480) ? 480 : cacheHeight;
        TileLayerSoundManager.layerImages[0][0] = javax.microedition.lcdui.BitmapImage.createBlank(imageWidth, imageHeight);
        TileLayerSoundManager.layerCanvases[0][0] = TileLayerSoundManager.layerImages[0][0].getGraphics();
        // Flag 256 sends drawLayer down the colour-fill path, and 128 makes each fill record its
        // rectangle for drawTransformed.
        setLayerFlag(0, 64, true);
        setLayerFlag(0, 128, true);
        setLayerFlag(0, 4, true);
        setLayerFlag(0, 256, true);
        // state[9] = 1 asks the first drawLayer for a full fill; the cache origin starts at 0,0.
        TileLayerSoundManager.layerState[0][9] = 1;
        TileLayerSoundManager.layerState[0][10] = 0;
        TileLayerSoundManager.layerState[0][5] = 0;
        TileLayerSoundManager.layerState[0][6] = 0;
        TileLayerSoundManager.layerState[0][0] = 1;
        TileLayerSoundManager.layerState[0][1] = 1;
        TileLayerSoundManager.layerState[0][14] = 0;
        TileLayerSoundManager.layerState[0][13] = 0;
    }

    private static final int adjustOffset(final int layerIndex, final int offsetY) {
        // With flag 8, Y counts up from the bottom: a map 2000 pixels tall on a 480-pixel screen
        // turns 0 into 1520. Applying it twice gives back the original value.
        return ((TileLayerSoundManager.layerState[layerIndex][15] & 0x8) != 0x0) ? (TileLayerSoundManager.layerState[layerIndex][6] - TileLayerSoundManager.layerMetrics[1] - offsetY) : offsetY;
    }

    static final void setLayerOffset(final int layerIndex, final int offsetX, final int offsetY) {
        // Stores the scroll, then clamps it when flag 16 or 32 is set.
        TileLayerSoundManager.layerState[layerIndex][13] = offsetX;
        TileLayerSoundManager.layerState[layerIndex][14] = adjustOffset(layerIndex, offsetY);
        // Horizontal clamping keeps the view inside the map width in [5]: width 2000 and x 1300
        // give 1300 + 800 >= 2000, so x becomes 1199.
        if ((TileLayerSoundManager.layerState[layerIndex][15] & 0x10) != 0x0) {
            if (TileLayerSoundManager.layerState[layerIndex][13] < 0) {
                TileLayerSoundManager.layerState[layerIndex][13] = 0;
            }
            else if (TileLayerSoundManager.layerState[layerIndex][13] + TileLayerSoundManager.layerMetrics[0] >= TileLayerSoundManager.layerState[layerIndex][5]) {
                TileLayerSoundManager.layerState[layerIndex][13] = TileLayerSoundManager.layerState[layerIndex][5] - TileLayerSoundManager.layerMetrics[0] - 1;
            }
        }
        // Vertical clamping works the same against the map height in [6].
        if ((TileLayerSoundManager.layerState[layerIndex][15] & 0x20) != 0x0) {
            if (TileLayerSoundManager.layerState[layerIndex][14] < 0) {
                TileLayerSoundManager.layerState[layerIndex][14] = 0;
            }
            else if (TileLayerSoundManager.layerState[layerIndex][14] + TileLayerSoundManager.layerMetrics[1] >= TileLayerSoundManager.layerState[layerIndex][6]) {
                TileLayerSoundManager.layerState[layerIndex][14] = TileLayerSoundManager.layerState[layerIndex][6] - TileLayerSoundManager.layerMetrics[1] - 1;
            }
        }
    }

    /**
     * Appends the rectangle at position dirtyCount in this layer's list.
     */
    private static final void addDirtyRect(final int layerIndex, final int rectX, final int rectY, final int rectWidth, final int rectHeight) {
        // There is no bound: a layer has room for 6 rects, while fillCacheRect adds up to 4 per call
        // and dirtyCount is shared by all layers and is only reset at the start of a layer draw.
        TileLayerSoundManager.dirtyRects[layerIndex][TileLayerSoundManager.dirtyCount][0] = rectX;
        TileLayerSoundManager.dirtyRects[layerIndex][TileLayerSoundManager.dirtyCount][1] = rectY;
        TileLayerSoundManager.dirtyRects[layerIndex][TileLayerSoundManager.dirtyCount][2] = rectWidth;
        TileLayerSoundManager.dirtyRects[layerIndex][TileLayerSoundManager.dirtyCount][3] = rectHeight;
        ++TileLayerSoundManager.dirtyCount;
    }

    /**
     * Fills a rectangle given in layer pixels with the layer's colour, wrapping it onto the cache
     * image in up to four pieces, and records each piece as dirty so drawTransformed can repaint
     * sprites there.
     */
    private static void fillCacheRect(final int layerIndex, int fillX, int fillY, int fillWidth, int fillHeight) {
        final javax.microedition.lcdui.CanvasGraphics graphics = TileLayerSoundManager.layerCanvases[layerIndex][0];
        graphics.setColor(TileLayerSoundManager.layerState[layerIndex][4]);
        final int cacheWidth = TileLayerSoundManager.layerState[layerIndex][7];
        final int cacheHeight = TileLayerSoundManager.layerState[layerIndex][8];
        // Coordinates are reduced modulo the cache size and corrected for negative remainders, so
        // -40 in an 840-wide cache becomes 800.
        int wrappedX = fillX % cacheWidth;
        if (wrappedX < 0) {
            wrappedX += cacheWidth;
        }
        int wrappedY = fillY % cacheHeight;
        if (wrappedY < 0) {
            wrappedY += cacheHeight;
        }
        // A fill past the right edge puts its overflow at x 0: x 800, width 80 and full height in
        // an 840 by 520 cache give a 40 by 520 piece at 0,0 and leave 40 pixels for the main piece
        // at 800.
        if (wrappedX + fillWidth > cacheWidth) {
            if (wrappedY + fillHeight > cacheHeight) {
                // Overflow past both edges first fills the corner piece at 0,0.
                GameController.fillRect(graphics, 0, 0, wrappedX + fillWidth - cacheWidth, wrappedY + fillHeight - cacheHeight);
                addDirtyRect(layerIndex, 0, 0, wrappedX + fillWidth - cacheWidth, wrappedY + fillHeight - cacheHeight);
                // fillX and fillY are reused as the heights and widths of the pieces not yet filled.
                fillX = cacheHeight - wrappedY;
            }
            else {
                // No vertical overflow, so the left-edge piece takes the full height.
                fillX = fillHeight;
            }
            GameController.fillRect(graphics, 0, wrappedY, wrappedX + fillWidth - cacheWidth, fillX);
            addDirtyRect(layerIndex, 0, wrappedY, wrappedX + fillWidth - cacheWidth, fillX);
            // fillY now holds the width left before the right edge.
            fillY = cacheWidth - wrappedX;
        }
        else {
            // No horizontal overflow, so the whole width stays in place.
            fillY = fillWidth;
        }
        // Overflow past the bottom edge goes to y 0 with the width already cut to the right edge,
        // and the main piece keeps only the height above the edge.
        if (wrappedY + fillHeight > cacheHeight) {
            GameController.fillRect(graphics, wrappedX, 0, fillY, wrappedY + fillHeight - cacheHeight);
            addDirtyRect(layerIndex, wrappedX, 0, fillY, wrappedY + fillHeight - cacheHeight);
            fillHeight = cacheHeight - wrappedY;
            fillWidth = fillY;
        }
        else {
            fillWidth = fillY;
        }
        // The main piece, from the wrapped position, is filled and recorded last.
        GameController.fillRect(graphics, wrappedX, wrappedY, fillWidth, fillHeight);
        addDirtyRect(layerIndex, wrappedX, wrappedY, fillWidth, fillHeight);
    }

    private static void startPlayer(final int soundChannel, final int soundId, final int soundPriority) {
        // keep a playing sound unless the new one ranks lower or equal, and do not reload the same sound
        if ((TileLayerSoundManager.playerState[soundChannel] == 2 && TileLayerSoundManager.playPriority[soundChannel] < soundPriority) || (TileLayerSoundManager.playingId[soundChannel] == soundId && TileLayerSoundManager.playerState[soundChannel] != 0)) {
            return;
        }
        // Any old player is closed first, so a new one is created from the stored bytes.
        releasePlayer(soundChannel);
        if (TileLayerSoundManager.players[soundChannel] == null) {
            // Without data for the id the channel stays released, at state 0 with id -1.
            if (TileLayerSoundManager.soundData[soundId] == null) {
                return;
            }
            final ByteArrayInputStream stream = new ByteArrayInputStream(TileLayerSoundManager.soundData[soundId]);
            // The format is set globally just before creating the player, so the player for this
            // id is built with it.
            GameController.setSoundFormat(TileLayerSoundManager.soundFormat[soundId]);
            TileLayerSoundManager.players[soundChannel] = javax.microedition.media.Manager.createPlayer(stream);
        }
        if (TileLayerSoundManager.players[soundChannel] != null) {
            // Prefetching here lets the caller start the player right away; state 1 tells
            // processCommands it is ready.
            TileLayerSoundManager.players[soundChannel].prefetch();
            TileLayerSoundManager.playerState[soundChannel] = 1;
            TileLayerSoundManager.playingId[soundChannel] = soundId;
        }
    }

    static void playSound(final int soundChannel, final int soundId, final int soundPriority) {
        if (soundId < 0) {
            return;
        }
        // Queues a play with extra argument 100 and play count 1, so the sound plays once;
        // negative ids are ignored.
        enqueueCommand(soundChannel, 3, soundId, soundPriority, 100, 1);
    }

    @Override
    public final void run() {
        // Polls the queues until the worker field is cleared.
        while (TileLayerSoundManager.worker != null) {
            processCommands();
            try {
                // 40 ms between passes sets how soon queued commands take effect.
                Thread.sleep(40L);
            }
            catch (Exception ex) {}
        }
    }
}
