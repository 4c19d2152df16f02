package com.solsatra.android.GAND.GloftMOTR;

import javax.microedition.lcdui.CanvasGraphics;
import javax.microedition.lcdui.BitmapImage;

public final class SpriteFont
{
  public static int textWidth;
  public static int textHeight;
  private static final int COMP_BYTE = 22018;
  private static final int COMP_RUN_BYTE = 22258;
  private static final int COMP_RUN_SHORT = 10225;
  private static final int COMP_PACK = -23198;
  private static final int COMP_MOD_BYTE = 25840;
  private static final int COMP_MOD_BYTE_REG = -22976;
  private static short[][] slotKeys;
  private static int[] slotCursors;
  private static int[] slotSizes;
  private static SpriteFont[][] slotOwners;
  private static int savedPalette;
  private static short[] wrapBuffer;
  static int[] pixelBufferA;
  static int[] pixelBufferB;
  private static int boundsMinX;
  private static int boundsMinY;
  private static int boundsMaxX;
  private static int boundsMaxY;
  private static int textStart = -1;
  private static int textEnd = -1;
  private static int maxChars = -1;
  private static int measuring = 0;
  private static int[] rotateMap = { 0, 2, 1, 3, 5, 7, 4, 6 };
  private static int[] mirrorXMap = { 1, 0, 3, 2, 6, 7, 4, 5 };
  private static int[] mirrorYMap = { 2, 3, 0, 1, 5, 4, 7, 6 };
  private static int[] transposeMap = { 4, 5, 6, 7, 3, 2, 1, 0 };
  private static int[] tempCorners = new int[4];
  private static boolean enabled = true;
  private int ascent;
  int lineGap;
  private int spaceWidth;
  private short[] frameOffsets;
  private byte[] partIndex;
  private byte[] partFlags;
  short[] partX;
  short[] partY;
  private byte[] partLayer;
  private byte[] extraFlags;
  public short[] frameStart;
  byte[] partIds;
  private byte[] partPalette;
  private short[] partOffsetX;
  private short[] partOffsetY;
  private byte[] partTransform;
  short[][] remapTables;
  private int activeRemap;
  private byte[] pixelData;
  private int[] rowOffsets;
  private int flags;
  int[][] palettes;
  public int paletteCount;
  private int paletteSize;
  int currentPalette;
  boolean hasAlpha;
  private int renderFlags;
  private short compressionType;
  private int indexMask;
  private int baseOffset;
  private short[][] kerningTable;
  private short kerningBuckets;
  private int glyphCount;
  private short[] originX;
  private short[] originY;
  private short[] glyphWidth;
  private short[] glyphHeight;
  private short[] polyPoints;
  private short[] polyIndex;
  private byte[] frameCounts;
  private short[] frameFirstPart;
  private byte[] compactPartData;
  private short[] compactPartData16;
  private byte[] shortData;
  private short[] shortData16;
  private int indexShift;
  private int[][][] cachedPixels;
  private BitmapImage[][] cachedImages;
  private int[][][] cachedRotatedPixels;
  private BitmapImage[][][] cachedRotatedImages;
  private byte[] partTypes;
  private byte[] flipHints;
  private int[] partColors;
  private int currentSlot = -1;
  private boolean underlineOn = false;
  boolean boldOn = false;
  private int scalePercent = -1;
  private int pixelMode = -1;

  static
  {
    // PNG chunk templates, not used by this class
    byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
    byte[] ihdrTag = { 73, 72, 68, 82 };
    byte[] plteTag = { 80, 76, 84, 69 };
    byte[] trnsTag = { 116, 82, 78, 83 };
    byte[] idatTag = { 73, 68, 65, 84 };
    byte[] iendTag = { 73, 69, 78, 68 };
    byte[] ihdrRgbaTail = { 8, 6, 0, 0, 0 };
    byte[] ihdrIndexedTail = { 8, 3, 0, 0, 0 };
    byte[] iendChunk = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    byte[] zlibHeader = { 120, -100, 1 };
  }

  private final void cacheSet(int module, Object data)
  {
    if ((currentSlot >= 0) && ((renderFlags & 0x1) != 0 ? cachedPixels[currentPalette][module] == null : cachedImages[currentPalette][module] == null))
    {
      int cursor = slotCursors[currentSlot];
      short key = slotKeys[currentSlot][cursor];
      int oldPalette = key >> 10;
      int oldModule = key & 0x3FF;
      if (key >= 0)
      {
        // evict the entry currently occupying this slot position
        SpriteFont owner = slotOwners[currentSlot][cursor];
        if (owner != null)
        {
          if ((renderFlags & 0x1) != 0)
            owner.cachedPixels[oldPalette][oldModule] = null;
          else
            owner.cachedImages[oldPalette][oldModule] = null;
        }
      }
      slotKeys[currentSlot][cursor] = (short)((module & 0x3FF) + (currentPalette << 10));
      slotOwners[currentSlot][cursor] = this;
      slotCursors[currentSlot] = (slotCursors[currentSlot] + 1) % slotSizes[currentSlot];
      if ((renderFlags & 0x1) != 0)
      {
        if ((cachedPixels[currentPalette][module] == null) || (cachedPixels[currentPalette][module].length != 0))
          cachedPixels[currentPalette][module] = new int[0];
        System.arraycopy((int[])data, 0, cachedPixels[currentPalette][module], 0, 0);
      }
      else
      {
        cachedImages[currentPalette][module] = (BitmapImage)data;
      }
    }
  }

  private void drawText(CanvasGraphics g, String text, int x, int y, int anchor, boolean restorePalette)
  {
    if (text == null)
      return;
    int lineY;
    if (scalePercent >= 0)
      lineY = y + (baseOffset * scalePercent >> 8);
    else
      lineY = y + baseOffset;
    boolean useString = text != null;
    measureText(text, null);
    if ((anchor & 0x2B) != 0)
    {
      if ((anchor & 0x8) != 0)
        x -= textWidth;
      else if ((anchor & 0x1) != 0)
        x -= textWidth >> 1;
      if ((anchor & 0x20) != 0)
        lineY -= textHeight;
      else if ((anchor & 0x2) != 0)
        lineY -= textHeight >> 1;
    }
    if (restorePalette)
      savedPalette = currentPalette;
    int pos = textStart >= 0 ? textStart : 0;
    int end;
    if (useString)
      end = textEnd >= 0 ? textEnd : text.length();
    else
      end = textEnd >= 0 ? textEnd : ((Object[])null).length;
    int limit = (maxChars >= 0) && (end > maxChars) ? maxChars : end;
    int penX = x;
    for (; pos < limit; pos++)
    {
      char ch = useString ? text.charAt(pos) : ((char[])null)[pos];
      if (ch == '\\')
      {
        pos++;
        char code = useString ? text.charAt(pos) : ((char[])null)[pos];
        if (code == '_')
          underlineOn = !underlineOn;
        else if (code == '^')
          boldOn = !boldOn;
        else
          setPalette((code & 0xFF) - 48);
      }
      else
      {
        int frame;
        if (ch > ' ')
        {
          frame = kerningOf(ch);
        }
        else
        {
          if (ch == ' ')
          {
            if (underlineOn)
            {
              int underline = kerningOf(95);
              paintFrameFull(g, underline, penX + (spaceAdvance() - scaledAdvance(underline) >> 1), lineY, 0, 0, 0);
            }
            penX += spaceAdvance();
            continue;
          }
          if (ch == '\n')
          {
            lineY += scaledLineHeight() + lineAscent();
            penX = x;
            continue;
          }
          if (ch == '\u0001')
          {
            // palette switch; 0xFF restores the saved palette
            pos++;
            char palette = useString ? text.charAt(pos) : ((char[])null)[pos];
            if (palette < paletteCount)
              setPalette(palette);
            if (palette == '\u00FF')
              currentPalette = savedPalette;
            continue;
          }
          if (ch != '\u0002')
            continue;
          // raw frame index follows
          pos++;
          frame = useString ? text.charAt(pos) : ((char[])null)[pos];
        }
        paintFrameFull(g, frame, penX, lineY, 0, 0, 0);
        if (underlineOn)
        {
          int underline = kerningOf(95);
          paintFrameFull(g, underline, penX + (scaledAdvance(frame) - scaledAdvance(underline) >> 1), lineY, 0, 0, 0);
        }
        if (boldOn)
        {
          penX++;
          paintFrameFull(g, frame, penX, lineY, 0, 0, 0);
        }
        penX += scaledAdvance(frame) + zeroSpacing();
      }
    }
    if (restorePalette)
      currentPalette = savedPalette;
  }

