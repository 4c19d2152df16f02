package com.solsatra.android.GAND.GloftMOTR;

import com.solsatra.android.wrapper.ResourceLoader;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.MenuItem;
import javax.microedition.lcdui.MenuItemListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.CanvasGraphics;
import javax.microedition.lcdui.BitmapImage;
import javax.microedition.midlet.MIDlet;

public final class InGamePromo implements Runnable, MenuItemListener {
    private static int currentPage;
    private static String urlToOpen;
    private static Font font;
    private static int softkeyTop;
    private static int topMargin;
    private static int halfHeight;
    private static int finalLoadStep;
    private static int entryCount;
    private static int[] entryOffsets;
    private static int readPos;
    private static byte[] glyphData;
    private static int lineHeight;
    private static BitmapImage[] fontImages;
    private static int fontIndex;
    private static int[] lineWidths;
    private static int textHeight;
    private static int textWidth;
    private static boolean measureOnly;
    private static int promoPage;
    private static int newGamesPage;
    private static int bestSellersPage;
    private static int operatorPage;
    private static int specialPage;
    private static int specialTitleText;
    private static int specialBodyText;
    private static int narrowTextFirst;
    private static int narrowTextSecond;
    private static int textAfterNarrow;
    private static int textBeforeVisit;
    private static int visitButtonText;
    private static int gameVisitButtonText;
    private static int overlayText;
    private static int newGamesTextStart;
    private static int newGamesTextEnd;
    private static int bestSellersTextStart;
    private static int bestSellersTextEnd;
    private static int loadingText;
    private static int textAfterLoading;
    private static short[] stringOffsets;
    private static int arrowPressFrames;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static MIDlet midlet;
    private static Display display;
    private static volatile int state;
    private static int action;
    private static int loadStep;
    private static int loadStepCount;
    private static BitmapImage[] uiImages;
    private static BitmapImage[] pageImages;
    private static BitmapImage promoLanguageImage;
    private static BitmapImage operatorTextImage;
    private static BitmapImage[] frameImages;
    private static BitmapImage[] gameImages;
    private static BitmapImage[][] listIcons;
    private static String[][] listUrls;
    private static int[][] listItemIds;
    private static String urlTemplate;
    private static boolean isRedirUrl;
    private static boolean useTemplate;
    private static String screenSizeName;
    private static String layoutName;
    private static String[] newGamesCodes;
    private static String[] bestSellersCodes;
    private static String[] categoryCodes;
    private static int gameCount;
    private static int pageCount;
    private static String[] strings;
    private static int buttonX;
    private static int buttonY;
    private static int langIndex;
    private static String promoText;
    private static String loadingMessage;
    private static String vipUrl;
    private static String externalUrl;
    private static int promoTextLines;
    private static int promoTextWidth;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static int listTop;
    private static int upArrowY;
    private static int downArrowY;
    private static int[][] listTextIds;
    private static int[] listCounts;
    private static int currentList;
    private static int listSize;
    private static int visibleCount;
    private static int firstVisible;
    private static int selectedItem;
    private static int selectedRow;
    private static int listLeft;
    private static int highlightY;
    private static int listWidth;
    private static int itemHeight;
    private static String[] pageUrls;
    private static int[] pageTypes;
    private static boolean[] pageAvailable;
    private static int pageTextId;
    private static boolean showButton;
    private static byte softkeyIconFlags;
    private static byte softkeyFlags;
    private static int bottomMargin;
    private static boolean isListPage;
    private static int buttonTextId;
    private static int buttonWidth;
    private static int buttonHeight;
    private static String version = "2.2";
    private static String signature = new StringBuffer("IGP-Signature=").append(InGamePromo.version).toString();
    private static String keyUrl = "URL";
    private static int buttonColor = 13568256;
    private static int leftSoftkeyMargin = 2;
    private static int rightSoftkeyMargin = 2;
    private static int headerBottom = 0;
    private static int charSpacing = 0;
    private static boolean[] specialFlags = new boolean[1];
    private static int[] specialLoadSteps = new int[1];
    private static int disabledStep = -1;
    private static int lastLoadStep = 8;
    private static String tagNewGames = "WN";
    private static String tagBestSellers = "BS";
    private static String tagCatalog = "CATALOG";
    private static String tagGldt = "GLDT";
    private static String tagVip = "ZVIP";
    private static String tagPromo = "PROMO";
    private static String keyPromoText = "URL-PT";
    private static String keyOperator = "URL-OPERATOR";
    private static String keyOviLink = "URL-OVI-LINK";
    private static int uiImageCount = 15;
    private static int glyphY = 1;
    private static int glyphWidth = 2;
    private static int glyphHeight = 3;
    private static String[] listUrlKeys = {
            new StringBuffer().append(InGamePromo.keyUrl).append("-").append(InGamePromo.tagNewGames).toString(),
            new StringBuffer().append(InGamePromo.keyUrl).append("-").append(InGamePromo.tagBestSellers).toString(),
            InGamePromo.keyUrl};
    private static String keyPromos = "IGP-PROMOS";
    private static String keyNewGames = "IGP-WN";
    private static String keyBestSellers = "IGP-BS";
    private static String keyCategories = "IGP-CATEGORIES";
    private static String keyTemplateGame = "URL-TEMPLATE-GAME";
    private static String keyMoreGamesUrl = "more_games_url";
    private static String keyMoreGamesStatus = "more_games_status";
    private static String moreGamesUrl = null;
    private static String moreGamesStatus = null;
    private static String statusOn = "on";
    private static String placeholder = "XXXX";
    private static String ctgPlaceholder = new StringBuffer("&ctg=").append(InGamePromo.placeholder).toString();
    private static String ctgParam = "&ctg=";
    private static String langParam = "&lg=";
    private static String ctgGame = "SC";
    private static String ctgOperator = "CCTL";
    private static String redirHost = "ingameads.example/redir";
    private static String separator = ";";
    private static boolean mirrorOperatorImage = true;
    private static String[] languages = new String[0];
    private static boolean commandListenerSet = false;
    private static MenuItemListener commandListener = null;
    private static InGamePromo instance = null;
    private static volatile boolean running = false;
    private static volatile String pendingUrl = null;
    private static boolean available = false;
    private static boolean vipAvailable = false;
    private static int availableCount = -1;
    private static int gameLinkCount = 0;
    private static boolean showHeader = true;
    private static String operatorUrl = "";
    private static boolean useMoreGamesUrl = false;
    private static int hoverAction = 0;
    private static boolean touchActionPending = false;
    private static int touchStartX = -1;
    private static int touchStartY = -1;
    private static int glyphExtra;
    private static short[] wrapBuffer;

    static {
        new Hashtable<>();
        glyphExtra = 0;
        wrapBuffer = new short[50];
    }

    // Reads one glyph metric: 0 = x, glyphY = y, glyphWidth = width, glyphHeight = height
    private static int glyphInfo(int ch, int field) {
        return glyphExtra != 0
                ? field != 0 && field != glyphY ? glyphData[ch * 6 + field] & 0xff
                : glyphData[ch * 6 + field] & 0xff & 0xff | ((glyphData[ch * 6 + field + 1] & 0xff & 0xff) << 8 | 0)
                : glyphData[(ch << 2) + field] & 0xff;
    }

    public static void pointerReleased(int x, int y) {
        int hit = checkTap(x, y);
        if (hit != 0) {
            action = hit;
            touchActionPending = true;
        }
        hoverAction = 0;
        touchStartX = -1;
        touchStartY = -1;
    }

    public static void pointerDragged(int x, int y) {
        int hit = checkTap(x, y);
        if (hit != 0) {
            hoverAction = hit;
        }
        if (touchStartX == -1 || touchStartY == -1) {
            touchStartX = x;
            touchStartY = y;
        }
    }

    public static void pointerPressed(int x, int y) {
        action = 0;
        hoverAction = 0;
        pointerDragged(x, y);
    }

    // Maps a touch position to the action code of the control under it
    private static int checkTap(int x, int y) {
        int inside = 1;
        int result = 0;
        if (x >= 0 && y >= 0 && state != 0 && running) {
            if (isListPage) {
                int iconLeft = screenHeight * 5 / 100 + 1 + uiImages[5].getWidth();
                int gap = screenWidth / 100;
                int arrowSize = iconLeft + listIcons[currentList][0].getWidth() + gap;
                int inset = gap * 3;
                int inList;
                if (x > listLeft + inset && x < listLeft + listWidth - inset) {
                    inList = 1;
                } else {
                    inList = 0;
                }
                for (int item = firstVisible; item < firstVisible + visibleCount; item++) {
                    if (inList != 0 && y > listTop + itemHeight * (item - firstVisible)
                            && y < listTop + itemHeight * (item - firstVisible) + itemHeight) {
                        if (selectedItem == item) {
                            return 25;
                        }
                        selectedItem = item;
                        return result;
                    }
                }
                if (inList != 0) {
                    if (x <= uiImages[12].getWidth() * 3 / 2 + 2
                            || x >= screenWidth - (uiImages[12].getWidth() * 3 / 2 - 2)) {
                        inside = 0;
                    }
                } else {
                    inside = inList;
                }
                if (visibleCount < listSize && inside != 0) {
                    if (selectedItem > 0 && y > upArrowY - (arrowSize - 2) / 2 && y < upArrowY + (arrowSize - 2)) {
                        return 21;
                    }
                    if (selectedItem < listSize - 1 && y > downArrowY - (arrowSize - 2) / 2
                            && y < downArrowY + (arrowSize - 2)) {
                        return 32;
                    }
                }
            } else if (x > buttonX && x < buttonX + buttonWidth && y > buttonY && y < buttonY + buttonHeight) {
                return 27;
            }
            int rightArrowX = screenWidth - uiImages[7].getWidth();
            int arrowTop = (screenHeight >> 1) - uiImages[7].getHeight();
            int arrowAreaHeight = uiImages[7].getHeight() << 1;
            int arrowAreaWidth = uiImages[7].getWidth() << 1;
            if (y >= arrowTop && y <= arrowTop + arrowAreaHeight) {
                if (x >= 0 && x <= arrowAreaWidth) {
                    return 23;
                }
                if (x >= rightArrowX - arrowAreaWidth / 2 && x <= rightArrowX + arrowAreaWidth) {
                    return 24;
                }
            }
            if (y >= screenHeight - uiImages[13].getHeight() && y <= screenHeight
                    && (x <= leftSoftkeyMargin || x >= uiImages[13].getWidth() + leftSoftkeyMargin)
                    && x > screenWidth - rightSoftkeyMargin - uiImages[13].getWidth()
                    && x < screenWidth - rightSoftkeyMargin) {
                result = 26;
            }
        }
        return result;
    }

    private static int findChunk(byte[] data, int offset, int length, String tag) {
        char[] chars = tag.toCharArray();
        int pos;
        for (pos = 0; pos < length - 4; pos++) {
            if ((data[pos] & 0xff) == chars[0] && (data[pos + 1] & 0xff) == chars[1]
                    && (data[pos + 2] & 0xff) == chars[2] && (data[pos + 3] & 0xff) == chars[3]) {
                return pos;
            }
        }
        pos = -1;
        return pos;
    }

