/*
 * Computes a centred engine-control panel from the screen size and the number of visible cards.
 * The accessors derive settings, list, card and column positions from it and bound list scrolling.
 */
package com.ralnevan.stabilizedturret.client;

/** Screen coordinates for the engine control screen. */
public record EngineControlLayout(
        int left,
        int top,
        int width,
        int height,
        int listOffset,
        boolean compact,
        int footerHeight
) {
    public static final int CARD_HEIGHT = 122; public static final int CARD_GAP = 6;
    public static final int LIST_TOP = 110; public static final int FOOTER_HEIGHT = 42;

    public static EngineControlLayout calculate(int screenWidth, int screenHeight, int visibleCards) {
        return calculate(screenWidth, screenHeight, visibleCards, false);
    }

    /**
     * For a 400×300 screen with 2 cards and no RPM info: offset 110, footer 42, width 320, content
     * 2×128−6=250. Height is min(288, 402)=288, left 40, top 6.
     */
    public static EngineControlLayout calculate(int screenWidth, int screenHeight, int visibleCards, boolean showRpmInfo) {
        // Screens under 220 pixels tall raise the list by 20 pixels and the settings area by 20.
        boolean compact = screenHeight < 220;
        int listOffset = LIST_TOP + (showRpmInfo ? 22 : 0) - (compact ? 20 : 0);
        int footer = screenHeight < 300 ? 28 : FOOTER_HEIGHT;
        int width = Math.max(1, Math.min(320, screenWidth - 12));
        int contentHeight = visibleCards * (CARD_HEIGHT + CARD_GAP) - CARD_GAP;
        int height = Math.max(1, Math.min(Math.min(520, screenHeight - 12), listOffset + contentHeight + footer));
        return new EngineControlLayout((screenWidth - width) / 2, (screenHeight - height) / 2, width, height, listOffset, compact, footer);
    }

    public int right() { return left + width; }
    public int bottom() { return top + height; }
    public int settingsTop() { return top + (compact ? 24 : 44); }
    public int behaviorHeaderTop() { return listTop() - 22; }
    public int listTop() { return top + listOffset; }
    /**
     * Keeps the list at least one pixel tall, so listHeight stays positive even on tiny screens.
     */
    public int listBottom() { return Math.max(listTop() + 1, bottom() - footerHeight); }
    public int listHeight() { return listBottom() - listTop(); }
    public int cardLeft() { return left + 10; }
    public int cardWidth() { return width - 28; }
    /**
     * Splits the card width into three columns after reserving 58 pixels, starting 42 pixels in
     * with 4-pixel gaps.
     */
    public int columnWidth() { return Math.max(1, (cardWidth() - 58) / 3); }
    public int columnX(int column) { return cardLeft() + 42 + column * (columnWidth() + 4); }
    public int contentHeight(int visibleCards) { return visibleCards * (CARD_HEIGHT + CARD_GAP) - CARD_GAP; }
    /**
     * Zero when every card fits, so the list does not scroll.
     */
    public int maxScroll(int visibleCards) { return Math.max(0, contentHeight(visibleCards) - listHeight()); }
}