  private void measureBounds(int[] bounds, int frame)
  {
    boundsMinX = 2147483647;
    boundsMinY = 2147483647;
    boundsMaxX = -2147483648;
    boundsMaxY = -2147483648;
    measuring = 1;
    paintFrameFull(null, frame, 0, 0, 0, 0, 0);
    measuring = 0;
    bounds[0] = boundsMinX;
    bounds[1] = boundsMinY;
    bounds[2] = boundsMaxX;
    bounds[3] = boundsMaxY;
  }

  static final int[] rotatePixels(int[] src, int width, int height, int transform)
  {
    int srcPos = 0;
    if ((transform & 0x7) != 0)
    {
      int[] dst;
      if ((src != null) && (src == pixelBufferA))
      {
        if ((src != null) && (src == pixelBufferB))
        {
          dst = null;
        }
        else
        {
          if (pixelBufferB == null)
            pixelBufferB = new int[96000];
          dst = pixelBufferB;
        }
      }
      else
      {
        if (pixelBufferA == null)
          pixelBufferA = new int[96000];
        dst = pixelBufferA;
      }
      switch (transform & 0x7)
      {
      case 1:
      {
        int writePos = width * height;
        int readPos = (height - 1) * width;
        while (--height >= 0)
        {
          for (int col = width; --col >= 0; )
            dst[--writePos] = src[readPos++];
          readPos -= width << 1;
        }
        break;
      }
      case 2:
      {
        int writePos = (height - 1) * width;
        while (--height >= 0)
        {
          System.arraycopy(src, srcPos, dst, writePos, width);
          writePos -= width;
          srcPos += width;
        }
        break;
      }
      case 3:
      {
        int readPos = width * height - 1;
        int writePos = 0;
        while (readPos >= 0)
          dst[writePos++] = src[readPos--];
        break;
      }
      case 4:
      {
        int writePos = width * height;
        int row = height;
        while (--row >= 0)
        {
          int readPos = row;
          for (int col = width; --col >= 0; )
          {
            dst[--writePos] = src[readPos];
            readPos += height;
          }
        }
        break;
      }
      case 5:
      {
        int writePos = width * height;
        int row = height;
        while (--row >= 0)
        {
          int readPos = height - 1 - row;
          for (int col = width; --col >= 0; )
          {
            dst[--writePos] = src[readPos];
            readPos += height;
          }
        }
        break;
      }
      case 6:
      {
        int writePos = width * height;
        int readPos = writePos - 1;
        int row = height;
        while (--row >= 0)
        {
          int next = readPos - 1;
          for (int col = width; --col >= 0; )
          {
            dst[--writePos] = src[readPos];
            readPos -= height;
          }
          readPos = next;
        }
        break;
      }
      case 7:
      {
        int writePos = width * height;
        int readPos = writePos - height;
        int row = height;
        while (--row >= 0)
        {
          int next = readPos + 1;
          for (int col = width; --col >= 0; )
          {
            dst[--writePos] = src[readPos];
            readPos -= height;
          }
          readPos = next;
        }
        break;
      }
      default:
        break;
      }
      src = dst;
    }
    return src;
  }

  private void allocPartArrays(int count)
  {
    if (partTypes == null)
    {
      partTypes = new byte[count];
      for (int i = 0; i < count; i++)
        partTypes[i] = 0;
    }
    if (partColors == null)
      partColors = new int[count];
  }

  public static void allocSlot(int slot, int size)
  {
    slotSizes[slot] = size;
    slotKeys[slot] = new short[size];
    slotOwners[slot] = new SpriteFont[size];
    for (int i = 0; i < slotKeys[slot].length; i++)
      slotKeys[slot][i] = -1;
  }

  private int glyphAdvance(int frame)
  {
    short first = frameFirstPart[frame];
    return partX[first];
  }

  private int metricAt(int part)
  {
    int index = frameFirstPart[0] + part;
    return partY[index];
  }

  private int findPolyIndex(int module)
  {
    if (polyIndex != null)
      for (int i = 0; i < polyIndex.length; i += 2)
        if (polyIndex[i] == module)
          return polyIndex[(i + 1)];
    return -1;
  }

  public static void initCaches()
  {
    slotKeys = new short[8][];
    slotOwners = new SpriteFont[8][];
    slotCursors = new int[8];
    slotSizes = new int[8];
  }

  public static void freeSlot(int slot)
  {
    slotKeys[slot] = null;
    slotOwners[slot] = null;
    slotCursors[slot] = 0;
    slotSizes[slot] = 0;
  }

  private int[] decodePixels(int module)
  {
    int writePos = 0;
    if ((rowOffsets != null) && (pixelData != null))
    {
      byte[] data = pixelData;
      int readPos = rowOffsets[module];
      int width = glyphWidth[module] & 0xFFFF;
      int count = (glyphHeight[module] & 0xFFFF) * width;
      if (pixelBufferA == null)
        pixelBufferA = new int[96000];
      boolean decoded = false;
      if (palettes != null)
      {
        int[] palette = palettes[currentPalette];
        if (palette != null)
        {
          if (compressionType == COMP_MOD_BYTE)
          {
            // low bits select the color, high bits hold the repeat count
            while (writePos < count)
            {
              int value = data[readPos++] & 0xFF;
              int color = palette[indexMask & value];
              int run = value >> indexShift;
              while (run-- >= 0)
                pixelBufferA[writePos++] = color;
            }
          }
          else if (compressionType == COMP_RUN_SHORT)
          {
            while (writePos < count)
            {
              int value = data[readPos++] & 0xFF;
              if (value > 127)
              {
                int color = palette[data[readPos++] & 0xFF];
                int run = value - 128;
                while (run-- > 0)
                  pixelBufferA[writePos++] = color;
              }
              else
              {
                pixelBufferA[writePos++] = palette[value];
              }
            }
          }
          else if (compressionType == COMP_RUN_BYTE)
          {
            int out = -1;
            int last = count - 1;
            int in = readPos - 1;
            while (out < last)
            {
              int value = data[++in];
              if (value < 0)
              {
                // literal run
                value += 128;
                do
                {
                  pixelBufferA[++out] = palette[data[++in] & 0xFF];
                }
                while (--value > 0);
                continue;
              }
              int color = palette[data[++in] & 0xFF];
              do
              {
                pixelBufferA[++out] = color;
              }
              while (--value > 0);
            }
          }
          else if (compressionType == 5632)
          {
            int bytes = ((count & 0x1) == 0 ? 0 : 2) + count >> 1;
            while (--bytes >= 0)
            {
              byte packed = data[readPos];
              pixelBufferA[writePos++] = palette[packed >> 4 & 0xF];
              pixelBufferA[writePos++] = palette[packed & 0xF];
              readPos++;
            }
          }
          else if (compressionType == 1024)
          {
            int bytes = ((count & 0x3) == 0 ? 0 : 4) + count >> 2;
            while (--bytes >= 0)
            {
              byte packed = data[readPos++];
              pixelBufferA[writePos++] = palette[packed >> 6 & 0x3];
              pixelBufferA[writePos++] = palette[packed >> 4 & 0x3];
              pixelBufferA[writePos++] = palette[packed >> 2 & 0x3];
              pixelBufferA[writePos++] = palette[packed & 0x3];
            }
          }
          else if (compressionType == 512)
          {
            int bytes = ((count & 0x7) == 0 ? 0 : 8) + count >> 3;
            while (--bytes >= 0)
            {
              byte packed = data[readPos++];
              pixelBufferA[writePos++] = palette[packed >> 7 & 0x1];
              pixelBufferA[writePos++] = palette[packed >> 6 & 0x1];
              pixelBufferA[writePos++] = palette[packed >> 5 & 0x1];
              pixelBufferA[writePos++] = palette[packed >> 4 & 0x1];
              pixelBufferA[writePos++] = palette[packed >> 3 & 0x1];
              pixelBufferA[writePos++] = palette[packed >> 2 & 0x1];
              pixelBufferA[writePos++] = palette[packed >> 1 & 0x1];
              pixelBufferA[writePos++] = palette[packed & 0x1];
            }
          }
          else if (compressionType == COMP_BYTE)
          {
            while (--count >= 0)
              pixelBufferA[writePos++] = palette[data[readPos++] & 0xFF];
          }
          else if (compressionType == COMP_PACK)
          {
            // alpha byte followed by palette index
            while (--count >= 0)
            {
              int alpha = (data[readPos++] & 0xFF) << 24;
              pixelBufferA[writePos++] = palette[data[readPos++] & 0xFF] & 0xFFFFFF | alpha;
            }
          }
          decoded = true;
        }
      }
      if (decoded)
        return pixelBufferA;
    }
    return null;
  }

