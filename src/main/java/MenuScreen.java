/*
 * Runs the menu screens and a typewriter-style text box. showScreen loads sprites and calls
 * buildMenu, which fills the shared menuItems for screen types 0, 1, 2 and 9 and restores the
 * cursor from savedCursors. Each update slides the frame in, reads MainCanvas.keyState to move the
 * cursor or pick nextScreen, and after a choice slides the frame out until buildMenu runs for
 * nextScreen. draw renders into backBuffer and copies it out. startText wraps a textTable entry at
 * line ends, and repeated drawText calls reveal it one character at a time.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Drawable {
    public static String[] menuItems = null;
    /**
     * The last cursor position for each screen type, so a menu that is opened again keeps its
     * selection; indexed by screenType.
     */
    public static int[] savedCursors = new int[11];
    public ResourceLoader spriteLoader;
    public static SpriteSheet titleSprite = null;
    public static SpriteSheet subtitleSprite = null;
    public Image backBuffer;
    public static SpriteSheet blackFrameSprite = null;
    public static SpriteSheet greenFrameSprite = null;
    public static SpriteSheet logoSprite = null;
    public static SpriteSheet highlightSprite = null;
    public static SpriteSheet buttonSprite = null;
    public int itemCount;
    public int cursor;
    public int animPhase;
    /**
     * 0 slides the frame open; 2 slides it closed and then rebuilds the menu for nextScreen.
     */
    public int transitionState;
    public int nextScreen;
    /**
     * Set while any key is held. Up, down and the setting toggles act only when it is false, so
     * each press counts once.
     */
    public boolean inputLocked;
    /**
     * Distance of the frame edges from the top and bottom of the screen; a smaller value shows
     * more of the menu.
     */
    public int slideOffset;
    public int screenType;
    /**
     * Filled from GameData.strings by GameData.init; startText and drawText read the entry at
     * textIndex.
     */
    public static String[] textTable = new String[11];
    public static int textIndex;
    public static int blinkTimer = 0;
    public static int charDelay;
    public static int visibleChars;
    public static int textX;
    public static int textY;
    public static int lineWidth;
    public static int maxHeight;
    /**
     * Exclusive end index of each wrapped line in the current text, with room for 50 lines.
     */
    public static int[] lineEnds;
    public static String[] lineStrings;
    /**
     * 0 types characters in and switches to 1 at the end of the text; 2 removes ten characters per
     * call and ends at 3.
     */
    public static int typeState;
    public static SoundPlayer[] keySounds;
    public static long lastKeySoundTime;

    /**
     * Clears the title sprites, so drawFrame paints only the progress bar until they are set.
     */
    public MenuScreen() {
        titleSprite = null;
        subtitleSprite = null;
    }

    /**
     * Recreates the back buffer at the current screen size on every call. Clearing keyState stops
     * the key that opened the screen from acting again. An IOException while loading sprite sheets
     * is ignored.
     */
    public final void showScreen(int screen) {
        this.backBuffer = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.keyState = 0;
        try {
            if (this.spriteLoader == null) {
                this.spriteLoader = new ResourceLoader();
            }
            blackFrameSprite = ResourceLoader.loadSpriteSheet("/menu_black.s2", true, blackFrameSprite);
            greenFrameSprite = ResourceLoader.loadSpriteSheet("/menu_green.s2", true, greenFrameSprite);
            logoSprite = ResourceLoader.loadSpriteSheet("/menu_logo.s2", false, logoSprite);
            highlightSprite = ResourceLoader.loadSpriteSheet("/menu_highlight.s2", false, highlightSprite);
            buttonSprite = ResourceLoader.loadSpriteSheet("/menu_buttons.s2", false, buttonSprite);
        } catch (IOException ignored) {
        }
        this.nextScreen = screen;
        buildMenu(screen);
        this.inputLocked = false;
    }

    /**
     * Types 0, 1, 2 and 9 build item lists; any other type leaves menuItems as it was and sets
     * itemCount to 0. Every call resets slideOffset to half the free height and transitionState to
     * 0, so the frame slides in again.
     */
    private void buildMenu(int type) {
        if (type == 0) {
            menuItems = new String[6];
            menuItems[0] = GameData.strings[44];
            menuItems[1] = GameData.strings[90];
            menuItems[2] = GameData.strings[91];
            menuItems[3] = GameData.strings[20];
            menuItems[4] = GameData.strings[92];
            menuItems[5] = GameData.strings[93];
            this.cursor = savedCursors[0];
        } else if (type == 1) {
            if (GameData.unlockedStages <= 0) {
                // With no unlocked stages a dialog runs and the type 0 list is built instead, so
                // the stage list is built only when unlockedStages is positive.
                Game.runDialog(this, 7, 1, false);
                this.nextScreen = 0;
                buildMenu(0);
                return;
            }
            // strings[25 + i] must exist, so with 110 loaded strings unlockedStages may be at most
            // 85
            menuItems = new String[GameData.unlockedStages];
            for (int i = 0; i < GameData.unlockedStages; i++)
                menuItems[i] = GameData.strings[25 + i];
            this.cursor = savedCursors[1];
        } else if (type == 2) {
            menuItems = new String[2];
            // Appends strings[94] when the flag is true and strings[95] when it is false.
            menuItems[0] = GameData.strings[96] + " " + GameData.strings[GameData.musicOn ? 94 : 95];
            menuItems[1] = GameData.strings[97] + " " + GameData.strings[GameData.sfxOn ? 94 : 95];
            this.cursor = savedCursors[2];
        } else if (type == 9) {
            menuItems = new String[2];
            menuItems[0] = GameData.strings[64];
            menuItems[1] = GameData.strings[68];
            this.cursor = savedCursors[9];
        }
        this.animPhase = 0;
        this.screenType = type;
        // Must match the length of the menuItems built above, because update uses it to bound the
        // cursor.
        this.itemCount = type == 0 ? 6 : (type == 1 ? GameData.unlockedStages : (type == 2 ? 2 : (type == 9 ? 2 : 0)));
        // Needs greenFrameSprite to be loaded, so showScreen must run first. Example: with a
        // 208-pixel screen and a 40-pixel frame the offset starts at 84, and update's steps of 6
        // reach the floor of 2 after 14 calls.
        this.slideOffset = (MainCanvas.screenHeight - greenFrameSprite.frameSize[3]) / 2;
        this.transitionState = 0;
    }

    /**
     * Called once per tick. While closing, the offset grows by 6 until it is back at its starting
     * value; then buildMenu(nextScreen) runs and the rest of the tick is skipped.
     */
    public final void update() {
        if (this.transitionState == 0) {
            this.slideOffset -= 6;
            if (this.slideOffset < 2)
                this.slideOffset = 2;
        }
        if (this.transitionState == 2) {
            if (this.slideOffset >= (MainCanvas.screenHeight - greenFrameSprite.frameSize[3]) / 2) {
                buildMenu(this.nextScreen);
                return;
            }
            this.slideOffset += 6;
        }
        // animPhase cycles through 0..511 in steps of 10 and drives the pulsing highlight in draw.
        this.animPhase += 10;
        if (this.animPhase >= 512)
            this.animPhase -= 512;
        // Handles one action per tick, tested in this order: bit 2 moves the cursor back, bit 64
        // moves it forward, bit 512 or 256 confirms, and bit 1024 leaves.
        if ((MainCanvas.keyState & 2) != 0) {
            if (!this.inputLocked && this.cursor > 0)
                this.cursor--;
        } else if ((MainCanvas.keyState & 64) != 0) {
            if (!this.inputLocked && this.cursor < this.itemCount - 1)
                this.cursor++;
        } else if ((MainCanvas.keyState & 512) != 0 || (MainCanvas.keyState & 256) != 0) {
            // Confirm ignores inputLocked except for the setting toggles, so holding it only
            // repeats the same choice.
            savedCursors[this.screenType] = this.cursor;
            if (this.screenType == 0) {
                switch(this.cursor) {
                    case 0:
                        // a nonzero savedLives leads to the choice menu (type 9) first, otherwise
                        // straight to screen 3
                        this.nextScreen = GameData.savedLives != 0 ? 9 : 3;
                        break;
                    case 1:
                        this.nextScreen = 1;
                        break;
                    case 2:
                        this.nextScreen = 2;
                        break;
                    case 3:
                        this.nextScreen = 4;
                        break;
                    case 4:
                        this.nextScreen = 5;
                        break;
                    case 5:
                        this.nextScreen = 6;
                        break;
                    default:
                        this.nextScreen = 0;
                }
                this.transitionState = 2;
            } else if (this.screenType == 1) {
                this.nextScreen = 8;
                this.transitionState = 2;
            } else if (this.screenType == 2) {
                if (!this.inputLocked) {
                    if (this.cursor == 0) {
                        GameData.musicOn = !GameData.musicOn;
                        menuItems[0] = GameData.strings[96] + " " + GameData.strings[GameData.musicOn ? 94 : 95];
                    } else if (this.cursor == 1) {
                        GameData.sfxOn = !GameData.sfxOn;
                        menuItems[1] = GameData.strings[97] + " " + GameData.strings[GameData.sfxOn ? 94 : 95];
                    }
                }
            } else if (this.screenType == 9) {
                // On type 9 the first item leads to screen 3 and the second to screen 10.
                this.nextScreen = this.cursor == 0 ? 3 : 10;
                this.transitionState = 2;
            }
        } else if ((MainCanvas.keyState & 1024) != 0) {
            this.transitionState = 2;
            this.nextScreen = this.screenType == 0 ? 7 : 0;
        } else
            this.inputLocked = false;
        // Any key bit, handled or not, locks input for the next tick.
        this.inputLocked |= (MainCanvas.keyState != 0);
    }

    /**
     * Rows are 14 pixels apart, and a row is drawn only when it lies wholly between listTop and
     * listBottom.
     */
    public final void draw(Graphics g) {
        int listTop = 25 + logoSprite.frameSize[3];
        int listBottom = MainCanvas.screenHeight - greenFrameSprite.frameSize[3] + 10;
        int listCenter = (listTop + listBottom) / 2;
        int listY = GameData.max(listCenter - this.itemCount * 14 / 2, listTop);
        int highlightY = listY + this.cursor * 14 - 5;
        // scroll the list so that the highlighted row stays inside the visible area
        if (listY + this.itemCount * 14 > listBottom && highlightY > listCenter) {
            // The list moves in whole rows. Example: listTop 60 and listBottom 180 give a center
            // of 120; with 12 items and cursor 8, listY is 60 and highlightY 167. The shift is
            // (167 - 120 + 14) / 14 × 14 = 56, so listY becomes 4 and rows 4 to 11 are drawn.
            int shift = (highlightY - listCenter + 14) / 14 * 14;
            listY -= shift;
            highlightY -= shift;
            int listEnd;
            // If the shift leaves empty space under the last row, the list moves back down by
            // whole rows to fill it.
            if ((listEnd = listY + this.itemCount * 14) < listBottom) {
                shift = (listBottom - listEnd) / 14 * 14;
                listY += shift;
                highlightY += shift;
            }
        }
        Graphics g2 = this.backBuffer.getGraphics();
        if (this.screenType == 0 || this.screenType == 2 || this.screenType == 1 || this.screenType == 9) {
            paintGreenFrame();
            int x = 0;
            for (; x < MainCanvas.screenWidth; x += highlightSprite.frameSize[2])
                highlightSprite.drawFrame(g2, x, highlightY, 1, false);
            // animPhase 0..511 maps to one full turn (3216 × 2) for GameData.sin. Its ±1024 result
            // scales to grey levels 0..254, so the bar pulses.
            int shade = 127 + (127 * GameData.sin(this.animPhase * 3216 * 2 / 512) >> 10);
            g2.setColor(shade, shade, shade);
            g2.fillRect(0, highlightY + 6, MainCanvas.screenWidth, 12);
            for (int item = 0; item < this.itemCount; item++) {
                int rowY;
                if ((rowY = listY + item * 14) >= listTop && rowY + 14 <= listBottom) {
                    String string = menuItems[item];
                    int labelX = (MainCanvas.screenWidth - StageScene.textWidth(string)) / 2;
                    StageScene.drawText(g2, string, labelX, rowY);
                }
            }
            logoSprite.drawFrame(g2, (MainCanvas.screenWidth - logoSprite.frameSize[2]) / 2, 25, 1, false);
            // Painted after the items so the black bands hide anything outside the sliding frame.
            paintBlackFrame();
            // The buttons sit lower while slideOffset is large and rise as it falls toward 2.
            int buttonShift = this.slideOffset / 5;
            buttonSprite.drawFrame(g2, 2, MainCanvas.screenHeight - 2 - buttonSprite.frameSize[2] + buttonShift, 3, false);
            // The right button uses frame 2 on type 0 and frame 1 on the other types.
            buttonSprite.drawFrame(g2, MainCanvas.screenWidth - 2 - buttonSprite.frameSize[3], MainCanvas.screenHeight - 2 - buttonSprite.frameSize[2] + buttonShift, (this.screenType != 0 ? 1 : 2), false);
            g2.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.drawImage(this.backBuffer, 0, 0, 0);
        } else {
            // Other screen types only clear the back buffer; nothing is copied to g.
            g2.setColor(0);
            g2.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
    }

    /**
     * Paints a loading screen. The bar width is progress/400 of the screen, so 200 fills half and
     * 400 the full width. The title is drawn only when both title sprites are set.
     */
    public final void drawFrame(Graphics g, int progress) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(4210752);
        g.fillRect(0, MainCanvas.screenHeight - 5, MainCanvas.screenWidth, 5);
        g.setColor(16777215);
        g.fillRect(0, MainCanvas.screenHeight - 4, MainCanvas.screenWidth * progress / 400, 4);
        if (titleSprite == null)
            return;
        if (subtitleSprite == null)
            return;
        int x;
        // The title's top equals its centered left offset. The subtitle is placed frameSize[2]
        // minus 9 pixels below the title's top.
        int titleY = x = (MainCanvas.screenWidth - titleSprite.frameSize[2]) / 2;
        titleSprite.drawFrame(g, x, x, 1, false);
        x = (MainCanvas.screenWidth - subtitleSprite.frameSize[2]) / 2;
        int subtitleY = titleY + titleSprite.frameSize[2];
        subtitleSprite.drawFrame(g, x, subtitleY - 9, 1, false);
    }

    /**
     * Fills the open area between slideOffset and screenHeight - slideOffset and places the corner
     * pieces, mirrored on the right.
     */
    public final void paintGreenFrame() {
        Graphics g2 = this.backBuffer.getGraphics();
        // corner frame index follows how far the frame has slid in
        int frame;
        // Computes slideOffset × 4 / (screenHeight / 2) in 10-bit fixed point, clamped to 0..3.
        // With a 208-pixel screen, offset 2 gives 0 and offset 84 gives 3. Top corners use frames
        // 1..4 and bottom corners 5..8.
        if ((frame = (this.slideOffset << 10) / (MainCanvas.screenHeight / 2) * 4 >> 10) < 0)
            frame = 0;
        if (frame > 3)
            frame = 3;
        int top = this.slideOffset;
        int bottom = MainCanvas.screenHeight - this.slideOffset;
        int rightX = MainCanvas.screenWidth - greenFrameSprite.frameSize[2];
        g2.setColor(9420803);
        g2.fillRect(0, this.slideOffset, MainCanvas.screenWidth, MainCanvas.screenHeight - this.slideOffset * 2);
        greenFrameSprite.drawFrame(g2, 0, top, frame + 1, false);
        greenFrameSprite.drawFrame(g2, rightX, top, frame + 1, true);
        greenFrameSprite.drawFrame(g2, 0, bottom - greenFrameSprite.frameSize[3], frame + 5, false);
        greenFrameSprite.drawFrame(g2, rightX, bottom - greenFrameSprite.frameSize[3], frame + 5, true);
    }

    /**
     * Blacks out the bands above and below the frame and draws the black corner pieces. Positions
     * come from greenFrameSprite's sizes, so the two sheets line up only when their frames are the
     * same size.
     */
    public final void paintBlackFrame() {
        Graphics g2 = this.backBuffer.getGraphics();
        int frame;
        if ((frame = (this.slideOffset << 10) / (MainCanvas.screenHeight / 2) * 4 >> 10) < 0)
            frame = 0;
        if (frame > 3)
            frame = 3;
        int top = this.slideOffset;
        int bottom = MainCanvas.screenHeight - this.slideOffset;
        int rightX = MainCanvas.screenWidth - greenFrameSprite.frameSize[2];
        g2.setColor(0);
        g2.fillRect(0, 0, MainCanvas.screenWidth, this.slideOffset);
        g2.fillRect(0, bottom, MainCanvas.screenWidth, this.slideOffset);
        blackFrameSprite.drawFrame(g2, 0, top, frame + 1, false);
        blackFrameSprite.drawFrame(g2, rightX, top, frame + 1, true);
        blackFrameSprite.drawFrame(g2, 0, bottom - greenFrameSprite.frameSize[3], frame + 5, false);
        blackFrameSprite.drawFrame(g2, rightX, bottom - greenFrameSprite.frameSize[3], frame + 5, true);
    }

    /**
     * Prepares the text box for drawText: it resets the typing state, so the first character
     * appears on the fourth call, and wraps textTable[index] into lineEnds. Four key sounds are
     * loaded only when enableVoice is true.
     */
    public static void startText(int index, int startX, int startY, int width, int height, boolean enableVoice) {
        textIndex = index;
        charDelay = 4;
        visibleChars = 0;
        typeState = 0;
        textX = startX;
        textY = startY;
        lineWidth = width;
        maxHeight = height;
        if (!enableVoice) {
            keySounds = null;
        } else
            try {
                new ResourceLoader();
                keySounds = new SoundPlayer[4];
                keySounds[0] = ResourceLoader.loadBinary("/sound_keys1.amr", 253, 0);
                keySounds[1] = ResourceLoader.loadBinary("/sound_keys2.amr", 162, 0);
                keySounds[2] = ResourceLoader.loadBinary("/sound_keys3.amr", 318, 0);
                keySounds[3] = ResourceLoader.loadBinary("/sound_keys4.amr", 357, 0);
            } catch (Exception ignored) {
            }
        lineEnds = new int[50];
        lineStrings = new String[50];
        int lineCount = 0;
        int length = MenuScreen.textTable[textIndex].length();
        int pos = 0;
        // wrap the text into lines narrower than lineWidth, breaking at the last space where possible
        do {
            if (pos >= length)
                break;
            String line = "";
            int breakPos = pos;
            boolean hasSpace = false;
            while (pos < length && StageScene.textWidth(line) < lineWidth) {
                char ch;
                if ((ch = MenuScreen.textTable[textIndex].charAt(pos)) == ' ') {
                    breakPos = pos;
                    hasSpace = true;
                }
                pos++;
                // A newline ends the line at once. The recorded end falls after the newline, and
                // the newline is not added to line.
                if (ch == '\n') {
                    lineEnds[lineCount++] = pos;
                    break;
                }
                line = line + ch;
            }
            // With no space, the break falls after the character that reached the width, so that
            // character stays on this line. Example: if every glyph were 8 pixels wide and
            // lineWidth were 40, "ab cd ef" would end lines at 3 and 6, giving "ab ", "cd " and
            // "ef".
            if (!hasSpace)
                breakPos = pos - 1;
            if (StageScene.textWidth(line) >= lineWidth) {
                lineEnds[lineCount++] = breakPos + 1;
                pos = breakPos + 1;
            }
        } while (true);
        // The last line ends at the text's length; at most 50 entries fit, this one included.
        lineEnds[lineCount] = pos;
        lastKeySoundTime = System.currentTimeMillis();
    }

    /**
     * Call once per frame after startText. It splits the first visibleChars characters at lineEnds
     * into lineStrings, draws them 12 pixels apart, draws the blinking cursor, then advances the
     * typing or erasing.
     */
    public static void drawText(Graphics graphics) {
        String conversation = MenuScreen.textTable[textIndex];
        int len = conversation.length();
        if (visibleChars > len)
            visibleChars = len;
        int start = 0;
        int line = 0;
        // lineStrings[0] starts empty so that with nothing visible the cursor still has a line to
        // measure. When the loop ends, line is the index of the last, partly typed line.
        for (lineStrings[0] = ""; start < visibleChars;)
            if (lineEnds[line] < visibleChars) {
                lineStrings[line] = conversation.substring(start, lineEnds[line]);
                start = lineEnds[line];
                line++;
            } else {
                lineStrings[line] = conversation.substring(start, visibleChars);
                start = visibleChars;
            }
        int y = textY;
        int textHeight;
        // When the lines are taller than maxHeight the block moves up, and rows above textY are
        // skipped, so the oldest lines scroll out.
        if ((textHeight = line * 12) > maxHeight)
            y -= (textHeight - maxHeight);
        for (int row = 0; row <= line; row++) {
            if (y >= textY) {
                StageScene.drawText(graphics, lineStrings[row], textX, y);
            }
            y += 12;
        }
        // blinking cursor after the last visible character
        if (blinkTimer % 4 < 2) {
            int cursorX = textX + StageScene.textWidth(lineStrings[line]);
            int cursorY = y > textY ? y - 12 : y;
            graphics.setClip(cursorX, cursorY, 10, 14);
            StageScene.font.drawFrame(graphics, cursorX, cursorY - 2080 + 960, 1, false);
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        // Typing pace: a delay r from randomInt(5) brings the next character r calls later. An r
        // of 0 adds two characters in this call and acts again on the next call.
        if (charDelay > 0) {
            charDelay--;
        }
        if (charDelay <= 0) {
            if (typeState == 0) {
                charDelay = GameData.randomInt(5);
                if (charDelay == 0) {
                    visibleChars++;
                }
                visibleChars++;
                if (visibleChars > len) {
                    visibleChars = len;
                    typeState = 1;
                }
                // Key sounds depend on musicOn, not sfxOn, and play at most once per second.
                if (keySounds != null && GameData.musicOn && System.currentTimeMillis() > lastKeySoundTime + 1000L) {
                    keySounds[GameData.randomInt(4)].play(1);
                    lastKeySoundTime = System.currentTimeMillis();
                }
            } else if (typeState == 2) {
                // Erasing removes ten characters per call, because charDelay 1 counts down to 0 on
                // the next call.
                visibleChars -= 10;
                charDelay = 1;
                if (visibleChars <= 0) {
                    visibleChars = 0;
                    typeState = 3;
                }
            }
        }
        // The cursor shows on two of every four calls.
        blinkTimer++;
    }
}