    // Reads "key=value" from a ';'-separated list and puts the value into the template's placeholder
    private static String extractParam(String params, String key, String template) {
        String value = "";
        String result;
        try {
            if (template != null && params != null && key != null) {
                int keyPos = params.indexOf(new StringBuffer().append(key).append("=").toString());
                result = template.trim();
                if (keyPos >= 0 && result.length() > 0) {
                    int start = keyPos + (key.length() + 1);
                    int end = params.indexOf(separator, start);
                    value = params.substring(start, end < 0 ? params.length() : end).trim();
                    if (value.length() == 0 || value.compareTo("0") == 0 || value.toUpperCase().compareTo("NO") == 0) {
                        return "";
                    }
                    if (value.toUpperCase().compareTo("DEL") != 0 && key.compareTo("OP") != 0) {
                        int placeholderPos = result.indexOf(placeholder);
                        if (placeholderPos >= 0) {
                            result = new StringBuffer().append(result.substring(0, placeholderPos)).append(value)
                                    .append(result.substring(placeholderPos + placeholder.length())).toString();
                        }
                        return result;
                    }
                }
            }
            result = value;
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    // Creates an image from PNG data with the given palette color replaced, then restores the data
    private static BitmapImage decodePng(byte[] png, int length, int color, int newColor) {
        int[] replacedIndices = new int[10];
        int[] originalColors = new int[10];
        int replacedCount = 0;
        for (int index = 0; index < replacedIndices.length; index++) {
            replacedIndices[index] = -1;
            originalColors[index] = -1;
        }
        int plte = findChunk(png, 0, length, "PLTE");
        int trns = findChunk(png, 0, length, "tRNS");
        BitmapImage image = null;
        if (plte > 0 && trns > 0) {
            int paletteSize = (png[plte - 4] << 24 & ~0xffffff) + (png[plte - 3] << 16 & 0xff0000)
                    + (png[plte - 2] << 8 & 0xff00) + (png[plte - 1] & 0xff);
            int entry = 0;
            int hasExtremes;
            while (true) {
                if (entry >= paletteSize / 3) {
                    hasExtremes = 0;
                    break;
                }
                if (png[trns + 4 + entry] != 0) {
                    int red = png[plte + 4 + entry * 3] & 0xff;
                    int green = png[plte + 4 + entry * 3 + 1] & 0xff;
                    int blue = png[plte + 4 + entry * 3 + 2] & 0xff;
                    if (red == 255 || green == 255 || blue == 255) {
                        hasExtremes = 1;
                        break;
                    }
                    if (red == 0 || green == 0 || blue == 0) {
                        hasExtremes = 1;
                        break;
                    }
                }
                entry++;
            }
            if (hasExtremes == 0) {
                color = 65793;
            }
            for (int index = 0; index < paletteSize / 3; index++) {
                if (png[trns + 4 + index] != 0 && (png[plte + 4 + index * 3] & 0xff) == (color >> 16 & 0xff & 0xff)
                        && (png[plte + 4 + index * 3 + 1] & 0xff) == (color >> 8 & 0xff & 0xff)
                        && (png[plte + 4 + index * 3 + 2] & 0xff) == (color & 0xff)) {
                    replacedIndices[replacedCount] = index;
                    int original = readInt(png, plte + 4 + index * 3, 3);
                    writeInt(png, plte + 4 + index * 3, 3, newColor);
                    originalColors[replacedCount] = original;
                    replacedCount++;
                }
            }
            byte[] chunk = new byte[paletteSize + 4];
            System.arraycopy(png, plte, chunk, 0, paletteSize + 4);
            long[] crcTable = new long[256];
            for (int index = 0; index < 256; index++) {
                long value = index;
                for (int bit = 0; bit < 8; bit++) {
                    if ((1L & value) == 1L) {
                        value = value >> 1 ^ 0xedb88320L;
                    } else {
                        value >>= 1;
                    }
                }
                crcTable[index] = value;
            }
            long crc = 4294967295L;
            for (int index = 0; index < chunk.length; index++) {
                crc = crc >> 8 ^ crcTable[(int) (chunk[index] ^ crc) & 0xff];
            }
            int savedCrc = readInt(png, plte + 4 + paletteSize, 4);
            writeInt(png, plte + 4 + paletteSize, 4, (int) (crc ^ 0xffffffffL));
            image = BitmapImage.fromBytes(png, 0, length);
            for (int index = 0; index < replacedCount; index++) {
                writeInt(png, replacedIndices[index] * 3 + (plte + 4), 3, originalColors[index]);
            }
            writeInt(png, plte + 4 + paletteSize, 4, savedCrc);
            return image;
        }
        return image;
    }

    private static void loadPageUrl(int page, String tag, String listKey, String template) {
        try {
            String url;
            if (useTemplate) {
                url = extractParam(midlet.getAppProperty(listKey), tag, template);
            } else {
                String key = new StringBuffer().append(keyUrl).append("-").append(tag).toString();
                url = midlet.getAppProperty(key);
            }
            if (isValid(url, 7) && (url.toUpperCase().compareTo("NO") != 0 || url.toUpperCase().compareTo("0") != 0)) {
                pageAvailable[page] = true;
                pageUrls[page] = url;
                if (pageAvailable[page] && page != promoPage) {
                    gameLinkCount++;
                    pageTypes[page] = 4;
                    if (isRedirUrl) {
                        StringBuffer buffer = new StringBuffer();
                        pageUrls[page] = buffer.append(pageUrls[page]).append(ctgParam).append(ctgGame)
                                .append(gameLinkCount < 10 ? "0" : "").append(gameLinkCount).toString();
                    }
                }
            }
        } catch (Exception e) {}
    }

    private static void drawTextById(int id, CanvasGraphics g, int x, int y, int anchor) {
        String text = getString(id);
        int availableWidth = screenWidth;
        drawText(text, g, x, y, anchor);
    }

    private static void loadPromoItems(int list, String[] codes, int lastTextId, String listKey) {
        int code = 0;
        int length = codes.length;
        listUrls[list] = new String[length];
        listItemIds[list] = new int[length];
        listTextIds[list] = new int[length];
        if (!specialFlags[0]) {
            String baseUrl = "";
            if (useTemplate) {
                try {
                    listKey = midlet.getAppProperty(listKey);
                    if (list != 2) {
                        baseUrl = urlTemplate;
                    } else if (operatorUrl.length() > 0 && isRedirUrl) {
                        baseUrl = new StringBuffer().append(operatorUrl).append(ctgPlaceholder).toString();
                    } else if (operatorUrl.length() > 0) {
                        baseUrl = operatorUrl;
                    }
                } catch (Exception e) {}
            }
            int count = 0;
            for (; code < codes.length; code++) {
                int[] ids;
                int nextCount;
                try {
                    String url = "";
                    if (list != 2 && code == length - 1) {
                        if (!useTemplate) {
                            url = midlet.getAppProperty(listUrlKeys[list]);
                        } else if (operatorUrl.length() > 0) {
                            url = extractParam(midlet.getAppProperty(keyCategories), codes[code],
                                    new StringBuffer().append(operatorUrl).append(isRedirUrl ? ctgPlaceholder : "").toString());
                        }
                    } else if (useTemplate) {
                        if (codes[code].compareTo(tagGldt) == 0) {
                            url = extractParam(listKey, codes[code], urlTemplate);
                        } else if (codes[code].compareTo(tagCatalog) == 0) {
                            url = operatorUrl;
                        } else {
                            url = extractParam(listKey, codes[code], baseUrl);
                        }
                    } else {
                        String key = new StringBuffer().append(listUrlKeys[list]).append("-").append(codes[code]).toString();
                        url = midlet.getAppProperty(key);
                    }
                    if (!isValid(url, 7)) {
                        continue;
                    }
                    listUrls[list][count] = url;
                    ids = listItemIds[list];
                    nextCount = count + 1;
                } catch (Exception e) {
                    continue;
                }
                try {
                    ids[count] = code;
                    int textId = lastTextId - (codes.length - 1) + code;
                    listTextIds[list][code] = textId;
                    count = nextCount;
                } catch (Exception e) {
                    count = nextCount;
                }
            }
            if (count > 0) {
                pageAvailable[newGamesPage + list] = true;
                listCounts[list] = count;
            }
        }
    }

    private static void drawText(String text, CanvasGraphics g, int x, int y, int anchor) {
        renderText(text, g, x, y, anchor);
    }

    public static void paint(CanvasGraphics g) {
        if (!useMoreGamesUrl && available) {
            setClip(g, 0, 0, screenWidth, screenHeight);
            switch (state) {
                case 0:
                    {
                        g.setColor(0);
                        fillRect(g, 0, 0, screenWidth, screenHeight);
                        int barY = centerY;
                        int barWidth = screenWidth * 3 / 4;
                        int step = loadStep;
                        int stepCount = loadStepCount;
                        int progress = step > stepCount ? stepCount : step;
                        int barX = (screenWidth - barWidth) / 2;
                        setClip(g, barX, 0, barWidth + 2, screenHeight);
                        g.setColor(16777215);
                        drawRect(g, barX, barY, barWidth, 6);
                        barWidth -= 2;
                        int fillWidth = progress * (barWidth - 2) / stepCount + 1;
                        g.setColor(16711680);
                        barY++;
                        fillRect(g, barX + 1 + 1, barY + 1, fillWidth, 3);
                        if (loadingMessage != null && !loadingMessage.trim().equals("")) {
                            g.setColor(16777215);
                            g.setFont(font);
                            g.drawString(loadingMessage, centerX, centerY - 5, 33);
                        }
                        break;
                    }
                case 1:
                    {
                        drawPage(g);
                        // the button blinks unless it is hovered
                        if (System.currentTimeMillis() % 1000L <= 500L && hoverAction != 27 || !showButton) {
                            break;
                        }
                        g.setColor(buttonColor);
                        int halfCorner = frameImages[0].getWidth() / 2;
                        buttonX -= halfCorner;
                        buttonWidth = (halfCorner << 1) + buttonWidth;
                        buttonHeight++;
                        if (specialFlags[0]) {
                            g.setColor(16744192);
                        }
                        if (hoverAction == 27) {
                            g.setColor(14588928);
                            fillRectFrame(g, buttonX - 2, buttonY - 2, buttonWidth + 4, buttonHeight + 4, 3);
                            g.setColor(5767410);
                            fillRectFrame(g, buttonX, buttonY, buttonWidth, buttonHeight, 2);
                        } else {
                            fillRectFrame(g, buttonX, buttonY, buttonWidth, buttonHeight, 1);
                        }
                        fontIndex = 0;
                        drawTextById(buttonTextId, g, centerX, buttonY + (buttonHeight >> 1), 3);
                        break;
                    }
                case 2:
                    {
                        int height = lineHeight;
                        g.setColor(6324884);
                        fillRect(g, 0, centerY - height - 5, screenWidth, height << 1);
                        int savedFont = fontIndex;
                        fontIndex = 0;
                        int offset = languages[langIndex].equals("AR") ? 0 : height;
                        drawTextById(loadingText, g, centerX, centerY - offset, 65);
                        fontIndex = savedFont;
                        break;
                    }
                case 3:
                    {
                        drawPage(g);
                        int top = screenHeight * 40 / 100;
                        int width = screenWidth;
                        int height = screenHeight - (top << 1);
                        int[] pixels = new int[width * height];
                        for (int index = 0; index < pixels.length; index++) {
                            pixels[index] = -220209185;
                        }
                        g.drawRGB(pixels, 0, width, 0, top, width, height, true);
                        g.setColor(39423);
                        drawRect(g, 0, top, width - 1, screenHeight - (top << 1) - 1);
                        drawRect(g, 1, top + 1, width - 3, screenHeight - (top << 1) - 3);
                        drawTextById(overlayText, g, centerX, centerY, 3);
                        drawSoftkeys(g);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    private static void drawArrow(CanvasGraphics g, int x, int y, int size, int color, boolean pointsDown) {
        int direction;
        if (pointsDown) {
            direction = -1;
        } else {
            direction = 1;
        }
        if (size % 2 == 0) {
            size--;
        }
        g.setColor(16545540);
        fillPolygon(g, x, y, x - (size >> 1), y + (size >> 1) * direction, x + (size >> 1), y + (size >> 1) * direction);
        g.setColor(color);
        fillPolygon(g, x, y + direction, x - (size >> 1) + 2, (size >> 1) * direction + y - direction,
                (size >> 1) + x - 2, (size >> 1) * direction + y - direction);
    }

    private static void drawImage(CanvasGraphics g, BitmapImage image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    private static void drawRegion(CanvasGraphics g, BitmapImage image, int width, int height, int transform, int x, int y, int anchor) {
        g.drawRegion(image, 0, 0, width, height, transform, x, y, anchor);
    }

    private static void drawHeader(CanvasGraphics g, boolean withTitle) {
        int x = screenWidth * 3 / 100;
        int top = topMargin;
        int logoBottom = uiImages[10].getHeight() + top;
        int lineY = topMargin + logoBottom;
        int width = screenWidth;
        int thickness = screenHeight >= 400 ? 2 : 1;
        drawImage(g, uiImages[10], x, top, 20);
        if (withTitle) {
            fontIndex = 0;
            drawTextById(pageTextId, g, width, lineY - topMargin + 3, 40);
        }
        g.setColor(10862283);
        int line;
        for (line = 0; line < thickness; line++) {
            drawLine(g, 0, lineY + line, width, lineY + line);
        }
        headerBottom = lineY + line;
    }

    public static void init(MIDlet newMidlet, Display newDisplay) {
        screenWidth = 800;
        screenHeight = 480;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        softkeyTop = screenHeight;
        showHeader = screenHeight >= 160;
        topMargin = (screenHeight << 1) / 100;
        halfHeight = screenHeight / 2;
        if (2 > screenWidth) {
            leftSoftkeyMargin = 2;
        }
        if (2 > screenWidth) {
            rightSoftkeyMargin = 2;
        }
        if (midlet == null && newDisplay != null) {
            midlet = newMidlet;
            display = newDisplay;
            load: {
                String[] gameCodes;
                try {
                    if (!openIndex()) {
                        available = false;
                        break load;
                    }
                    byte[] header = readResource(0);
                    readShort(header);
                    readPos = readShort(header) + readPos;
                    readPos = readShort(header) + readPos;
                    readPos = readShort(header) + readPos;
                    readPos = readShort(header) + readPos;
                    int sizeLength = readShort(header);
                    screenSizeName = new String(header, readPos, sizeLength);
                    readPos = sizeLength + readPos;
                    int layoutLength = readShort(header);
                    layoutName = new String(header, readPos, layoutLength);
                    readPos = layoutLength + readPos;
                    readShort(header);
                    readShort(header);
                    mirrorOperatorImage = readShort(header) == 1;
                    languages = readStrings(header);
                    gameCodes = readStrings(header);
                    newGamesCodes = readStrings(header);
                    bestSellersCodes = readStrings(header);
                    categoryCodes = readStrings(header);
                    for (int index = 0; index < specialFlags.length; index++) {
                        specialFlags[index] = readShort(header) == 1;
                    }
                    try {
                        int versionLength = readShort(header);
                        // a "z" suffixed version marks the wider glyph table format
                        if (new String(header, readPos, versionLength)
                                .equals(new StringBuffer().append(version).append("z").toString())) {
                            glyphExtra = 2;
                            glyphY = 2;
                            glyphWidth = 4;
                            glyphHeight = 5;
                        }
                    } catch (Exception e) {
                        available = false;
                    }
                    closeIndex();
                } catch (Exception e) {
                    available = false;
                    break load;
                }
                int textCount;
                if (gameCodes.length - 1 > 0) {
                    textCount = gameCodes.length - 1;
                } else {
                    textCount = 0;
                }
                textCount += 4;
                int textId = (gameVisitButtonText = (visitButtonText = (textBeforeVisit = (textAfterNarrow = (narrowTextSecond = (narrowTextFirst = (specialBodyText = (specialTitleText = textCount + 1) + 1) + 1) + 1 + 1) + 1 + 1) + 1) + 1)
                        + 1) + 1 + 1 + 1;
                overlayText = textId;
                if (newGamesCodes.length > 1) {
                    textId++;
                    newGamesTextStart = textId;
                    newGamesTextEnd = textId + (newGamesCodes.length - 1);
                } else {
                    textId++;
                    newGamesTextEnd = textId;
                }
                int nextId = newGamesTextEnd;
                if (bestSellersCodes.length > 1) {
                    nextId++;
                    bestSellersTextStart = nextId;
                    bestSellersTextEnd = nextId + (bestSellersCodes.length - 1);
                } else {
                    nextId++;
                    bestSellersTextEnd = nextId;
                }
                textAfterLoading = (loadingText = bestSellersTextEnd + 1 + 1) + 1;
                gameImages = new BitmapImage[gameCount = gameCodes.length];
                int pages = gameCount + 1 + 1 + 1 + 1;
                pageCount = (specialFlags[0] ? 1 : 0) + pages;
                for (int index = 0; index < specialFlags.length; index++) {
                    if (specialFlags[index]) {
                        specialLoadSteps[index] = ++lastLoadStep;
                    } else {
                        specialLoadSteps[index] = --disabledStep;
                    }
                }
                finalLoadStep = ++lastLoadStep;
                pageUrls = new String[pageCount];
                pageAvailable = new boolean[pageCount];
                pageTypes = new int[pageCount];
                for (int index = 0; index < pageAvailable.length; index++) {
                    pageAvailable[index] = false;
                }
                specialPage = (operatorPage = (bestSellersPage = (newGamesPage = (promoPage = gameCount) + 1) + 1) + 1) + 1;
                listUrls = new String[3][];
                listItemIds = new int[3][];
                listTextIds = new int[3][];
                listCounts = new int[3];
                moreGamesUrl = midlet.getAppProperty(keyMoreGamesUrl);
                moreGamesStatus = midlet.getAppProperty(keyMoreGamesStatus);
                if (moreGamesUrl != null && moreGamesStatus != null && moreGamesStatus.toLowerCase().equals(statusOn.toLowerCase())) {
                    externalUrl = moreGamesUrl;
                    useMoreGamesUrl = true;
                    available = true;
                } else {
                    try {
                        if ((urlTemplate = midlet.getAppProperty(keyTemplateGame)) != null) {
                            urlTemplate = urlTemplate.trim();
                            useTemplate = true;
                            if (urlTemplate.indexOf(redirHost) != -1) {
                                isRedirUrl = true;
                            }
                        }
                    } catch (Exception e) {}
                    for (int game = 0; game < gameCount; game++) {
                        loadPageUrl(game, gameCodes[game], keyPromos, urlTemplate);
                    }
                    try {
                        String url = midlet.getAppProperty(keyOperator).trim();
                        if (isValid(url, 7)) {
                            operatorUrl = url;
                        }
                        promoText = midlet.getAppProperty(keyPromoText);
                    } catch (Exception e) {}
                    if (!specialFlags[0]) {
                        if (useTemplate) {
                            if (isValid(operatorUrl, 7)) {
                                loadPageUrl(gameCount, tagPromo, keyCategories,
                                        new StringBuffer().append(operatorUrl).append(isRedirUrl ? ctgPlaceholder : "").toString());
                            }
                        } else {
                            String key = new StringBuffer().append(keyUrl).append("-").append(tagPromo).toString();
                            String url = midlet.getAppProperty(key);
                            if (url != null) {
                                String checkKey = new StringBuffer().append(keyUrl).append("-").append(tagPromo).toString();
                                if (isValid(midlet.getAppProperty(checkKey), 7)) {
                                    pageUrls[promoPage] = url;
                                    pageAvailable[promoPage] = true;
                                    pageTypes[promoPage] = 5;
                                }
                            }
                        }
                    }
                    loadPromoItems(0, newGamesCodes, newGamesTextEnd, keyNewGames);
                    loadPromoItems(1, bestSellersCodes, bestSellersTextEnd, keyBestSellers);
                    if (!specialFlags[0]) {
                        if (useTemplate) {
                            if (isValid(extractParam(midlet.getAppProperty(keyCategories), "OP", operatorUrl), 7)) {
                                if (isValid(operatorUrl, 7)) {
                                    pageAvailable[operatorPage] = true;
                                }
                                pageUrls[operatorPage] = operatorUrl;
                            }
                        } else if (isValid(operatorUrl, 7)) {
                            pageUrls[operatorPage] = operatorUrl;
                            pageAvailable[operatorPage] = true;
                        }
                        if (pageAvailable[operatorPage] && isRedirUrl) {
                            String url = midlet.getAppProperty(keyOviLink);
                            if (url != null && !url.trim().equals("")) {
                                pageUrls[operatorPage] = url.trim();
                            } else {
                                StringBuffer buffer = new StringBuffer();
                                pageUrls[operatorPage] = buffer.append(pageUrls[operatorPage]).append(ctgParam).append(ctgOperator).toString();
                            }
                        }
                    }
                    if (specialFlags[0]) {
                        try {
                            if (isValid(operatorUrl, 7)) {
                                pageUrls[specialPage] = operatorUrl;
                                pageAvailable[specialPage] = true;
                            }
                        } catch (Exception e) {}
                    }
                    if ((availableCount = countAvailablePages()) > 0) {
                        available = true;
                    }
                }
            }
            String signatureText = signature;
            new StringBuffer().append(signatureText);
            if ((vipAvailable = checkVip()) && useMoreGamesUrl) {
                vipAvailable = false;
            }
            redirHost = null;
            urlTemplate = null;
            keyTemplateGame = null;
            keyCategories = null;
            keyMoreGamesUrl = null;
            keyMoreGamesStatus = null;
            statusOn = null;
            tagNewGames = null;
            tagBestSellers = null;
            tagCatalog = null;
            tagGldt = null;
            tagVip = null;
            tagPromo = null;
            keyPromoText = null;
            keyOperator = null;
            keyUrl = null;
            placeholder = null;
            ctgPlaceholder = null;
            ctgGame = null;
            ctgParam = null;
            ctgOperator = null;
            separator = null;
            keyPromos = null;
            listUrlKeys = null;
            keyNewGames = null;
            keyBestSellers = null;
        }
    }

    // Computes line breaks; the result holds the line count at [0], then end offset and width per line
    private static short[] wrapText(String text, int maxWidth, boolean wrapWords) {
        int length = text.length();
        short lineWidth = 0;
        short pos = 1;
        int lastBreak = 0;
        int canBreak = 0;
        short wordWidth = 0;
        char[] chars = text.toCharArray();
        int index = 0;
        while (index < length) {
            char c = chars[index];
            int next;
            if (c == ' ') {
                lineWidth = (short) (glyphInfo(c, glyphWidth) + lineWidth);
                next = (short) index;
                if (next == length - 2 && glyphInfo(chars[next + 1], glyphWidth) + lineWidth > maxWidth) {
                    if (lastBreak != 0) {
                        next = lastBreak;
                    }
                    short nextPos = (short) (pos + 1);
                    wrapBuffer[pos] = (short) (next + 1);
                    pos = (short) (nextPos + 1);
                    wrapBuffer[nextPos] = (short) lineWidth;
                    lineWidth = 0;
                }
                int overflow;
                if (lineWidth > maxWidth) {
                    overflow = 1;
                } else {
                    overflow = 0;
                }
                if (overflow != 0) {
                    canBreak = 0;
                    int back = next;
                    while (back >= 0 && chars[back] == ' ') {
                        back--;
                        lineWidth -= glyphInfo(32, glyphWidth);
                    }
                    int spaces = 0;
                    while (next < length && chars[next] == ' ') {
                        next++;
                        next = (short) next;
                        spaces++;
                    }
                    if (spaces == 1 && index == length - 2) {
                        next = lastBreak;
                        lastBreak = index;
                    } else {
                        next = (short) (next - 1);
                        lastBreak = next;
                    }
                } else {
                    lastBreak = index;
                    canBreak = 1;
                }
                if (overflow != 0) {
                    short nextPos = (short) (pos + 1);
                    wrapBuffer[pos] = (short) (next + 1);
                    pos = (short) (nextPos + 1);
                    wrapBuffer[nextPos] = (short) lineWidth;
                    lineWidth = 0;
                    wordWidth = 0;
                } else {
                    wordWidth = 0;
                }
            } else if (c == '|') {
                lineWidth = (short) (glyphInfo(c, glyphWidth) + lineWidth);
                next = (short) index;
                wordWidth = 0;
                if (lineWidth > maxWidth) {
                    canBreak = 0;
                    int back = next;
                    while (back >= 0 && chars[back] == ' ') {
                        back--;
                        lineWidth -= glyphInfo(32, glyphWidth);
                    }
                    for (; next < length && chars[next] == ' '; next = (short) (next + 1)) {}
                    lastBreak = (short) (next - 1);
                    short nextPos = (short) (pos + 1);
                    wrapBuffer[pos] = (short) (lastBreak + 1);
                    wrapBuffer[nextPos] = (short) lineWidth;
                    lineWidth = 0;
                    pos = (short) (nextPos + 1);
                    next = lastBreak;
                } else {
                    canBreak = 1;
                    lastBreak = index;
                }
            } else if (c == '\n') {
                short nextPos = (short) (pos + 1);
                wrapBuffer[pos] = (short) index;
                pos = (short) (nextPos + 1);
                wrapBuffer[nextPos] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
                next = lastBreak;
                lastBreak = index;
            } else {
                int width = glyphInfo(c, glyphWidth) + charSpacing;
                wordWidth += width;
                lineWidth += width;
                if (lineWidth > maxWidth && canBreak != 0) {
                    canBreak = 0;
                    int back = lastBreak;
                    while (back >= 0 && chars[back] == ' ') {
                        back--;
                        lineWidth -= glyphInfo(32, glyphWidth);
                    }
                    short nextPos = (short) (pos + 1);
                    wrapBuffer[pos] = (short) (lastBreak + 1);
                    wrapBuffer[nextPos] = (short) (lineWidth - wordWidth);
                    lineWidth = 0;
                    pos = (short) (nextPos + 1);
                    next = lastBreak;
                } else {
                    next = lastBreak;
                    lastBreak = index;
                }
            }
            lastBreak++;
            index = lastBreak;
            lastBreak = next;
        }
        if (lineWidth != 0) {
            short nextPos = (short) (pos + 1);
            wrapBuffer[pos] = (short) length;
            pos = (short) (nextPos + 1);
            wrapBuffer[nextPos] = lineWidth;
        }
        wrapBuffer[0] = (short) (pos / 2);
        return wrapBuffer;
    }

    private static int readShort(byte[] data) {
        return (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8);
    }

    // Measures the text and, unless only measuring, draws it with the bitmap font
    private static void renderText(String text, CanvasGraphics g, int x, int y, int anchor) {
        int rightToLeft = 0;
        if (languages[langIndex].equals("AR")) {
            int length = text.length();
            for (int index = 0; index < length; index++) {
                char ch = text.charAt(index);
                if ('\u0600' <= ch && ch <= '\u06ff' || '\u0750' <= ch && ch <= '\u076d'
                        || '\ufb50' <= ch && ch <= '\ufdfd' || '\ufe70' <= ch && ch <= '\ufefc') {
                    rightToLeft = 1;
                    break;
                }
            }
            if (rightToLeft != 0 && (text.endsWith("?") || text.endsWith("!") || text.endsWith("."))) {
                int last = text.length() - 1;
                text = new StringBuffer().append(text.substring(last)).append(text.substring(0, last)).toString();
            }
            if (rightToLeft != 0) {
                text = text.replace('\u06d4', '.');
            }
        }
        char[] chars = text.toCharArray();
        lineWidths[0] = 0;
        textWidth = 0;
        int line = 0;
        int length = text.length();
        // Thai combining marks that take no horizontal space
        int[] combiningMarks = {3633, 3636, 3637, 3638, 3639, 3640, 3641, 3642, 3655, 3656, 3657, 3658, 3659, 3660, 3661, 3662};
        int lineSpacing;
        if (screenWidth <= 176 && pageTypes[currentPage] == 4) {
            lineSpacing = 2;
        } else {
            lineSpacing = 0;
        }
        for (int index = 0; index < length; index++) {
            char c = chars[index];
            int hasRoom = line < 10 ? 1 : 0;
            int isNewline = c == '\n' ? 1 : 0;
            int isBackslash;
            if (c == '\\') {
                isBackslash = 1;
            } else {
                isBackslash = 0;
            }
            int nextIsUpperN;
            if (index != length - 1 && chars[index + 1] == 'N') {
                nextIsUpperN = 1;
            } else {
                nextIsUpperN = 0;
            }
            int nextIsLowerN;
            if (index != length - 1 && chars[index + 1] == 'n') {
                nextIsLowerN = 1;
            } else {
                nextIsLowerN = 0;
            }
            int markIndex = 0;
            int isMark;
            while (true) {
                if (markIndex >= combiningMarks.length) {
                    isMark = 0;
                    break;
                }
                if (c == combiningMarks[markIndex]) {
                    isMark = 1;
                    break;
                }
                markIndex++;
            }
            if (hasRoom != 0 && (isNewline != 0 || isBackslash != 0 && (nextIsUpperN != 0 || nextIsLowerN != 0))) {
                index = isBackslash != 0 && (nextIsUpperN != 0 || nextIsLowerN != 0) ? index + 1 : index;
                lineWidths[line] -= charSpacing;
                if (lineWidths[line] > textWidth) {
                    textWidth = lineWidths[line];
                }
                int[] widths = lineWidths;
                line++;
                widths[line] = 0;
            } else if (c != '\0' && c != '\u0001' && isMark == 0) {
                lineWidths[line] += glyphInfo(c, glyphWidth) + charSpacing;
            }
        }
        lineWidths[line] -= charSpacing;
        if (lineWidths[line] > textWidth) {
            textWidth = lineWidths[line];
        }
        textHeight = (line + 1) * lineHeight + line * lineSpacing;
        if (!measureOnly) {
            int drawY = lineSpacing * line / 2 + y;
            int lineIndex = 0;
            if (rightToLeft != 0) {
                drawY -= lineHeight;
                if ((anchor & 0x10) != 0) {
                    drawY += textHeight;
                } else if ((anchor & 2) != 0) {
                    drawY += textHeight >> 1;
                }
            } else if ((anchor & 0x20) != 0) {
                drawY -= textHeight;
            } else if ((anchor & 2) != 0) {
                drawY -= textHeight >> 1;
            }
            int lineStart = 1;
            int afterBreak = 0;
            setClip(g, 0, 0, screenWidth, screenHeight);
            int drawX = x;
            for (int index = 0; index < length; index++) {
                char c = chars[index];
                if (lineStart != 0) {
                    drawX = (anchor & 8) != 0 ? x - lineWidths[lineIndex]
                            : (anchor & 1) != 0 ? x - (lineWidths[lineIndex] >> 1) : x;
                    lineStart = 0;
                }
                int hasRoom = lineIndex < 10 ? 1 : 0;
                int isNewline = c == '\n' ? 1 : 0;
                int isBackslash;
                if (c == '\\') {
                    isBackslash = 1;
                } else {
                    isBackslash = 0;
                }
                int nextIsUpperN;
                if (index != length - 1 && chars[index + 1] == 'N') {
                    nextIsUpperN = 1;
                } else {
                    nextIsUpperN = 0;
                }
                int nextIsLowerN;
                if (index != length - 1 && chars[index + 1] == 'n') {
                    nextIsLowerN = 1;
                } else {
                    nextIsLowerN = 0;
                }
                if (hasRoom == 0 || isNewline == 0 && (isBackslash == 0 || nextIsUpperN == 0 && nextIsLowerN == 0)) {
                    if (afterBreak != 0) {
                        afterBreak = 0;
                        char before = chars[index - 2];
                        if (before == ' ') {
                            drawX -= glyphInfo(before, glyphWidth) + charSpacing >> 1;
                        }
                        if (c == ' ') {
                            drawX = (glyphInfo(c, glyphWidth) + charSpacing >> 1) + drawX;
                            continue;
                        }
                        afterBreak = 0;
                    }
                    setClip(g, drawX, drawY, glyphInfo(c, glyphWidth), glyphInfo(c, glyphHeight));
                    for (int mark = 0; mark < combiningMarks.length; mark++) {
                        if (c == combiningMarks[mark]) {
                            drawX -= glyphInfo(c, glyphWidth) + charSpacing;
                            break;
                        }
                    }
                    if (c == '\u0e33') {
                        drawX -= glyphInfo(3585, glyphWidth) / 2;
                    }
                    if (c >= '\u0e01' && c <= '\u0e5b') {
                        setClip(g, drawX, drawY, glyphInfo(c, glyphWidth), glyphInfo(c, glyphHeight));
                    }
                    g.drawRegion(fontImages[fontIndex], glyphInfo(c, 0), glyphInfo(c, glyphY), glyphInfo(c, glyphWidth),
                            glyphInfo(c, glyphHeight), 0, drawX, drawY, 20);
                    drawX += glyphInfo(c, glyphWidth) + charSpacing;
                } else {
                    if (isBackslash != 0 && (nextIsUpperN != 0 || nextIsLowerN != 0)) {
                        index++;
                    }
                    drawY = rightToLeft != 0 ? drawY - (lineHeight + lineSpacing - 1) : lineHeight + lineSpacing - 1 + drawY;
                    afterBreak = 1;
                    lineIndex++;
                    lineStart = 1;
                }
            }
            setClip(g, 0, 0, screenWidth, screenHeight);
        } else {
            measureOnly = false;
        }
    }

    // Writes the value big-endian into size bytes
    private static void writeInt(byte[] data, int offset, int size, int value) {
        for (int byteIndex = size - 1; byteIndex >= 0; byteIndex--) {
            data[offset + size - 1 - byteIndex] = (byte) ((255 << (byteIndex << 3) & value) >> (byteIndex << 3));
        }
    }

    private static byte[] readResource(int index) {
        byte[] data = null;
        if (index >= 0 && index < entryCount - 1) {
            int size = entryOffsets[index + 1] - entryOffsets[index];
            if (size != 0) {
                try {
                    InputStream stream = openResource("/dataIGP");
                    stream.skip(entryCount * 4 + 2 + entryOffsets[index]);
                    data = new byte[size];
                    for (int remaining = data.length; remaining > 0;
                            remaining -= stream.read(data, data.length - remaining, remaining)) {}
                    stream.close();
                } catch (Exception e) {}
            }
        }
        return data;
    }

    private static void loadSection(int section) {
        int index = 0;
        readPos = 0;
        switch (section) {
            case -1:
                uiImages = new BitmapImage[uiImageCount];
                pageImages = new BitmapImage[pageCount];
                (listIcons = new BitmapImage[3][])[0] = new BitmapImage[newGamesCodes.length];
                listIcons[1] = new BitmapImage[bestSellersCodes.length];
                listIcons[2] = new BitmapImage[categoryCodes.length];
                break;
            case 0:
                {
                    openIndex();
                    break;
                }
            case 1:
                {
                    byte[] data = readResource(section);
                    for (int lang = 0; lang < langIndex; lang++) {
                        readPos = readShort(data) + readPos;
                    }
                    readShort(data);
                    int textSize = readShort(data);
                    strings = new String[textSize];
                    byte[] text = new byte[textSize];
                    System.arraycopy(data, readPos, text, 0, textSize);
                    readPos += textSize;
                    readShort(data);
                    int count = data[readPos++] & 0xff | (data[readPos++] & 0xff) << 8;
                    stringOffsets = new short[count];
                    for (int id = 0; id < count - 1; id++) {
                        stringOffsets[id] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    }
                    stringOffsets[count - 1] = (short) textSize;
                    // decode each UTF-8 string
                    for (int id = 0; id < count; id++) {
                        int start;
                        if (id == 0) {
                            start = 0;
                        } else {
                            start = stringOffsets[id - 1] & 0xffff;
                        }
                        short end = stringOffsets[id];
                        try {
                            int size = (end & 0xffff) - start;
                            if (size != 0) {
                                StringBuffer buffer = new StringBuffer(size / 2 + 2);
                                int nextPos;
                                for (int pos = start; pos < start + size; pos = nextPos) {
                                    if ((text[pos] & 0x80) == 0) {
                                        nextPos = pos + 1;
                                        buffer.append((char) (text[pos] & 0xff));
                                    } else if ((text[pos] & 0xe0) == 192) {
                                        if (pos + 1 >= start + size || (text[pos + 1] & 0xc0) != 128) {
                                            throw new Exception();
                                        }
                                        int second = pos + 1;
                                        int high = (text[pos] & 0x1f) << 6;
                                        nextPos = second + 1;
                                        buffer.append((char) (high | text[second] & 0x3f));
                                    } else {
                                        if ((text[pos] & 0xf0) != 224) {
                                            throw new Exception();
                                        }
                                        if (pos + 2 >= start + size || (text[pos + 1] & 0xc0) != 128
                                                || (text[pos + 2] & 0xc0) != 128) {
                                            throw new Exception();
                                        }
                                        int second = pos + 1;
                                        int high = (text[pos] & 0xf) << 12;
                                        int third = second + 1;
                                        int middle = high | (text[second] & 0x3f) << 6;
                                        nextPos = third + 1;
                                        buffer.append((char) (middle | text[third] & 0x3f));
                                    }
                                    strings[id] = buffer.toString().toUpperCase();
                                }
                            }
                        } catch (Exception e) {}
                    }
                    break;
                }
            case 2:
                {
                    fontImages = new BitmapImage[7];
                    byte[] data = readResource(section);
                    byte[] copy = new byte[data.length];
                    System.arraycopy(data, 0, copy, 0, data.length);
                    int imageSize = readShort(data);
                    readPos = 0;
                    fontImages[0] = readImage(data);
                    if (screenSizeName.equals("128x")) {
                        fontImages[5] = readImageWithColor(copy, imageSize, 4084831);
                    } else {
                        fontImages[5] = readImageWithColor(copy, imageSize, 8956605);
                    }
                    fontImages[2] = readImageWithColor(copy, imageSize, 16711680);
                    int tableSize = readShort(data);
                    int maxChar = readShort(data);
                    int glyphCount = tableSize / (glyphExtra + 6);
                    glyphData = new byte[(maxChar + 1) * (glyphExtra + 4)];
                    for (int glyph = 0; glyph < glyphCount; glyph++) {
                        int offset = readShort(data) * (glyphExtra + 4);
                        System.arraycopy(data, readPos, glyphData, offset, glyphExtra + 4);
                        readPos += glyphExtra + 4;
                    }
                    charSpacing = (lineHeight = glyphData[(glyphExtra + 4) * 32 + glyphHeight]) != 13 ? -1 : index;
                    wrapPromoText();
                    break;
                }
            case 3:
                {
                    byte[] data = readResource(section);
                    for (int image = 0; image < uiImageCount; image++) {
                        if (image == 14) {
                            frameImages = new BitmapImage[4];
                            byte[] png = readBlock(data);
                            frameImages[0] = decodePng(png, png.length, 0, 0);
                            frameImages[1] = decodePng(png, png.length, 0, specialFlags[0] ? 16744192 : 13568256);
                            frameImages[2] = decodePng(png, png.length, 0, 5767410);
                            frameImages[3] = decodePng(png, png.length, 0, 14588928);
                            uiImages[image] = frameImages[0];
                        } else {
                            uiImages[image] = readImage(data);
                        }
                    }
                    break;
                }
            case 4:
                for (int game = 0; game < gameCount; game++) {
                    if (layoutName.equals("360x582")) {
                        BitmapImage[] images = pageImages;
                        byte[] data = readResource(section);
                        int size = data[readPos++] & 0xff | (data[readPos++] & 0xff) << 8 | (data[readPos++] & 0xff) << 16
                                | (data[readPos++] & 0xff) << 24;
                        byte[] png = new byte[size];
                        System.arraycopy(data, readPos, png, 0, size);
                        readPos += size;
                        images[game] = BitmapImage.fromBytes(png, 0, png.length);
                    } else {
                        pageImages[game] = readImage(readResource(section));
                    }
                }
                break;
            case 5:
                {
                    byte[] data = readResource(section);
                    byte[] png = readBlock(data);
                    pageImages[promoPage] = BitmapImage.fromBytes(png, 0, png.length);
                    for (; index < langIndex; index++) {
                        readImage(data);
                    }
                    promoLanguageImage = readImage(data);
                    break;
                }
            case 6:
            case 7:
                {
                    int last = (section == 6 ? newGamesCodes.length : bestSellersCodes.length) - 1;
                    int list;
                    if (section == 6) {
                        list = 0;
                    } else {
                        list = 1;
                    }
                    byte[] data = readResource(section);
                    for (; index < last; index++) {
                        listIcons[list][index] = readImage(data);
                    }
                    listIcons[list][index] = uiImages[11];
                    pageImages[section == 6 ? newGamesPage : bestSellersPage] = uiImages[10];
                    break;
                }
            case 8:
                {
                    byte[] data = readResource(section);
                    pageImages[operatorPage] = readImage(data);
                    if (!languages[langIndex].equals("JP") && !languages[langIndex].equals("DOCOMO") || operatorTextImage != null) {
                        break;
                    }
                    operatorTextImage = readImage(data);
                    break;
                }
            default:
                if (section == specialLoadSteps[0]) {
                    byte[] data = readResource(section);
                    pageImages[specialPage] = readImage(data);
                    break;
                }
                if (section == finalLoadStep) {
                    closeIndex();
                }
                break;
        }
    }

    // Advances the screen by one step; returns true when the screen is finished
    public static boolean update(int key) {
        int nextSection = 6;
        boolean finished;
        if (useMoreGamesUrl) {
            finished = true;
        } else if (!available) {
            finished = true;
        } else {
            if (touchActionPending) {
                touchActionPending = false;
            } else {
                action = key;
            }
            states: switch (state) {
                case 0:
                    if (loadStep >= loadStepCount) {
                        wrapStrings();
                        state = 1;
                        selectPage();
                    } else {
                        loadSection(loadStep);
                    }
                    loadStep++;
                    break;
                case 1:
                    switch (action) {
                        case 21:
                            if (isListPage && selectedItem > 0 && --selectedItem - firstVisible < 0) {
                                firstVisible--;
                            }
                            break states;
                        case 23:
                            if (availableCount > 1) {
                                if (currentPage == 0) {
                                    currentPage = pageCount - 1;
                                } else {
                                    currentPage--;
                                }
                                while (!pageAvailable[currentPage]) {
                                    if (currentPage == 0) {
                                        currentPage = pageCount - 1;
                                        continue;
                                    }
                                    currentPage--;
                                }
                                leftPressed = true;
                                break;
                            }
                            break states;
                        case 24:
                            break;
                        case 25:
                        case 27:
                            state = 6;
                            break states;
                        case 26:
                            state = 4;
                            break states;
                        case 32:
                            if (isListPage && selectedItem < listSize - 1 && ++selectedItem - firstVisible >= visibleCount) {
                                firstVisible++;
                            }
                            break states;
                        default:
                            break states;
                    }
                    if (availableCount > 1) {
                        if (!leftPressed) {
                            if (currentPage == pageCount - 1) {
                                currentPage = 0;
                            } else {
                                currentPage++;
                            }
                            while (!pageAvailable[currentPage]) {
                                if (currentPage == pageCount - 1) {
                                    currentPage = 0;
                                    continue;
                                }
                                currentPage++;
                            }
                            rightPressed = true;
                        }
                        firstVisible = 0;
                        selectedItem = 0;
                        selectPage();
                    }
                    break;
                case 2:
                    {
                        release(false);
                        int page = currentPage;
                        if (pageTypes[page] == 4) {
                            nextSection = pageTypes[page];
                        } else if (page == promoPage) {
                            nextSection = 5;
                        } else if (page != newGamesPage) {
                            if (page == bestSellersPage) {
                                nextSection = 7;
                            } else if (page == operatorPage) {
                                nextSection = 8;
                            } else if (page == specialPage) {
                                nextSection = specialLoadSteps[0];
                            } else {
                                nextSection = -1;
                            }
                        }
                        loadStep = nextSection;
                        loadSection(nextSection);
                        wrapStrings();
                        state = 1;
                        break;
                    }
                case 3:
                    switch (action) {
                        case 25:
                            pendingUrl = null;
                            break;
                        case 26:
                            state = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    release(true);
                    running = false;
                    return true;
                case 6:
                    {
                        String url = pageUrls[currentPage];
                        if (isListPage) {
                            url = listUrls[currentList][selectedItem];
                        }
                        if (url != null && url.length() > 0) {
                            if (isRedirUrl) {
                                int langPos = url.indexOf(langParam);
                                if (langPos == -1) {
                                    url = new StringBuffer().append(url).append(langParam).append(languages[langIndex]).toString();
                                } else {
                                    url = new StringBuffer().append(url.substring(0, langPos)).append(langParam)
                                            .append(languages[langIndex])
                                            .append(url.substring(langPos + langParam.length() + 2)).toString();
                                }
                            }
                            pendingUrl = url;
                        }
                        break;
                    }
                default:
                    break;
            }
            finished = false;
        }
        return finished;
    }

    // Reads a big-endian value of size bytes
    private static int readInt(byte[] data, int offset, int size) {
        int value = 0;
        for (int byteIndex = size - 1; byteIndex >= 0; byteIndex--) {
            value += data[offset + size - 1 - byteIndex] << (byteIndex << 3) & 255 << (byteIndex << 3);
        }
        return value;
    }

    private static void setClip(CanvasGraphics g, int x, int y, int width, int height) {
        g.setClip(Math.max(x, 0), Math.max(y, 0), Math.min(width, screenWidth), Math.min(height, screenHeight));
    }

    // Fills a rectangle with rounded corners taken from the given frame image
    private static void fillRectFrame(CanvasGraphics g, int x, int y, int width, int height, int frame) {
        int frameHeight;
        if (screenHeight >= 176) {
            frameHeight = height + 2;
        } else {
            frameHeight = height + 1;
        }
        BitmapImage corner = frameImages[frame];
        g.fillRect(corner.getWidth() + x, y, width - corner.getWidth() * 2, frameHeight);
        g.fillRect(x, corner.getHeight() + y, width, frameHeight - corner.getHeight() * 2 + 1);
        drawRegion(g, corner, corner.getWidth(), corner.getHeight(), 0, x, y, 20);
        drawRegion(g, corner, corner.getWidth(), corner.getHeight(), 5, x + width - corner.getWidth(), y, 20);
        drawRegion(g, corner, corner.getWidth(), corner.getHeight(), 3, x + width - corner.getWidth(), y + frameHeight, 36);
        drawRegion(g, corner, corner.getWidth(), corner.getHeight(), 6, x, y + frameHeight, 36);
    }

    private static byte[] readBlock(byte[] data) {
        int size = readShort(data);
        byte[] block = new byte[size];
        System.arraycopy(data, readPos, block, 0, size);
        readPos = size + readPos;
        return block;
    }

    private static boolean openIndex() {
        boolean opened = false;
        closeIndex();
        try {
            InputStream stream = openResource("/dataIGP");
            entryOffsets = new int[entryCount = (entryCount = stream.read() & 0xff) + ((stream.read() & 0xff) << 8)];
            for (int index = 0; index < entryCount; index++) {
                entryOffsets[index] = stream.read() & 0xff;
                entryOffsets[index] += (stream.read() & 0xff) << 8;
                entryOffsets[index] += (stream.read() & 0xff) << 16;
                entryOffsets[index] += (stream.read() & 0xff) << 24;
            }
            stream.close();
            opened = true;
        } catch (Exception e) {}
        return opened;
    }

    private static void closeIndex() {
        entryOffsets = null;
        entryCount = 0;
    }

    public static boolean isVipAvailable() {
        return vipAvailable;
    }

    private static boolean checkVip() {
        boolean found = false;
        int hasSpLanguage = 0;
        for (int index = 0; index < languages.length; index++) {
            if (languages[index].equals("SP")) {
                hasSpLanguage = 1;
            }
        }
        if (hasSpLanguage != 0) {
            try {
                String categories = midlet.getAppProperty(keyCategories);
                if (categories != null && categories.indexOf(tagVip) != -1) {
                    int start = categories.indexOf(tagVip) + tagVip.length() + 1;
                    int end = tagVip.length() + start;
                    if (end < categories.length() && categories.substring(start, end).equals(tagVip)) {
                        vipUrl = operatorUrl;
                        if (isRedirUrl) {
                            int placeholderPos = (vipUrl = new StringBuffer().append(vipUrl).append(ctgPlaceholder).toString())
                                    .indexOf(placeholder);
                            if (placeholderPos >= 0) {
                                vipUrl = new StringBuffer().append(vipUrl.substring(0, placeholderPos)).append(tagVip)
                                        .append(vipUrl.substring(placeholderPos + placeholder.length())).toString();
                            }
                            if (vipUrl.length() == 0) {
                                return found;
                            }
                        }
                        found = true;
                    }
                } else {
                    String key = new StringBuffer().append(keyUrl).append("-").append(tagVip).toString();
                    if ((vipUrl = midlet.getAppProperty(key)) != null) {
                        found = true;
                    }
                }
            } catch (Exception e) {}
        }
        return found;
    }

    private static void startThread() {
        if (instance == null) {
            instance = new InGamePromo();
        }
        new Thread(instance).start();
    }

    private static int countAvailablePages() {
        int count = 0;
        for (int page = 0; page < pageAvailable.length; page++) {
            if (pageAvailable[page]) {
                count++;
            }
        }
        return count;
    }

    // Wraps the promo text into at most three lines; drops it if it cannot be shown
    private static void wrapPromoText() {
        if (promoText != null) {
            int length = promoText.length();
            if (length > 0) {
                int lineBreak = 0;
                int lastSpace = 0;
                int lineWidth = 0;
                int widthAtSpace = 0;
                int lines = 1;
                String wrapped = "";
                promoTextWidth = 0;
                char[] chars = (promoText = promoText.toUpperCase()).toCharArray();
                int index = 0;
                while (index < length) {
                    char c = chars[index];
                    if ((c < ' ' || c > 'z') && c != '\u0082' && c != '\n') {
                        wrapped = null;
                        break;
                    }
                    if (c == '\n') {
                        lineBreak = 1;
                    } else if (index < length - 1 && c == '\\' && (chars[index + 1] == 'n' || chars[index + 1] == 'N')) {
                        index++;
                        lineBreak = 1;
                    }
                    int spaceWidth;
                    if (lineBreak != 0) {
                        if (wrapped.length() > 0) {
                            if (++lines == 3) {
                                wrapped = null;
                                break;
                            }
                            wrapped = new StringBuffer().append(wrapped).append('\n').toString();
                            if (lineWidth > promoTextWidth) {
                                promoTextWidth = lineWidth;
                            }
                            lineWidth = 0;
                        } else {
                            wrapped = new StringBuffer().append(wrapped).toString();
                        }
                        lineBreak = 0;
                        spaceWidth = widthAtSpace;
                    } else {
                        wrapped = new StringBuffer().append(wrapped).append(c).toString();
                        spaceWidth = lineWidth + glyphInfo(c, glyphWidth);
                        if (c == ' ') {
                            lastSpace = wrapped.length() - 1;
                            lineWidth = spaceWidth;
                        } else {
                            lineWidth = spaceWidth;
                            spaceWidth = widthAtSpace;
                        }
                    }
                    if (lineWidth >= screenWidth) {
                        if (lines >= 3) {
                            wrapped = null;
                            break;
                        }
                        if (lastSpace == index) {
                            wrapped = new StringBuffer().append(wrapped).append("\n").toString();
                            lineWidth = 0;
                        } else {
                            if (lastSpace == 0) {
                                wrapped = null;
                                break;
                            }
                            wrapped = new StringBuffer().append(wrapped.substring(0, lastSpace)).append("\n")
                                    .append(wrapped.substring(lastSpace + 1, wrapped.length())).toString();
                            lineWidth -= spaceWidth;
                            if (spaceWidth > promoTextWidth) {
                                promoTextWidth = spaceWidth;
                            }
                        }
                        lines++;
                    }
                    index++;
                    widthAtSpace = spaceWidth;
                }
                promoText = wrapped != null && !isValid(wrapped, 7) ? null : wrapped;
                promoTextLines = lines;
                if (lineWidth > promoTextWidth) {
                    promoTextWidth = lineWidth;
                }
                promoTextWidth += glyphInfo(79, glyphWidth) << 1;
                return;
            }
            promoText = null;
        }
    }

    private static void selectPage() {
        pageTextId = currentPage;
        selectedItem = 0;
        listSize = 0;
        firstVisible = 0;
        isListPage = false;
        showButton = pageUrls[currentPage] != null && pageUrls[currentPage].length() > 0
                && pageUrls[currentPage].compareTo("DEL") != 0;
        if (currentPage == newGamesPage) {
            currentList = 0;
            isListPage = true;
            showButton = false;
        }
        if (currentPage == bestSellersPage) {
            currentList = 1;
            isListPage = true;
            showButton = false;
        }
        if (currentPage == operatorPage || currentPage == specialPage) {
            showButton = true;
        }
        buttonTextId = visitButtonText;
        if (pageTypes[currentPage] == 4) {
            buttonTextId = gameVisitButtonText;
        }
        if (isListPage) {
            listSize = listCounts[currentList];
        }
    }

    // Re-wraps the displayed strings to the widths they are drawn at
    private static void wrapStrings() {
        int width = screenWidth - (uiImages[5].getWidth() * 2 + uiImages[5].getWidth() / 4 + 8);
        int listAreaWidth = screenWidth > screenHeight ? width - uiImages[5].getWidth() / 2 : width;
        int gap = (screenWidth << 1) / 100;
        uiImages[11].getWidth();
        int innerWidth = listAreaWidth - (gap << 1);
        int iconWidth = uiImages[11].getWidth();
        try {
            int listTextWidth = innerWidth - iconWidth;
            for (int id = 0; id < strings.length; id++) {
                if ((strings[id] == null || id != specialTitleText - 1) && strings[id] != null
                        && (id == narrowTextFirst || id == narrowTextSecond || id == visitButtonText || id == specialBodyText
                                || id == textAfterLoading || id < specialTitleText
                                || id >= newGamesTextStart && id < bestSellersTextStart + bestSellersCodes.length)) {
                    int maxWidth = screenWidth - 4;
                    int maxLines;
                    if (id == specialBodyText) {
                        maxLines = 4;
                    } else {
                        maxLines = 3;
                    }
                    if (newGamesCodes.length > 1 && id >= newGamesTextStart && id < newGamesTextStart + newGamesCodes.length
                            || bestSellersCodes.length > 1 && id >= bestSellersTextStart
                                    && id < bestSellersTextStart + bestSellersCodes.length
                            || id == specialBodyText) {
                        maxWidth = listTextWidth;
                    } else if (id != narrowTextFirst && id != narrowTextSecond && id != visitButtonText) {
                        if (id == specialTitleText - 1) {
                            maxWidth = pageImages[operatorPage] != null ? pageImages[operatorPage].getWidth() >> 1 : screenWidth;
                        }
                    } else {
                        maxLines = 2;
                        maxWidth = screenWidth - (uiImages[12].getWidth() << 1);
                    }
                    String original = strings[id];
                    char[] chars = original.toCharArray();
                    String marked = "";
                    // '|' marks positions where a line may break
                    for (int pos = 0; pos < original.length(); pos++) {
                        if (chars[pos] != '\uff0c' && chars[pos] != '\uff01' && chars[pos] != '\uff1f'
                                && chars[pos] != '\uff1b' && chars[pos] != '\uff1a') {
                            if (chars[pos] == '\b') {
                                marked = new StringBuffer().append(marked).append('|').toString();
                            } else if (chars[pos] == '\n') {
                                marked = new StringBuffer().append(marked).append(' ').toString();
                            } else {
                                marked = new StringBuffer().append(marked).append(chars[pos]).toString();
                            }
                        } else {
                            String withMark = new StringBuffer().append(marked).append(chars[pos]).toString();
                            marked = new StringBuffer().append(withMark).append('|').toString();
                        }
                    }
                    if (languages[langIndex].equals("ZH-TW") && marked.indexOf(124) == -1 && marked.indexOf(32) == -1
                            && marked.length() > 5) {
                        marked = new StringBuffer().append(marked.substring(0, marked.length() >> 1)).append("|")
                                .append(marked.substring(marked.length() >> 1, marked.length())).toString();
                    }
                    short[] breaks = wrapText(marked, maxWidth, true);
                    char[] markedChars = marked.toCharArray();
                    String result = "";
                    int start = 0;
                    int lineCount = 0;
                    for (int line = 0; line < breaks[0]; line++) {
                        if (start != 0) {
                            lineCount++;
                            result = result.trim();
                            if (lineCount >= maxLines) {
                                break;
                            }
                            result = new StringBuffer().append(result).append("\n").toString();
                        }
                        result = new StringBuffer().append(result).append(marked.substring(start, breaks[(line << 1) + 1])).toString();
                        start = breaks[(line << 1) + 1];
                        if (marked.length() != start && markedChars[breaks[(line << 1) + 1]] == '\n') {
                            start++;
                        }
                    }
                    strings[id] = result;
                    strings[id] = stripMarkers(strings[id]);
                }
            }
        } catch (Exception e) {}
    }

    private static BitmapImage readImage(byte[] data) {
        byte[] png = readBlock(data);
        return BitmapImage.fromBytes(png, 0, png.length);
    }

    // Sets the second palette entry of the PNG to the color, fixes the chunk CRC and creates the image
    private static BitmapImage readImageWithColor(byte[] png, int length, int color) {
        int plte = 0;
        for (int pos = 2; plte == 0 && pos < length + 2; pos++) {
            if ((png[pos] & 0xff) == 80 && (png[pos + 1] & 0xff) == 76 && (png[pos + 2] & 0xff) == 84
                    && (png[pos + 3] & 0xff) == 69) {
                plte = pos;
            }
        }
        int paletteSize = (png[plte - 4] << 24 & ~0xffffff) + (png[plte - 3] << 16 & 0xff0000)
                + (png[plte - 2] << 8 & 0xff00) + (png[plte - 1] & 0xff);
        png[plte + 4 + 3] = (byte) (color >> 16);
        png[plte + 4 + 3 + 1] = (byte) (color >> 8);
        png[plte + 4 + 3 + 2] = (byte) color;
        byte[] chunk = new byte[paletteSize + 4];
        System.arraycopy(png, plte, chunk, 0, paletteSize + 4);
        long[] crcTable = new long[256];
        for (int index = 0; index < 256; index++) {
            long value = index;
            for (int bit = 0; bit < 8; bit++) {
                if ((1L & value) == 1L) {
                    value = value >> 1 ^ 0xedb88320L;
                } else {
                    value >>= 1;
                }
            }
            crcTable[index] = value;
        }
        long crc = 4294967295L;
        for (int index = 0; index < chunk.length; index++) {
            crc = crc >> 8 ^ crcTable[(int) (chunk[index] ^ crc) & 0xff];
        }
        long checksum = crc ^ 0xffffffffL;
        png[plte + 4 + paletteSize] = (byte) (int) ((~0xffffffL & checksum) >> 24);
        png[plte + 4 + paletteSize + 1] = (byte) (int) ((0xff0000L & checksum) >> 16);
        png[plte + 4 + paletteSize + 2] = (byte) (int) ((0xff00L & checksum) >> 8);
        plte += 4;
        png[plte + paletteSize + 3] = (byte) (int) (checksum & 0xffL);
        return BitmapImage.fromBytes(png, 2, length);
    }

    private static void drawLine(CanvasGraphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(0, y1, x2, y2);
    }

    private static boolean isValid(String value, int minLength) {
        boolean valid = false;
        if (value != null) {
            String trimmed = value.trim();
            if (trimmed.length() != 0 && trimmed.toUpperCase().compareTo("DEL") != 0
                    && trimmed.toUpperCase().compareTo("NO") != 0 && trimmed.toUpperCase().compareTo("0") != 0) {
                valid = true;
            }
        }
        return valid;
    }

    public static void open(String message, int language) {
        int page = 0;
        if (!useMoreGamesUrl) {
            action = 0;
            hoverAction = 0;
            touchActionPending = true;
            arrowPressFrames = 0;
            leftPressed = false;
            rightPressed = false;
            touchStartX = -1;
            touchStartY = -1;
            if (language >= 0 && language < languages.length) {
                langIndex = language > languages.length ? 0 : language;
                loadingMessage = message;
                loadStep = -1;
                state = 0;
                currentPage = 0;
                firstVisible = 0;
                selectedItem = 0;
                lineWidths = new int[10];
                running = true;
                font = Font.create(0, 0, 8);
                softkeyIconFlags = 0;
                softkeyFlags = 0;
                startThread();
            }
            loadStepCount = pageCount + 4;
            // start on the first available page
            while (true) {
                if (page < pageAvailable.length) {
                    if (!pageAvailable[page]) {
                        page++;
                        continue;
                    }
                } else {
                    page = -1;
                }
                currentPage = page;
                break;
            }
        } else {
            running = true;
            startThread();
            pendingUrl = externalUrl;
        }
        javax.microedition.rms.RecordStore store = null;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore("igp19", false);
        } catch (Exception e) {
            try {
                store = javax.microedition.rms.RecordStore.openRecordStore("igp19", true);
            } catch (Exception e1) {}
        }
        if (store != null) {
            try {
                javax.microedition.rms.RecordStore.closeAllRecordStores();
            } catch (Exception e) {}
        }
    }

    private static void fillRect(CanvasGraphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    private static void fillPolygon(CanvasGraphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static String[] readStrings(byte[] data) {
        String[] values = new String[readShort(data)];
        for (int index = 0; index < values.length; index++) {
            int size = readShort(data);
            values[index] = new String(data, readPos, size);
            readPos = size + readPos;
        }
        return values;
    }

    private static void drawPage(CanvasGraphics g) {
        measureOnly = true;
        drawTextById(buttonTextId, null, 0, 0, 3);
        int paddingX = glyphInfo(32, glyphWidth) / 2;
        int paddingY = glyphInfo(32, glyphHeight) / 3;
        buttonWidth = paddingX + textWidth;
        buttonHeight = textHeight + paddingY;
        if ((textHeight + buttonHeight) % 2 != 0) {
            buttonHeight++;
        }
        buttonX = centerX - buttonWidth / 2;
        if (pageTypes[currentPage] == 4) {
            buttonY = halfHeight - buttonHeight / 2;
        } else if (currentPage == promoPage || currentPage == operatorPage || currentPage == specialPage) {
            buttonY = screenHeight - uiImages[12].getHeight() - bottomMargin - buttonHeight;
        }
        if (specialFlags[0] && currentPage == specialPage) {
            buttonY = screenHeight * 75 / 100;
        }
        g.setColor(16777215);
        if (specialFlags[0]) {
            g.setColor(0);
        }
        int width = screenWidth;
        int height = screenHeight;
        if (height > screenHeight) {
            height = screenHeight;
        }
        if (width > screenWidth) {
            width = screenWidth;
        }
        // vertical gradient background
        for (int row = 0; row < height; row++) {
            g.setRGB(row * 110 / height + 0, row * 148 / height + 0, row * 168 / height + 0);
            drawLine(g, 0, row, width + 0, row);
        }
        drawSoftkeys(g);
        int contentBottom = screenHeight - uiImages[12].getHeight() - bottomMargin;
        if (isListPage) {
            int headerHeight = topMargin;
            if (showHeader) {
                drawHeader(g, true);
                headerHeight += pageImages[currentPage].getHeight();
            }
            int footer = uiImages[13].getHeight() + bottomMargin;
            int areaTop = headerHeight + topMargin;
            int areaHeight = screenHeight - areaTop - footer;
            int iconHeight = listIcons[currentList][listItemIds[currentList][0]].getHeight();
            int list = currentList;
            int maxLines = 0;
            for (int item = 0; item < listTextIds[currentList].length; item++) {
                int lines = 1;
                int from = 0;
                while (getString(listTextIds[list][item]).indexOf("\n", from) != -1) {
                    from = getString(listTextIds[list][item]).indexOf("\n", from) + 1;
                    lines++;
                }
                if (lines > maxLines) {
                    maxLines = lines;
                }
            }
            int rowHeight = Math.max(Math.max(2, maxLines) * lineHeight, iconHeight / 4 + iconHeight);
            int arrowWidth = uiImages[5].getWidth();
            int fitRows = areaHeight / rowHeight;
            // leave room for the scroll arrows when the list does not fit
            if (listSize * rowHeight + (screenHeight << 1 << 1) / 100 > areaHeight) {
                areaTop += (arrowWidth >> 1) + arrowWidth;
                areaHeight -= ((arrowWidth >> 1) + arrowWidth) * 2;
                fitRows = areaHeight / rowHeight;
            }
            int rows;
            if (listSize < fitRows) {
                rows = listSize;
            } else {
                rows = fitRows;
            }
            int rowsTop = areaTop + ((areaHeight >> 1) - (rows * rowHeight >> 1));
            int frameHeight = rowHeight * rows + (screenHeight << 1 << 1) / 100;
            visibleCount = rows;
            if (fitRows < listSize) {
                int upColor = 16777215;
                if (selectedItem > 0) {
                    int color = hoverAction == 21 ? 16545540 : upColor;
                    drawArrow(g, centerX, rowsTop - arrowWidth, arrowWidth, color, false);
                    upArrowY = rowsTop - arrowWidth;
                }
                int downColor = 16777215;
                if (selectedItem != listSize - 1) {
                    int color = hoverAction == 32 ? 16545540 : downColor;
                    drawArrow(g, centerX, visibleCount * rowHeight + rowsTop + arrowWidth, arrowWidth, color, true);
                    downArrowY = visibleCount * rowHeight + rowsTop;
                }
            }
            int rowCenter = rowHeight / 2 + rowsTop + 1;
            listWidth = screenWidth - (uiImages[5].getWidth() * 2 + uiImages[5].getWidth() / 4 + 8);
            if (screenWidth > screenHeight) {
                listWidth -= uiImages[5].getWidth() / 2;
            }
            listLeft = (screenWidth >> 1) - (listWidth >> 1);
            int gap = (screenWidth << 1) / 100;
            int iconX = listLeft + gap;
            int textX = listIcons[currentList][0].getWidth() + iconX + gap;
            listIcons[currentList][0].getWidth();
            g.setColor(0);
            int frameX = listLeft - (screenWidth << 1) / 100;
            int frameY = rowsTop - (screenHeight << 1) / 100;
            int frameWidth = listWidth;
            fillRectFrame(g, frameX, frameY, (screenWidth << 1 << 1) / 100 + frameWidth, frameHeight, 0);
            for (int item = firstVisible; item < firstVisible + rows; item++) {
                int itemId = listItemIds[currentList][item];
                drawImage(g, listIcons[currentList][itemId], iconX, rowCenter, 6);
                fontIndex = 5;
                if (currentList == 2 || itemId == listTextIds[currentList].length - 1) {
                    fontIndex = 2;
                }
                renderText(getString(listTextIds[currentList][itemId]), g, textX, rowCenter, 6);
                rowCenter += rowHeight;
            }
            selectedRow = selectedItem - firstVisible;
            highlightY = selectedRow * rowHeight + rowsTop;
            itemHeight = rowHeight;
            listTop = rowsTop;
            g.setColor(16545540);
            g.fillRoundRect(listLeft, highlightY, listWidth, itemHeight, screenWidth * 5 / 100, screenHeight * 5 / 100);
        } else if (currentPage == specialPage) {
            int halfWidth = screenWidth / 2;
            int top = topMargin;
            drawImage(g, pageImages[specialPage], halfWidth, top, 17);
            measureOnly = true;
            drawTextById(specialTitleText, null, 0, 0, 0);
            pageImages[currentPage].getHeight();
            if (specialFlags[0]) {
                fontIndex = 0;
            }
            String text = getString(specialBodyText);
            int availableWidth = screenWidth;
            uiImages[4].getWidth();
            drawText(text, g, screenWidth >> 1, screenHeight >> 1, 3);
        } else if (currentPage == promoPage) {
            int tallEnough = screenHeight >= 128 ? 1 : 0;
            int hasText = promoText != null && promoText.length() > 0 ? 1 : 0;
            int logoHeight = tallEnough != 0 ? uiImages[10].getHeight() : 0;
            int top;
            if (showHeader) {
                drawHeader(g, false);
                top = logoHeight + topMargin * 2 + 1;
            } else {
                top = 0;
            }
            if (pageImages[promoPage].getWidth() >= 470) {
                g.setColor(13421772);
                fillRect(g, centerX + 14 + 13, top, 6, 20);
                top += 20;
            } else if (pageImages[promoPage].getWidth() > 310) {
                g.setColor(13421772);
                fillRect(g, centerX + 14 + 2, top, 4, 20);
                top += 20;
            } else if (pageImages[promoPage].getWidth() > 220) {
                g.setColor(13421772);
                fillRect(g, centerX + 14, top, 3, 20);
                top += 20;
            } else if (pageImages[promoPage].getWidth() > 140) {
                g.setColor(14145495);
                fillRect(g, centerX + 8, top, 2, 11);
                top += 11;
            } else if (pageImages[promoPage].getWidth() > 100) {
                g.setColor(13487565);
                fillRect(g, centerX + 6, top, 1, 10);
                top += 10;
            }
            int imageBottom = top + (pageImages[promoPage].getHeight() - 1);
            drawImage(g, pageImages[promoPage], centerX, imageBottom, 33);
            drawImage(g, promoLanguageImage, centerX + (pageImages[promoPage].getWidth() >> 1) + 1, imageBottom, 40);
            if (hasText != 0) {
                fontIndex = 0;
                int space = contentBottom - imageBottom;
                int textY;
                if (lineHeight << 1 > space) {
                    textY = imageBottom + lineHeight / 3;
                } else {
                    textY = imageBottom + (space - lineHeight * promoTextLines) / 2;
                }
                g.setColor(0);
                int frameX = centerX - promoTextWidth / 2;
                int frameY = textY - (screenHeight << 1) / 100;
                int frameWidth = promoTextWidth;
                int linesHeight = promoTextLines * lineHeight;
                fillRectFrame(g, frameX, frameY, frameWidth, (screenHeight << 1 << 1) / 100 + linesHeight, 0);
                String text = promoText;
                int availableWidth = screenWidth;
                drawText(text, g, centerX, textY, 17);
            }
        } else if (currentPage == operatorPage) {
            if (showHeader) {
                drawHeader(g, false);
            }
            int imageY = (softkeyTop + headerBottom) / 2;
            if (mirrorOperatorImage) {
                drawRegion(g, pageImages[currentPage], pageImages[currentPage].getWidth(), pageImages[currentPage].getHeight(), 0,
                        centerX, imageY, 10);
                drawRegion(g, pageImages[currentPage], pageImages[currentPage].getWidth(), pageImages[currentPage].getHeight(), 2,
                        centerX, imageY, 6);
            } else {
                drawImage(g, pageImages[currentPage], centerX, imageY, 3);
            }
            if (operatorTextImage == null) {
                measureOnly = true;
                drawText(getString(pageTextId), null, 0, 0, 0);
                int textY = imageY - textHeight / 2;
                int savedFont = fontIndex;
                fontIndex = 0;
                String text = getString(pageTextId);
                pageImages[currentPage].getWidth();
                drawText(text, g, centerX, textY, 17);
                fontIndex = savedFont;
            } else {
                drawImage(g, operatorTextImage, centerX, screenHeight / 2, 3);
            }
        } else {
            measureOnly = true;
            drawText(getString(pageTextId), g, 0, 0, 0);
            int imageHeight = pageImages[currentPage].getHeight();
            int extra = 0;
            int maxTextWidth = screenWidth - 4 - (uiImages[12].getWidth() << 1);
            if (textWidth > maxTextWidth) {
                extra = uiImages[12].getHeight();
            }
            int used = textHeight + imageHeight + extra;
            int free = Math.max(0, screenHeight - used);
            int lineSpacing;
            if (screenWidth <= 176) {
                lineSpacing = 2;
            } else {
                lineSpacing = 0;
            }
            if (textHeight > (lineHeight << 1) + lineSpacing && free / 3 > (lineHeight + lineSpacing) / 2) {
                int twoLines = (lineHeight << 1) + imageHeight + extra;
                free = Math.max(0, screenHeight - twoLines);
            }
            int defaultTop = free / 3;
            int imageTop;
            if (extra > 0) {
                int limit = screenHeight - uiImages[12].getHeight();
                int usedNoExtra = textHeight + imageHeight;
                int freeNoExtra = Math.max(0, screenHeight - usedNoExtra);
                if (textHeight > (lineHeight << 1) + lineSpacing && freeNoExtra / 3 > textHeight - (lineSpacing + lineHeight << 1)) {
                    int twoLines = (lineHeight << 1) + imageHeight;
                    freeNoExtra = Math.max(0, screenHeight - twoLines);
                }
                imageTop = freeNoExtra / 3;
                if ((imageTop << 1) + textHeight + pageImages[currentPage].getHeight() >= limit) {
                    imageTop = defaultTop;
                }
            } else {
                imageTop = defaultTop;
            }
            drawImage(g, pageImages[currentPage], centerX, imageTop, 17);
            int textY = (imageTop + pageImages[currentPage].getHeight() + contentBottom - textHeight) / 2;
            if (specialFlags[0]) {
                fontIndex = 0;
            }
            fontIndex = 0;
            drawText(getString(pageTextId), g, centerX, textY, 17);
        }
        if (availableCount > 1) {
            int bounce = Math.abs((int) (System.currentTimeMillis() / 80L % 8L) - 4);
            int leftImage = 5;
            int rightImage = 7;
            if (leftPressed || hoverAction == 23) {
                leftImage = 4;
                arrowPressFrames++;
            }
            if (rightPressed || hoverAction == 24) {
                rightImage = 6;
                arrowPressFrames++;
            }
            bounce++;
            int arrowX = bounce + uiImages[leftImage].getWidth();
            uiImages[leftImage].getWidth();
            drawImage(g, uiImages[leftImage], arrowX, centerY, 10);
            drawImage(g, uiImages[rightImage], screenWidth - arrowX, centerY, 6);
            if (arrowPressFrames > 4) {
                leftPressed = false;
                rightPressed = false;
                arrowPressFrames = 0;
            }
        }
    }

    private static void drawRect(CanvasGraphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    private static void drawSoftkeys(CanvasGraphics g) {
        int bottom = screenHeight - 2;
        int leftX = leftSoftkeyMargin;
        int rightX = screenWidth - rightSoftkeyMargin;
        softkeyTop = bottom - uiImages[9].getHeight();
        bottomMargin = screenHeight - bottom;
        BitmapImage leftKey = uiImages[12];
        BitmapImage rightKey = uiImages[12];
        if (hoverAction == 26) {
            rightKey = uiImages[13];
        }
        softkeyFlags |= 2;
        softkeyIconFlags |= 2;
        if ((softkeyFlags & 1) != 0) {
            drawImage(g, leftKey, leftX, bottom, 36);
        }
        if ((softkeyFlags & 2) != 0) {
            drawImage(g, rightKey, rightX, bottom, 40);
        }
        int leftIconX = uiImages[12].getWidth() / 2 - uiImages[9].getWidth() / 2 + leftX;
        int rightIconX = -uiImages[12].getWidth() / 2 + uiImages[8].getWidth() / 2 + rightX;
        int iconY = bottom + (-uiImages[12].getHeight() / 2 + uiImages[9].getHeight() / 2);
        if (((softkeyIconFlags |= 2) & 1) != 0) {
            drawImage(g, uiImages[9], leftIconX, iconY, 36);
        }
        if ((softkeyIconFlags & 2) != 0) {
            drawImage(g, uiImages[8], rightIconX, iconY, 40);
        }
    }

    private static void release(boolean all) {
        int index = 0;
        for (int list = 0; list < listIcons.length; list++) {
            if (listIcons[list] != null) {
                for (int item = 0; item < listIcons[list].length; item++) {
                    listIcons[list][item] = null;
                }
            }
        }
        for (int page = 0; page < pageImages.length; page++) {
            pageImages[page] = null;
        }
        promoLanguageImage = null;
        operatorTextImage = null;
        if (all) {
            closeIndex();
            glyphData = null;
            fontImages = null;
            for (int image = 0; image < uiImageCount; image++) {
                uiImages[image] = null;
            }
            uiImages = null;
            for (int frame = 0; frame < 4; frame++) {
                frameImages[frame] = null;
            }
            frameImages = null;
            stringOffsets = null;
            strings = null;
            lineWidths = null;
            loadingMessage = null;
            pageImages = null;
            listIcons = null;
            for (; index < gameImages.length; index++) {
                gameImages[index] = null;
            }
        }
    }

    private static String getString(int id) {
        return new StringBuffer().append(strings[id]).toString();
    }

    public static boolean isAvailable() {
        return available;
    }

    private static InputStream openResource(String path) {
        "a".getClass();
        return ResourceLoader.getResourceAsStream(path);
    }

    private static String stripMarkers(String text) {
        char[] chars = text.toCharArray();
        String result = "";
        for (int index = 0; index < text.length(); index++) {
            if (chars[index] != '|') {
                result = new StringBuffer().append(result).append(chars[index]).toString();
            }
        }
        return result;
    }

    @Override
    public final void onItemSelected(MenuItem command) {}

    @Override
    public final void run() {
        while (running) {
            try {
                if (pendingUrl != null) {
                    if ((urlToOpen = pendingUrl) != null && urlToOpen.length() > 0) {
                        String url = urlToOpen;
                        urlToOpen = null;
                        try {
                            midlet.platformRequest(url);
                            Thread.sleep(200L);
                        } catch (Exception e) {}
                        state = 1;
                    }
                    pendingUrl = null;
                }
                Thread.sleep(1000L);
            } catch (Exception e) {}
        }
    }
}