  private int kerningOf(int ch)
  {
    short frame = 0;
    if (kerningTable != null)
    {
      int bucket = ch % kerningBuckets;
      if (kerningTable[bucket][0] == ch)
      {
        frame = kerningTable[bucket][1];
      }
      else
      {
        int pos = 2;
        int length = kerningTable[bucket].length;
        while ((pos < length) && (kerningTable[bucket][pos] != ch))
          pos += 2;
        if (pos >= length)
          frame = 1;
        else
          frame = kerningTable[bucket][(pos + 1)];
      }
    }
    return frame;
  }

  private final int scaledAdvance(int frame)
  {
    return scalePercent >= 0 ? glyphAdvance(frame) * scalePercent >> 8 : glyphAdvance(frame);
  }

  final int charWidth(char ch)
  {
    return ch == ' ' ? spaceAdvance() : glyphAdvance(kerningOf(ch));
  }

  public final int partAttribute(int anim, int part)
  {
    return partPalette[(frameStart[anim] + part)] & 0xFF;
  }

  final int transformedFlags(int anim, int part, int transform)
  {
    int value = partTransform[(frameStart[anim] + part)] & 0xF;
    if ((transform & 0x1) != 0)
      value = (value & 0xFFFFFFF8 | mirrorXMap[(value & 0x7)]);
    if ((transform & 0x2) != 0)
      value = (value & 0xFFFFFFF8 | mirrorYMap[(value & 0x7)]);
    return (transform & 0x4) != 0 ? value & 0xFFFFFFF8 | transposeMap[(value & 0x7)] : value;
  }

  final void loadRemap(int table, byte[] data)
  {
    int pos = 0;
    if (remapTables[table] == null)
    {
      remapTables[table] = new short[glyphCount];
      for (int i = 0; i < glyphCount; i++)
        remapTables[table][i] = (short)i;
    }
    if (data != null)
      while (pos < data.length)
      {
        int from = data[pos++] & 0xFF;
        from += ((data[pos++] & 0xFF) << 8);
        int to = data[pos++] & 0xFF;
        to += ((data[pos++] & 0xFF) << 8);
        remapTables[table][from] = (short)to;
      }
  }

  final void measureText(String text, char[] chars)
  {
    if (text == null)
      return;
    textWidth = 0;
    textHeight = lineAscent();
    boolean useString = text != null;
    int pos = textStart >= 0 ? textStart : 0;
    int end = useString ? textEnd >= 0 ? textEnd : text.length() : textEnd >= 0 ? textEnd : ((Object[])null).length;
    boolean bold = boldOn;
    int lineWidth = 0;
    for (; pos < end; pos++)
    {
      char ch = useString ? text.charAt(pos) : ((char[])null)[pos];
      if (ch == '\\')
      {
        pos++;
        if ((useString ? text.charAt(pos) : ((char[])null)[pos]) == '^')
          bold = !bold;
      }
      else
      {
        int frame;
        if (ch > ' ')
        {
          frame = kerningOf(ch);
        }
        else
        {
          if (ch == ' ')
          {
            lineWidth = spaceAdvance() + lineWidth;
            continue;
          }
          if (ch == ' ')
          {
            lineWidth = spaceAdvance() + lineWidth;
            continue;
          }
          if (ch == '\n')
          {
            if (lineWidth > textWidth)
              textWidth = lineWidth;
            textHeight += scaledLineHeight() + lineAscent();
            lineWidth = 0;
            continue;
          }
          if (ch == '\u0001')
          {
            pos++;
            continue;
          }
          if (ch != '\u0002')
            continue;
          pos++;
          frame = useString ? (int)text.charAt(pos) : (int)((char[])null)[pos];
        }
        lineWidth = scaledAdvance(frame) + zeroSpacing() + lineWidth;
        if (bold)
          lineWidth++;
      }
    }
    if (lineWidth > textWidth)
      textWidth = lineWidth;
    if (textWidth > 0)
      textWidth -= zeroSpacing();
  }

  public final void paintPart(CanvasGraphics g, int module, int x, int y, int transform)
  {
    if (activeRemap >= 0)
      module = remapTables[activeRemap][module];
    int width = glyphWidth[module] & 0xFFFF;
    int height = glyphHeight[module] & 0xFFFF;
    int drawHeight;
    int drawWidth;
    if ((transform & 0x4) != 0)
    {
      drawHeight = width;
      drawWidth = height;
    }
    else
    {
      drawHeight = height;
      drawWidth = width;
    }
    if (((partTypes != null ? partTypes[module] : 0) != 0) && (g != null))
    {
      g.setColor(partColors[module]);
      switch (partTypes[module])
      {
      case 1:
        GameController.drawRect(g, x, y, drawWidth - 1, drawHeight - 1);
        break;
      case 2:
        if (((partColors[module] & ~0xFFFFFF) != -16777216) && ((partColors[module] & ~0xFFFFFF) != 0))
        {
          GameController.setArgbColor(partColors[module]);
          GameController.fillArgbRect(g, x, y, drawWidth, drawHeight);
          break;
        }
        GameController.fillRect(g, x, y, drawWidth, drawHeight);
        break;
      case 3:
      case 4:
      {
        int index = findPolyIndex(module);
        if (index != -1)
        {
          int startAngle = polyPoints[index];
          int arcAngle = polyPoints[(index + 1)];
          if ((transform & 0x1) != 0)
            startAngle = 90 - startAngle;
          if ((transform & 0x2) != 0)
          {
            startAngle = -startAngle;
            arcAngle = -arcAngle;
          }
          if ((transform & 0x4) != 0)
            startAngle -= 90;
          if (partTypes[module] == 3)
          {
            GameController.drawArc(g, x, y, drawWidth, drawHeight, startAngle, arcAngle);
            break;
          }
          GameController.fillArc(g, x, y, drawWidth, drawHeight, startAngle, arcAngle);
        }
        break;
      }
      case 6:
      case 7:
      {
        int index = findPolyIndex(module);
        if (index != -1)
        {
          int x1 = polyPoints[index];
          int y1 = polyPoints[(index + 1)];
          int x2 = polyPoints[(index + 2)];
          int y2 = polyPoints[(index + 3)];
          int startX;
          if ((transform & 0x1) != 0)
          {
            x1 = -x1;
            x2 = -x2;
            startX = x + (Math.abs(x1) > Math.abs(x2) ? Math.abs(x1) : Math.abs(x2));
          }
          else
          {
            startX = x;
          }
          int startY;
          if ((transform & 0x2) != 0)
          {
            y1 = -y1;
            y2 = -y2;
            startY = y + (Math.abs(y1) > Math.abs(y2) ? Math.abs(y1) : Math.abs(y2));
          }
          else
          {
            startY = y;
          }
          int ax;
          int ay;
          int bx;
          int by;
          int left;
          if ((transform & 0x4) != 0)
          {
            int span = Math.abs(y1) > Math.abs(y2) ? Math.abs(y1) : Math.abs(y2);
            ax = -y1;
            bx = -y2;
            left = x - (startY - y) + span;
            ay = x1;
            by = x2;
            startY = startX - x + y;
          }
          else
          {
            left = startX;
            ax = x1;
            ay = y1;
            bx = x2;
            by = y2;
          }
          if (partTypes[module] == 6)
          {
            GameController.drawLine(g, left, startY, left + ax, startY + ay);
            GameController.drawLine(g, ax + left, ay + startY, left + bx, startY + by);
            GameController.drawLine(g, left, startY, left + bx, startY + by);
            break;
          }
          g.fillTriangle(left, startY, ax + left, ay + startY, bx + left, by + startY);
        }
        break;
      }
      case 8:
      {
        int lineX1 = x + drawWidth;
        int lineY1 = y + drawHeight;
        int lineX2;
        if ((transform & 0x1) != 0)
        {
          lineX2 = lineX1;
          lineX1 = x;
        }
        else
        {
          lineX2 = x;
        }
        if ((transform & 0x2) == 0)
        {
          int swap = lineY1;
          lineY1 = y;
          y = swap;
        }
        if ((transform & 0x4) == 0)
        {
          int swap = lineX1;
          lineX1 = lineX2;
          lineX2 = swap;
        }
        GameController.drawLine(g, lineX1, lineY1, lineX2, y);
        break;
      }
      case 9:
      {
        int index = findPolyIndex(module);
        if (index != -1)
        {
          int startColor = partColors[module];
          int endColor = polyPoints[index] & 0xFFFF | polyPoints[(index + 1)] << 16 & ~0xFFFF;
          short direction = polyPoints[(index + 2)];
          int colorB;
          if (((transform & 0x1) != 0) && (direction < 2))
          {
            colorB = endColor;
          }
          else
          {
            colorB = startColor;
            startColor = endColor;
          }
          int colorA;
          if (((transform & 0x2) != 0) && (direction > 1))
          {
            colorA = startColor;
          }
          else
          {
            colorA = colorB;
            colorB = startColor;
          }
          int gradient;
          if (direction == 0)
            gradient = 4;
          else if (direction == 1)
            gradient = 8;
          else if (direction == 2)
            gradient = 16;
          else
            gradient = 32;
          if ((transform & 0x4) != 0)
          {
            if (gradient == 4)
              gradient = 16;
            else if (gradient == 8)
              gradient = 32;
            else if (gradient == 16)
              gradient = 8;
            else if (gradient == 32)
              gradient = 4;
          }
          GameController.fillGradient(x, y, drawWidth, drawHeight, colorA, colorB, gradient);
        }
        break;
      }
      default:
        break;
      }
    }
    else if (measuring == 1)
    {
      if ((partTypes != null ? partTypes[module] : 0) == 5)
      {
        x -= drawWidth >> 1;
        y -= drawHeight >> 1;
      }
      if (x < boundsMinX)
        boundsMinX = x;
      if (y < boundsMinY)
        boundsMinY = y;
      if (x + drawWidth > boundsMaxX)
        boundsMaxX = x + drawWidth;
      if (y + drawHeight > boundsMaxY)
        boundsMaxY = y + drawHeight;
    }
    else if ((drawWidth > 0) && (drawHeight > 0))
    {
      if (g != null)
      {
        int clipX = GameController.getClipX(g);
        int clipY = GameController.getClipY(g);
        int clipWidth = GameController.getClipWidth(g);
        int clipHeight = GameController.getClipHeight(g);
        if ((x + drawWidth < clipX) || (y + drawHeight < clipY) || (x >= clipX + clipWidth) || (y >= clipY + clipHeight))
          return;
      }
      int[] pixels = null;
      BitmapImage image = null;
      if ((flags & 0x1000008) != 0)
      {
        if ((cachedImages != null) && (cachedImages[currentPalette] != null))
          image = cachedImages[currentPalette][module];
        if ((cachedPixels != null) && (cachedPixels[currentPalette] != null))
          pixels = cachedPixels[currentPalette][module];
        boolean alpha = hasAlpha;
        if ((renderFlags & 0x1) != 0)
        {
          if (pixels == null)
            pixels = decodePixels(module);
          if (pixels != null)
          {
            int mode = pixelMode;
            GameController.drawPixelBlock(g, pixels, 0, width, x, y, width, height, alpha, transform);
          }
        }
        else if (image == null)
        {
          if (pixels == null)
            pixels = decodePixels(module);
          if (pixels != null)
          {
            if (currentSlot >= 0)
            {
              if (cachedImages == null)
              {
                cachedImages = new BitmapImage[paletteCount][];
                for (int palette = 0; palette < paletteCount; palette++)
                  cachedImages[palette] = new BitmapImage[glyphCount];
              }
              BitmapImage created;
              if ((transform & 0x4) != 0)
                created = BitmapImage.fromPixels(pixels, drawHeight, drawWidth, true);
              else
                created = BitmapImage.fromPixels(pixels, drawWidth, drawHeight, true);
              cacheSet(module, created);
              int[] transforms = rotateMap;
              if (created != null)
              {
                if (rotateMap[(transform & 0x7)] == 0)
                  g.drawImage(created, x, y, 0);
                else if ((transform & 0x4) != 0)
                  g.drawRegion(created, 0, 0, drawHeight, drawWidth, rotateMap[(transform & 0x7)], x, y, 0);
                else
                  g.drawRegion(created, 0, 0, drawWidth, drawHeight, rotateMap[(transform & 0x7)], x, y, 0);
              }
            }
            else
            {
              GameController.drawPixelBlock(g, pixels, 0, width, x, y, width, height, alpha, transform);
            }
          }
        }
        else
        {
          int imageWidth = glyphWidth[module] & 0xFFFF;
          int imageHeight = glyphHeight[module] & 0xFFFF;
          cacheSet(module, image);
          int[] transforms = rotateMap;
          if (image != null)
          {
            if (rotateMap[(transform & 0x7)] == 0)
              g.drawImage(image, x, y, 0);
            else
              g.drawRegion(image, 0, 0, imageWidth, imageHeight, rotateMap[(transform & 0x7)], x, y, 0);
          }
        }
      }
    }
  }

  public final void paintFrame(CanvasGraphics g, int anim, int part, int x, int y, int transform)
  {
    int index = frameStart[anim] + part;
    int frame = partIds[index] & 0xFF;
    int offsetX = partOffsetX[index];
    int offsetY = partOffsetY[index];
    int partTransformFlags = partTransform[index] & 0xF;
    if ((transform & 0x1) != 0)
    {
      partTransformFlags = (mirrorXMap[(partTransformFlags & 0x7)] | partTransformFlags & 0xFFFFFFF8);
      offsetX = -offsetX;
    }
    if ((transform & 0x2) != 0)
    {
      partTransformFlags = (mirrorYMap[(partTransformFlags & 0x7)] | partTransformFlags & 0xFFFFFFF8);
      offsetY = -offsetY;
    }
    int dx;
    int dy;
    if ((transform & 0x4) != 0)
    {
      partTransformFlags = (transposeMap[(partTransformFlags & 0x7)] | partTransformFlags & 0xFFFFFFF8);
      dx = -offsetY;
      dy = offsetX;
    }
    else
    {
      dx = offsetX;
      dy = offsetY;
    }
    paintFrameFull(g, frame, x + dx, y + dy, partTransformFlags, 0, 0);
  }

  public final void paintFrameFull(CanvasGraphics g, int frame, int x, int y, int transform, int extra, int extra2)
  {
    drawFrame(g, frame, x, y, transform, extra, extra2);
  }

  public final void drawString(CanvasGraphics g, String text, int x, int y, int anchor)
  {
    drawText(g, text, x, y, anchor, true);
  }

  final void drawLines(CanvasGraphics g, String text, int x, int y, int anchor, int length)
  {
    int lineCount = 2;
    for (int i = 0; i < length; i++)
      if (text.charAt(i) == '\n')
        lineCount++;
    int[] breaks = new int[lineCount];
    int line = 0;
    breaks[0] = -1;
    for (int i = 0; i < length; i++)
      if (text.charAt(i) == '\n')
        breaks[(++line)] = i;
    int lines = line + 1;
    breaks[lines] = length;
    int lineHeight = scaledLineHeight() + lineAscent();
    if ((anchor & 0x20) != 0)
      y -= (lines - 1) * lineHeight;
    else if ((anchor & 0x2) != 0)
      y -= ((lines - 1) * lineHeight >> 1);
    savedPalette = currentPalette;
    for (int i = 0; i < lines; i++)
    {
      textStart = (breaks[i] + 1);
      textEnd = breaks[(i + 1)];
      drawText(g, text, x, y + i * lineHeight, anchor, false);
    }
    textStart = -1;
    textEnd = -1;
  }

  public final void load(byte[] data, int id)
  {
    if (data == null)
      return;
    try
    {
      boolean flag = enabled;
      flags = ((data[2] & 0xFF) + ((data[3] & 0xFF) << 8) + ((data[4] & 0xFF) << 16) + ((data[5] & 0xFF) << 24));
      int pos = 8;
      glyphCount = (short)((data[6] & 0xFF) + ((data[7] & 0xFF) << 8));
      // modules
      if (glyphCount > 0)
      {
        if ((flags & 0x20) != 0)
        {
          originX = new short[glyphCount];
          originY = new short[glyphCount];
        }
        glyphWidth = new short[glyphCount];
        glyphHeight = new short[glyphCount];
        if ((flags & 0x4) != 0)
          flipHints = new byte[glyphCount];
        boolean readColor = false;
        boolean readOrigin = false;
        boolean readSize = false;
        short[][] shapeData = null;
        int shapeCount = 0;
        int shapeValues = 0;
        pos = 8;
        for (int module = 0; module < glyphCount; module++)
        {
          boolean readArc;
          boolean readGradient;
          boolean readTriangle;
          if ((data[pos] & 0xFF) == 0)
          {
            pos++;
            if ((flags & 0x4) != 0)
            {
              flipHints[module] = data[pos];
              pos++;
            }
            readColor = false;
            readSize = true;
            readArc = false;
            readGradient = false;
            readOrigin = true;
            readTriangle = false;
          }
          else if ((data[pos] & 0xFF) == 255)
          {
            allocPartArrays(glyphCount);
            partTypes[module] = 1;
            readColor = true;
            readSize = true;
            readArc = false;
            readGradient = false;
            pos++;
            readOrigin = false;
            readTriangle = false;
          }
          else if ((data[pos] & 0xFF) == 254)
          {
            allocPartArrays(glyphCount);
            partTypes[module] = 2;
            readColor = true;
            readSize = true;
            readArc = false;
            readGradient = false;
            pos++;
            readOrigin = false;
            readTriangle = false;
          }
          else if ((data[pos] & 0xFF) == 253)
          {
            allocPartArrays(glyphCount);
            partTypes[module] = 5;
            readColor = false;
            readSize = true;
            readArc = false;
            readGradient = false;
            pos++;
            readOrigin = false;
            readTriangle = false;
          }
          else if ((data[pos] & 0xFF) == 252)
          {
            allocPartArrays(glyphCount);
            partTypes[module] = 3;
            readArc = true;
            readColor = true;
            readSize = true;
            readGradient = false;
            pos++;
            readOrigin = false;
            readTriangle = false;
          }
          else if ((data[pos] & 0xFF) == 251)
          {
            allocPartArrays(glyphCount);
            partTypes[module] = 4;
            readArc = true;
            readColor = true;
            readSize = true;
            readGradient = false;
            pos++;
            readOrigin = false;
            readTriangle = false;
          }
          else if ((data[pos] & 0xFF) == 250)
          {
            allocPartArrays(glyphCount);
            partTypes[module] = 6;
            readColor = true;
            readSize = false;
            readArc = false;
            readGradient = false;
            pos++;
            readOrigin = false;
            readTriangle = true;
          }
          else if ((data[pos] & 0xFF) == 249)
          {
            allocPartArrays(glyphCount);
            partTypes[module] = 7;
            readColor = true;
            readSize = false;
            readArc = false;
            readGradient = false;
            pos++;
            readOrigin = false;
            readTriangle = true;
          }
          else if ((data[pos] & 0xFF) == 248)
          {
            allocPartArrays(glyphCount);
            partTypes[module] = 8;
            readColor = true;
            readSize = true;
            readArc = false;
            readGradient = false;
            pos++;
            readOrigin = false;
            readTriangle = false;
          }
          else if ((data[pos] & 0xFF) == 247)
          {
            allocPartArrays(glyphCount);
            partTypes[module] = 9;
            readColor = true;
            readSize = true;
            readArc = false;
            readGradient = true;
            pos++;
            readOrigin = false;
            readTriangle = false;
          }
          else
          {
            readTriangle = false;
            readGradient = false;
            readArc = false;
          }
          if (readColor)
            partColors[module] = ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24));
          if (readGradient)
          {
            if (shapeData == null)
              shapeData = new short[glyphCount][];
            short[] values = new short[3];
            int color = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
            values[0] = (short)color;
            values[1] = (short)(color >> 16);
            values[2] = (short)data[pos++];
            shapeData[module] = values;
            shapeCount++;
            shapeValues += 3;
          }
          if (readOrigin && ((flags & 0x20) != 0))
          {
            originX[module] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
            originY[module] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
          }
          if (readSize)
          {
            if ((flags & 0x10) == 0)
            {
              glyphWidth[module] = ((short)(data[pos++] & 0xFF));
              glyphHeight[module] = ((short)(data[pos++] & 0xFF));
            }
            else
            {
              glyphWidth[module] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
              glyphHeight[module] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
            }
          }
          if (readArc)
          {
            if (shapeData == null)
              shapeData = new short[glyphCount][];
            short[] values = new short[2];
            values[0] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
            values[1] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
            shapeData[module] = values;
            shapeCount++;
            shapeValues += 2;
          }
          if (readTriangle)
          {
            if (shapeData == null)
              shapeData = new short[glyphCount][];
            short[] values = new short[4];
            values[0] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
            values[1] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
            values[2] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
            values[3] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
            shapeData[module] = values;
            shapeCount++;
            shapeValues += 4;
          }
        }
        if (shapeCount > 0)
        {
          // flatten the shape values; polyIndex holds (module, offset) pairs
          polyPoints = new short[shapeValues];
          polyIndex = new short[shapeCount << 1];
          int entry = 0;
          int valuePos = 0;
          for (short module = 0; module < glyphCount; module++)
          {
            int valueCount;
            if ((partTypes[module] != 3) && (partTypes[module] != 4))
            {
              if ((partTypes[module] != 6) && (partTypes[module] != 7))
              {
                if (partTypes[module] == 9)
                  valueCount = 3;
                else
                  valueCount = -1;
              }
              else
              {
                valueCount = 4;
              }
            }
            else
            {
              valueCount = 2;
            }
            if (valueCount > 0)
            {
              polyIndex[(entry << 1)] = module;
              polyIndex[((entry << 1) + 1)] = ((short)valuePos);
              for (int v = 0; v < valueCount; v++)
              {
                polyPoints[valuePos] = shapeData[module][v];
                valuePos++;
                valuePos = (short)valuePos;
              }
              shapeData[module] = null;
              entry++;
            }
          }
        }
      }
      // frame parts
      short partTotal = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
      if (partTotal > 0)
      {
        partIndex = new byte[partTotal];
        partX = new short[partTotal];
        partY = new short[partTotal];
        partFlags = new byte[partTotal];
        if ((flags & 0x4000) != 0)
          partLayer = new byte[partTotal];
        for (int part = 0; part < partTotal; part++)
        {
          partIndex[part] = data[pos++];
          if ((flags & 0x400) == 0)
          {
            partX[part] = ((short)data[pos++]);
            partY[part] = ((short)data[pos++]);
          }
          else
          {
            partX[part] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
            partY[part] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
          }
          if ((flags & 0x4000) != 0)
            partLayer[part] = data[pos++];
          partFlags[part] = data[pos++];
        }
      }
      if ((flags & 0x8000) != 0)
      {
        short count = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        if ((flags & 0x400) == 0)
        {
          shortData = new byte[count << 2];
          System.arraycopy(data, pos, shortData, 0, count << 2);
          pos = (count << 2) + pos;
        }
        else
        {
          shortData16 = new short[count << 2];
          short[] values = shortData16;
          int total = count << 2;
          for (int v = 0; v < total; v++)
            values[v] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
        }
      }
      // frames
      short frameTotal = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
      if (frameTotal > 0)
      {
        frameCounts = new byte[frameTotal];
        frameFirstPart = new short[frameTotal];
        if ((flags & 0x8000) != 0)
          frameOffsets = new short[frameTotal + 1];
        short offset = 0;
        for (int frame = 0; frame < frameTotal; frame++)
        {
          frameCounts[frame] = data[pos++];
          frameFirstPart[frame] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
          if (((flags & 0x8000) != 0) && ((flags & 0x8000) != 0))
          {
            frameOffsets[frame] = offset;
            offset += data[pos++];
          }
        }
        if ((flags & 0x8000) != 0)
          frameOffsets[(frameOffsets.length - 1)] = offset;
        if ((flags & 0x1000) == 0)
        {
          int total = frameTotal << 2;
          if ((flags & 0x400) == 0)
          {
            compactPartData = new byte[total];
            for (int v = 0; v < total; v++)
              compactPartData[v] = data[pos++];
          }
          else
          {
            compactPartData16 = new short[total];
            for (int v = 0; v < total; v++)
              compactPartData16[v] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
          }
        }
      }
      // animation frame parts
      short framePartTotal = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
      if (framePartTotal > 0)
      {
        partIds = new byte[framePartTotal];
        partPalette = new byte[framePartTotal];
        partOffsetX = new short[framePartTotal];
        partOffsetY = new short[framePartTotal];
        partTransform = new byte[framePartTotal];
        for (int part = 0; part < framePartTotal; part++)
        {
          partIds[part] = data[pos++];
          partPalette[part] = data[pos++];
          if ((flags & 0x40000) == 0)
          {
            partOffsetX[part] = ((short)data[pos++]);
            partOffsetY[part] = ((short)data[pos++]);
          }
          else
          {
            partOffsetX[part] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
            partOffsetY[part] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
          }
          partTransform[part] = data[pos++];
        }
      }
      // animation frames
      short animTotal = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
      if (animTotal > 0)
      {
        extraFlags = new byte[animTotal];
        frameStart = new short[animTotal];
        for (int anim = 0; anim < animTotal; anim++)
        {
          extraFlags[anim] = data[pos++];
          frameStart[anim] = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
        }
      }
      if (glyphCount <= 0)
      {
        boolean flagAtEnd = enabled;
      }
      else
      {
        if (((flags & 0x1000000) != 0) && ((flags & 0x1000000) != 0) && (pos < data.length))
        {
          short paletteFormat = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
          paletteCount = (data[pos++] & 0xFF);
          paletteSize = (data[pos++] & 0xFF);
          if (paletteSize == 0)
            paletteSize = 256;
          if (palettes == null)
            palettes = new int[25][];
          for (int palette = 0; palette < paletteCount; palette++)
          {
            palettes[palette] = new int[paletteSize];
            if (paletteFormat == -30584)
            {
              // ARGB8888
              for (int c = 0; c < paletteSize; c++)
              {
                int color = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                if ((~0xFFFFFF & color) != -16777216)
                  hasAlpha = true;
                palettes[palette][c] = color;
              }
            }
            else if (paletteFormat == 17476)
            {
              // ARGB4444
              for (int c = 0; c < paletteSize; c++)
              {
                short color = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if ((0xF000 & color) != 61440)
                  hasAlpha = true;
                palettes[palette][c] = (color & 0xF | ((0xF000 & color) << 16 | (0xF000 & color) << 12 | (color & 0xF00) << 12 | (color & 0xF00) << 8 | (color & 0xF0) << 8 | (color & 0xF0) << 4 | (color & 0xF) << 4));
              }
            }
            else if (paletteFormat == 21781)
            {
              // ARGB1555
              for (int c = 0; c < paletteSize; c++)
              {
                short color = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                int alpha = -16777216;
                if ((0x8000 & color) != 32768)
                {
                  alpha = 0;
                  hasAlpha = true;
                }
                int argb = alpha | (color & 0x7C00) << 9 | (color & 0x3E0) << 6 | (color & 0x1F) << 3;
                if (argb == 16253176)
                  argb = 16711935;
                palettes[palette][c] = argb;
              }
            }
            else if (paletteFormat == 25861)
            {
              // RGB565 with magenta as transparent
              for (int c = 0; c < paletteSize; c++)
              {
                short color = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                int alpha = -16777216;
                if ((0xFFFF & color) == 63519)
                {
                  alpha = 0;
                  hasAlpha = true;
                }
                int argb = alpha | (0xF800 & color) << 8 | (color & 0x7E0) << 5 | (color & 0x1F) << 3;
                if (argb == 16253176)
                  argb = 16711935;
                palettes[palette][c] = argb;
              }
            }
          }
          compressionType = ((short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)));
          if (compressionType == COMP_PACK)
            hasAlpha = true;
          if ((compressionType == COMP_MOD_BYTE) || (compressionType == COMP_MOD_BYTE_REG))
          {
            int bits = paletteSize - 1;
            indexMask = 1;
            indexShift = 0;
            while (bits != 0)
            {
              bits >>= 1;
              indexMask <<= 1;
              indexShift++;
            }
            indexMask -= 1;
          }
          if (glyphCount > 0)
          {
            // first pass computes offsets, second pass copies the pixel data
            rowOffsets = new int[glyphCount];
            int total = 0;
            int scan = pos;
            for (int module = 0; module < glyphCount; module++)
            {
              int size;
              if ((flags & 0x80) != 0)
                size = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8) + ((data[scan++] & 0xFF) << 16) + ((data[scan++] & 0xFF) << 24);
              else
                size = (short)((data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8));
              rowOffsets[module] = total;
              total += size;
              scan += size;
            }
            pixelData = new byte[total];
            for (int module = 0; module < glyphCount; module++)
            {
              int size;
              if ((flags & 0x80) != 0)
                size = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
              else
                size = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
              System.arraycopy(data, pos, pixelData, rowOffsets[module], size);
              pos += size;
            }
          }
        }
        remapTables = new short[16][];
        activeRemap = -1;
        if ((flags & 0x1000) != 0)
        {
          // compute frame bounding boxes
          int frames = frameCount();
          if (frames > 0)
          {
            int out = 0;
            if (((flags & 0x400) == 0) && ((renderFlags & 0x4) == 0))
            {
              compactPartData = new byte[frames << 2];
              for (int frame = 0; frame < frames; frame++)
              {
                measureBounds(tempCorners, frame);
                compactPartData[(out++)] = ((byte)tempCorners[0]);
                compactPartData[(out++)] = ((byte)tempCorners[1]);
                compactPartData[(out++)] = ((byte)(tempCorners[2] - tempCorners[0]));
                compactPartData[(out++)] = ((byte)(tempCorners[3] - tempCorners[1]));
              }
            }
            else
            {
              compactPartData16 = new short[frames << 2];
              for (int frame = 0; frame < frames; frame++)
              {
                measureBounds(tempCorners, frame);
                compactPartData16[(out++)] = ((short)tempCorners[0]);
                compactPartData16[(out++)] = ((short)tempCorners[1]);
                compactPartData16[(out++)] = ((short)(tempCorners[2] - tempCorners[0]));
                compactPartData16[(out++)] = ((short)(tempCorners[3] - tempCorners[1]));
              }
            }
          }
        }
        else if ((renderFlags & 0x4) != 0)
        {
          renderFlags = (renderFlags & 0xFFFFFFFB);
        }
        boolean flagAtEnd = enabled;
      }
    }
    catch (Exception e)
    {
    }
  }

  public final void measurePartBounds(int[] bounds, int anim, int part, int x, int y, int transform)
  {
    boundsMinX = 2147483647;
    boundsMinY = 2147483647;
    boundsMaxX = -2147483648;
    boundsMaxY = -2147483648;
    measuring = 1;
    paintFrame((CanvasGraphics)null, anim, part, x, y, transform);
    measuring = 0;
    bounds[0] = boundsMinX;
    bounds[1] = boundsMinY;
    bounds[2] = boundsMaxX;
    bounds[3] = boundsMaxY;
  }

  public final void loadKerning(short[] map)
  {
    kerningBuckets = map[0];
    kerningTable = new short[kerningBuckets][];
    int pos = 1;
    for (int bucket = 0; bucket < kerningBuckets; bucket++)
    {
      kerningTable[bucket] = new short[2];
      kerningTable[bucket][0] = map[pos++];
      kerningTable[bucket][1] = map[pos++];
    }
    // remaining entries extend buckets with (char, frame) pairs
    while (pos < map.length)
    {
      short bucket = map[pos++];
      short extra = map[pos++];
      short[] entries = new short[(extra << 1) + 2];
      entries[0] = kerningTable[bucket][0];
      entries[1] = kerningTable[bucket][1];
      for (int e = 0; e < extra; e++)
      {
        entries[((e << 1) + 2)] = map[pos++];
        entries[((e << 1) + 3)] = map[pos++];
      }
      kerningTable[bucket] = entries;
    }
    baseOffset = -metricAt(0);
    ascent = metricAt(1) + baseOffset;
    computeLineGap();
    spaceWidth = glyphAdvance(kerningOf(32));
  }

  final int[] getPixels(int frame, int palette, int[] buffer)
  {
    int width = partWidth(frame);
    int height = partHeight(frame);
    int offsetX = -partLeft(frame);
    int offsetY = -partTop(frame);
    int count = width * height;
    if ((width != 0) && (height != 0))
    {
      if ((buffer == null) || (buffer.length < count))
        buffer = new int[count];
      int oldPalette = currentPalette;
      currentPalette = palette;
      BitmapImage image = BitmapImage.createBlank(width, height);
      CanvasGraphics imageGraphics = image.getGraphics();
      imageGraphics.setColor(-65281);
      imageGraphics.fillRect(0, 0, width, height);
      paintFrameFull(imageGraphics, frame, offsetX, offsetY, 0, 0, 0);
      GameController.readPixels(image, buffer, 0, width, 0, 0, width, height);
      CanvasGraphics screen = GameController.graphics;
      int key = CanvasGraphics.getDebugColor(16711935);
      // turn the magenta background into the transparent key color
      while (count > 0)
      {
        count--;
        if ((buffer[count] & 0xFFFFFF) == key)
          buffer[count] = 16711935;
      }
      currentPalette = oldPalette;
    }
    return buffer;
  }

  public final short[] wrapText(String text, int maxWidth)
  {
    if (wrapBuffer == null)
      wrapBuffer = new short[768];
    int length = text.length();
    short lineWidth = 0;
    short out = 1;
    int lastSpace = 0;
    boolean boldAtSpace = boldOn;
    boolean canBreak = false;
    short wordWidth = 0;
    boolean bold = boldOn;
    for (int pos = 0; pos < length; pos++)
    {
      char ch = text.charAt(pos);
      if (ch == ' ')
      {
        lineWidth = (short)((short)spaceAdvance() + lineWidth);
        short spacePos = (short)pos;
        canBreak = true;
        wordWidth = 0;
        if (lineWidth > maxWidth)
        {
          canBreak = false;
          for (int back = spacePos; (back >= 0) && (text.charAt(back) == ' '); back--)
            lineWidth -= (short)spaceAdvance();
          for (; (spacePos < length) && (text.charAt(spacePos) == ' '); spacePos++)
            ;
          pos = (short)(spacePos - 1);
          wrapBuffer[out++] = (short)(pos + 1);
          wrapBuffer[out++] = lineWidth;
          lineWidth = 0;
          boldAtSpace = bold;
          lastSpace = pos;
        }
        else
        {
          lastSpace = spacePos;
          boldAtSpace = bold;
        }
      }
      else if (ch == '\\')
      {
        pos++;
        if (text.charAt(pos) == '^')
          bold = !bold;
      }
      else if (ch == '\n')
      {
        wrapBuffer[out++] = (short)pos;
        wrapBuffer[out++] = lineWidth;
        lineWidth = 0;
        wordWidth = 0;
      }
      else
      {
        int frame;
        if (ch < ' ')
        {
          if (ch == '\u0001')
          {
            pos++;
            continue;
          }
          if (ch != '\u0002')
            continue;
          pos++;
          frame = text.charAt(pos);
        }
        else
        {
          frame = kerningOf(ch);
        }
        if (frame >= frameCount())
          frame = 0;
        int advance = scaledAdvance(frame) + zeroSpacing();
        if (bold)
          advance++;
        wordWidth = (short)((short)advance + wordWidth);
        lineWidth = (short)((short)advance + lineWidth);
        if ((lineWidth > maxWidth) && canBreak)
        {
          // break at the last space and restart from there
          for (int back = lastSpace; (back >= 0) && (text.charAt(back) == ' '); back--)
            lineWidth -= (short)spaceAdvance();
          wrapBuffer[out++] = (short)(lastSpace + 1);
          wrapBuffer[out++] = (short)(lineWidth - wordWidth);
          lineWidth = 0;
          pos = lastSpace;
          canBreak = false;
          bold = boldAtSpace;
        }
      }
    }
    wrapBuffer[out++] = (short)length;
    wrapBuffer[out] = lineWidth;
    wrapBuffer[0] = (short)((short)(out + 1) / 2);
    return wrapBuffer;
  }

  final int partOffsetXAt(int anim, int part)
  {
    int index = frameStart[anim] + part;
    return partOffsetX[index];
  }

  final String wrapString(String text, int maxWidth)
  {
    String result = "";
    short[] lines = wrapText(text, maxWidth);
    int start = 0;
    for (int line = 0; line < lines[0]; line++)
    {
      if ((start != 0) && ((start >= text.length()) || (text.charAt(start) != '\n')))
        result = result + "\n";
      result = result + text.substring(start, lines[(1 + (line << 1))]);
      start = lines[(1 + (line << 1))];
    }
    return result;
  }

  public final void preloadPixels(int palette, int first, int last)
  {
    if ((renderFlags & 0x1) != 0)
    {
      if (cachedPixels == null)
        cachedPixels = new int[paletteCount][][];
      if (cachedPixels[palette] == null)
        cachedPixels[palette] = new int[glyphCount][];
    }
    else
    {
      if (cachedImages == null)
        cachedImages = new BitmapImage[paletteCount][];
      if (cachedImages[palette] == null)
        cachedImages[palette] = new BitmapImage[glyphCount];
    }
    if (glyphCount != 0)
    {
      if (last == -1)
        last = glyphCount - 1;
      if ((flags & 0x1000008) != 0)
      {
        int oldPalette = currentPalette;
        currentPalette = palette;
        boolean flag = enabled;
        for (; first <= last; first++)
        {
          if ((partTypes != null ? partTypes[first] : 0) == 0)
          {
            int width = glyphWidth[first] & 0xFFFF;
            int height = glyphHeight[first] & 0xFFFF;
            if ((width > 0) && (height > 0))
            {
              int[] pixels = decodePixels(first);
              if (pixels != null)
              {
                int count = width * height;
                if ((renderFlags & 0x1) != 0)
                {
                  if ((cachedPixels[palette][first] == null) || (cachedPixels[palette][first].length != count))
                    cachedPixels[palette][first] = new int[count];
                  System.arraycopy(pixels, 0, cachedPixels[palette][first], 0, count);
                }
                else
                {
                  cachedImages[palette][first] = BitmapImage.fromPixels(pixels, width, height, true);
                }
              }
            }
          }
        }
        boolean flagAfter = enabled;
        currentPalette = oldPalette;
      }
      boolean flag = enabled;
    }
  }

  final void drawFrame(CanvasGraphics g, int frame, int x, int y, int transform, int extra, int extra2)
  {
    int partCount;
    if (measuring == 0)
    {
      int palette = currentPalette;
      int remapSlot = activeRemap + 1;
      if (((cachedRotatedImages != null) && (cachedRotatedImages[palette] != null) && (cachedRotatedImages[palette][remapSlot][frame] != null)) || ((cachedRotatedPixels != null) && (cachedRotatedPixels[palette] != null) && (cachedRotatedPixels[palette][frame] != null)))
      {
        // draw the whole frame from its pre-rendered cache
        boolean drawn = false;
        int width = partWidth(frame);
        int height = partHeight(frame);
        int dy = partLeft(frame);
        int dx = partTop(frame);
        if ((transform & 0x4) == 0)
        {
          int swap = dx;
          dx = dy;
          dy = swap;
        }
        if ((transform & 0x1) != 0)
          dx = -dx - width;
        if ((transform & 0x2) != 0)
          dy = -dy - height;
        int shiftX;
        int shiftY;
        if ((transform & 0x4) != 0)
        {
          shiftX = -dy - height;
          shiftY = dx;
        }
        else
        {
          shiftX = dx;
          shiftY = dy;
        }
        int drawX = x + shiftX;
        int drawY = y + shiftY;
        boolean clipped = false;
        if (g != null)
        {
          int clipX = GameController.getClipX(g);
          int clipY = GameController.getClipY(g);
          int clipWidth = GameController.getClipWidth(g);
          int clipHeight = GameController.getClipHeight(g);
          if ((drawX + width < clipX) || (drawY + height < clipY) || (drawX >= clipX + clipWidth) || (drawY >= clipY + clipHeight))
          {
            drawn = true;
            clipped = true;
          }
        }
        if (!clipped)
        {
          if ((renderFlags & 0x1) != 0)
          {
            int[] pixels = cachedPixelsAt(frame, currentPalette);
            if (pixels != null)
            {
              int mode = pixelMode;
              GameController.drawPixelBlock(g, pixels, 0, width, drawX, drawY, width, height, true, transform);
              drawn = true;
            }
            else
            {
              BitmapImage image = cachedImageAt(frame, currentPalette);
              if (image != null)
              {
                if (transform == 0)
                {
                  g.drawImage(image, drawX, drawY, 0);
                  drawn = true;
                }
                else
                {
                  g.drawRegion(image, 0, 0, width, height, rotateMap[(transform & 0x7)], drawX, drawY, 0);
                  drawn = true;
                }
              }
            }
          }
          else
          {
            BitmapImage image = cachedImageAt(frame, currentPalette);
            if (image != null)
            {
              if (transform == 0)
              {
                g.drawImage(image, drawX, drawY, 0);
                drawn = true;
              }
              else
              {
                g.drawRegion(image, 0, 0, width, height, rotateMap[(transform & 0x7)], drawX, drawY, 0);
                drawn = true;
              }
            }
            else
            {
              int[] pixels = cachedPixelsAt(frame, currentPalette);
              if (pixels != null)
              {
                GameController.drawPixelBlock(g, pixels, 0, width, drawX, drawY, width, height, true, transform);
                drawn = true;
              }
            }
          }
        }
        if (drawn)
          partCount = -1;
        else
          partCount = frameCounts[frame] & 0xFF;
      }
      else
      {
        partCount = frameCounts[frame] & 0xFF;
      }
    }
    else
    {
      partCount = frameCounts[frame] & 0xFF;
    }
    if (partCount > 0)
    {
      for (int part = 0; part < partCount; part++)
      {
        int index = frameFirstPart[frame] + part;
        int partFlag = partFlags[index] & 0xFF;
        int module = partIndex[index] & 0xFF;
        if (((flags & 0x4000) != 0) && ((renderFlags & 0x10) == 0))
          currentPalette = (partLayer[index] & 0xFF);
        int target;
        if (((partFlag & 0x10) == 0) && (activeRemap >= 0))
          target = remapTables[activeRemap][module];
        else
          target = module;
        int spanX = 0;
        int moduleHeight = 0;
        if ((partFlag & 0x10) == 0)
        {
          spanX = 0xFFFF & glyphWidth[target];
          moduleHeight = glyphHeight[target] & 0xFFFF;
        }
        short px = partX[index];
        int py = partY[index];
        int spanY;
        if ((partFlag & 0x4) != 0)
        {
          spanY = spanX;
          spanX = moduleHeight;
        }
        else
        {
          spanY = moduleHeight;
        }
        int ox;
        if ((transform & 0x1) != 0)
        {
          partFlag = (mirrorXMap[(partFlag & 0x7)] | partFlag & 0xFFFFFFF8);
          ox = -px - spanX;
        }
        else
        {
          ox = px;
        }
        if ((transform & 0x2) != 0)
        {
          partFlag = (partFlag & 0xFFFFFFF8 | mirrorYMap[(partFlag & 0x7)]);
          py = -py - spanY;
        }
        int dx;
        if ((transform & 0x4) != 0)
        {
          partFlag = (transposeMap[(partFlag & 0x7)] | partFlag & 0xFFFFFFF8);
          dx = -py - spanY;
          py = ox;
        }
        else
        {
          dx = ox;
        }
        int drawX = x + dx;
        int drawY = py + y;
        if ((partFlag & 0x10) != 0)
          paintFrameFull(g, target, drawX, drawY, partFlag & 0xF, extra, extra2);
        else
          paintPart(g, module, drawX, drawY, partFlag & 0xF);
      }
    }
  }

  final int partOffsetYAt(int anim, int part)
  {
    int index = frameStart[anim] + part;
    return partOffsetY[index];
  }

  final void prepareRotated(int palette, int first, int last)
  {
    int frames = frameCount();
    if ((last == -1) || (last >= frames))
      last = frames - 1;
    if ((renderFlags & 0x1) != 0)
    {
      if (cachedRotatedPixels == null)
        cachedRotatedPixels = new int[paletteCount][][];
      if (cachedRotatedPixels[palette] == null)
        cachedRotatedPixels[palette] = new int[frames][];
      for (; first <= last; first++)
        cachedRotatedPixels[palette][first] = getPixels(first, palette, null);
    }
    else
    {
      if (cachedRotatedImages == null)
        cachedRotatedImages = new BitmapImage[paletteCount][][];
      int remapSlot = activeRemap + 1;
      if (cachedRotatedImages[palette] == null)
      {
        int slots = 0;
        if (remapTables != null)
        {
          for (slots = 15; (slots >= 0) && (remapTables[slots] == null); slots--)
            ;
          slots++;
        }
        slots++;
        cachedRotatedImages[palette] = new BitmapImage[slots][];
      }
      if (cachedRotatedImages[palette][remapSlot] == null)
        cachedRotatedImages[palette][remapSlot] = new BitmapImage[frames];
      for (; first <= last; first++)
      {
        BitmapImage[] images = cachedRotatedImages[palette][remapSlot];
        int width = partWidth(first);
        int height = partHeight(first);
        BitmapImage image;
        if ((width != 0) && (height != 0))
        {
          int[] pixels = getPixels(first, palette, null);
          image = pixels == null ? null : BitmapImage.fromPixels(pixels, width, height, true);
        }
        else
        {
          image = null;
        }
        images[first] = image;
      }
    }
  }

  final int partId(int anim, int part)
  {
    int index = frameStart[anim] + part;
    return partIds[index] & 0xFF;
  }

  final void setActiveRemap(int table)
  {
    activeRemap = table;
  }

  public final int extraFlagAt(int anim)
  {
    return extraFlags[anim] & 0xFF;
  }

  final int[] cachedPixelsAt(int frame, int palette)
  {
    if ((cachedRotatedPixels != null) && (cachedRotatedPixels[palette] != null))
      return cachedRotatedPixels[palette][frame];
    return null;
  }

  final int partWidth(int frame)
  {
    if (((flags & 0x400) == 0) && ((renderFlags & 0x4) == 0))
      return compactPartData[((frame << 2) + 2)] & 0xFF;
    return compactPartData16[((frame << 2) + 2)] & 0xFFFF;
  }

  final BitmapImage cachedImageAt(int frame, int palette)
  {
    BitmapImage image = null;
    if ((cachedRotatedImages != null) && (cachedRotatedImages[palette] != null))
    {
      int remapSlot = activeRemap + 1;
      image = cachedRotatedImages[palette][remapSlot][frame];
    }
    return image;
  }

  final int partHeight(int frame)
  {
    if (((flags & 0x400) == 0) && ((renderFlags & 0x4) == 0))
      return compactPartData[((frame << 2) + 3)] & 0xFF;
    return compactPartData16[((frame << 2) + 3)] & 0xFFFF;
  }

  final int partLeft(int frame)
  {
    if (((flags & 0x400) == 0) && ((renderFlags & 0x4) == 0))
      return compactPartData[(frame << 2)];
    return compactPartData16[(frame << 2)];
  }

  final void clearCaches()
  {
    palettes = null;
    pixelData = null;
    rowOffsets = null;
    boolean flag = enabled;
  }

  final int glyphTotal()
  {
    return extraFlags == null ? 0 : extraFlags.length;
  }

  final int partTop(int frame)
  {
    if (((flags & 0x400) == 0) && ((renderFlags & 0x4) == 0))
      return compactPartData[((frame << 2) + 1)];
    return compactPartData16[((frame << 2) + 1)];
  }

  final int frameCount()
  {
    return frameCounts == null ? 0 : frameCounts.length;
  }

  final void enableIndexedMode()
  {
    renderFlags |= 1;
  }

  final int scaledLineHeight()
  {
    return scalePercent >= 0 ? lineGap * scalePercent >> 8 : lineGap;
  }

  public final void computeLineGap()
  {
    lineGap = (metricAt(2) - metricAt(1));
  }

  public final void selectSlot(int slot)
  {
    int i = 0;
    currentSlot = slot;
    if ((renderFlags & 0x1) != 0)
    {
      if (cachedPixels == null)
      {
        cachedPixels = new int[paletteCount][][];
        for (; i < paletteCount; i++)
          cachedPixels[i] = new int[glyphCount][];
      }
    }
    else if (cachedImages == null)
    {
      cachedImages = new BitmapImage[paletteCount][];
      for (; i < paletteCount; i++)
        cachedImages[i] = new BitmapImage[glyphCount];
    }
  }

  final int scaledAscent()
  {
    return scalePercent >= 0 ? ascent * scalePercent >> 8 : ascent;
  }

  final int spaceAdvance()
  {
    return scalePercent >= 0 ? spaceWidth * scalePercent >> 8 : spaceWidth;
  }

  final int zeroSpacing()
  {
    return scalePercent >= 0 ? scalePercent * 0 >> 8 : 0;
  }

  final int lineAscent()
  {
    return scalePercent >= 0 ? ascent * scalePercent >> 8 : ascent;
  }

  public final void setPalette(int palette)
  {
    if ((palette >= paletteCount) || (palette < 0))
      return;
    currentPalette = palette;
  }

  final int getPalette()
  {
    return currentPalette;
  }

  public final int frameSize(int frame)
  {
    return frameCounts[frame];
  }

  /**
   * How a tile layer draws this font's tiles: 0 paints tile n as module n, which is how a font of bare modules (no
   * frames) works; otherwise tile n is frame n.
   */
  final int getTileDrawMode()
  {
    return frameCount() == 0 ? 0 : 1;
  }
}
