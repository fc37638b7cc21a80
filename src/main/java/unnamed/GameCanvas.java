/*
 * Runs a game's frame loop on its own thread and draws every scene into one fixed 640x360
 * off-screen image that paint copies to the screen. run calls GameManager.update, then repaint and
 * serviceRepaints, and sleeps to pad each frame to 100 ms. Key, pointer and hide events go
 * straight to the GameManager built in the constructor. The public draw methods compose menus,
 * maps, units and battle screens into bufferGraphics. Animated sprites and map tiles both end in
 * drawTile, which cuts frame rectangles out of a shared image table and places them using 36-pixel
 * tiles and the camera row camera[0]. Setting stopped halts both the loop and painting.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import game.GameMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Used to read the sound setting and to hand URLs to the platform.
     */
    public GameMidlet midlet;
    /**
     * Checked at the top of every loop pass and by paint; once true, run exits and paint draws
     * nothing.
     */
    public boolean stopped;
    /**
     * Created last in the constructor and never replaced; every input event and each frame's
     * update goes through it.
     */
    private GameManager gameManager;
    /**
     * Target of nearly every draw method. It belongs to bufferImage, so anything drawn here shows
     * only after the next paint copies the buffer.
     */
    public Graphics bufferGraphics;
    public Image bufferImage;
    /**
     * drawMapLayer and drawMapOverlay do nothing while this is null, and drawMapOverlay draws its
     * tiles into it instead of the buffer.
     */
    public Graphics secondaryGraphics;
    /**
     * Composited onto the buffer at the end of drawMapOverlay, after the tiles there have been
     * drawn.
     */
    public Image overlayImage;
    public Font font;
    public MusicTrack musicTrack;
    /**
     * Milliseconds the last pass of run took before sleeping; run reads it to work out how long to
     * sleep.
     */
    public int frameTime;
    /**
     * Turns on the memory readout in paint and the garbage collection and sampling in run.
     */
    public boolean showMemory;
    public int totalMemory;
    public int freeMemory;
    /**
     * Largest total minus free value seen since startup; it only grows, because run replaces it
     * only with a larger sample.
     */
    public int peakMemory;
    public Image popupImage;
    public Graphics overlayGraphics;
    /**
     * Switches to full-screen mode, allocates the fixed 640x360 back buffer, and creates the
     * GameManager only once the buffer and its Graphics exist.
     */
    public GameCanvas(GameMidlet midlet) {
        this.gameManager = null;
        this.bufferGraphics = null;
        this.bufferImage = null;
        this.secondaryGraphics = null;
        this.overlayImage = null;
        // Face 0, style 0 and size 8 are the MIDP constants for the system face, plain style and
        // small size; paint applies this font to the buffer on every frame.
        this.font = Font.getFont(0, 0, 8);
        this.frameTime = 0;
        this.showMemory = false;
        this.totalMemory = 0;
        this.freeMemory = 0;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        // All layout in this class assumes this exact size, such as 320,180 for the centre and 640
        // for the right edge.
        this.bufferImage = Image.createImage(640, 360);
        this.bufferGraphics = this.bufferImage.getGraphics();
        this.gameManager = new GameManager(this);
    }

    /**
     * Builds a new MusicTrack for the given track number on every call and keeps only the latest
     * one in musicTrack. The MIME table is passed whole: AMR for most entries and MIDI for a few
     * near the end.
     */
    public final void playMusic(int track) {
        String[] mimeTypes = new String[]{"audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/amr", "audio/midi", "audio/midi"};
        this.musicTrack = new MusicTrack(2, "music", mimeTypes, track);
    }

    /**
     * Returns whatever the midlet's set_Sound reports; no state is kept here.
     */
    public final boolean isSoundEnabled() {
        return this.midlet.set_Sound();
    }

    /**
     * Each call starts another thread running run. Call it once, because two threads would each
     * call update and repaint.
     */
    public final void startGameLoop() {
        Thread thread;
        (thread = new Thread(this)).start();
    }

    /**
     * Does nothing once stopped is set or the buffer is missing. Otherwise it adds the optional
     * memory text to the buffer, copies the buffer to the screen, and draws the popup straight
     * onto the screen so the buffer is left untouched.
     */
    public final void paint(Graphics graphics) {
        if (!this.stopped && this.bufferImage != null) {
            this.bufferGraphics.setFont(this.font);
            // The figures come from the last sample taken in run, divided by 1024 for kilobytes.
            // Each line is drawn twice, one pixel apart horizontally, which thickens the text.
            if (this.showMemory) {
                this.bufferGraphics.setClip(0, 0, 640, 360);
                this.bufferGraphics.setColor(16711680);
                this.bufferGraphics.drawString(new StringBuffer().append("总计内存：").append(this.totalMemory / 1024).toString(), 11, 10, 0);
                this.bufferGraphics.drawString(new StringBuffer().append("使用内存：").append((this.totalMemory - this.freeMemory) / 1024).toString(), 11, 30, 0);
                this.bufferGraphics.drawString(new StringBuffer().append("内存峰值：").append(this.peakMemory / 1024).toString(), 11, 50, 0);
                this.bufferGraphics.setColor(16711680);
                this.bufferGraphics.drawString(new StringBuffer().append("总计内存：").append(this.totalMemory / 1024).toString(), 10, 10, 0);
                this.bufferGraphics.drawString(new StringBuffer().append("使用内存：").append((this.totalMemory - this.freeMemory) / 1024).toString(), 10, 30, 0);
                this.bufferGraphics.drawString(new StringBuffer().append("内存峰值：").append(this.peakMemory / 1024).toString(), 10, 50, 0);
            }

            graphics.drawImage(this.bufferImage, 0, 0, 0);
            // The popup is painted over the copied buffer on the screen's Graphics, so hiding it
            // needs no redraw of the game scene.
            if (this.gameManager.popupVisible) {
                drawReturnToGame(graphics);
            }

        }
    }

    /**
     * One pass updates the game state and then forces a paint. serviceRepaints blocks until paint
     * finishes, so the measured frame time includes drawing. The catch sits outside the while
     * loop, so any exception from update or drawing ends the thread for good.
     */
    public final void run() {
        try {
            while (!this.stopped) {
                long startTime = System.currentTimeMillis();
                this.gameManager.update();
                this.repaint();
                this.serviceRepaints();
                // gc runs before sampling so the used figure, total minus free, is not inflated by
                // garbage; the peak keeps the largest used value seen.
                if (this.showMemory) {
                    System.gc();
                    this.totalMemory = (int) Runtime.getRuntime().totalMemory();
                    this.freeMemory = (int) Runtime.getRuntime().freeMemory();
                    if (this.peakMemory < this.totalMemory - this.freeMemory) {
                        this.peakMemory = this.totalMemory - this.freeMemory;
                    }
                }

                // Pads each pass to 100 ms, giving at most about ten updates per second. For
                // example, a 35 ms frame sleeps 65 ms, and a frame of 100 ms or longer does not
                // sleep at all.
                this.frameTime = (int) (System.currentTimeMillis() - startTime);
                if (this.frameTime < 100)
                    try {
                        Thread.sleep(100 - this.frameTime);
                    } catch (InterruptedException e) {
                        InterruptedException caught = e;
                        e.printStackTrace();
                    }
            }

        } catch (Exception e) {
            Exception caught = e;
            e.printStackTrace();
        }
    }

    /**
     * Leaves the colour set on bufferGraphics, so later draws that do not set their own colour use
     * this one.
     */
    public final void fillScreen(int color) {
        this.bufferGraphics.setColor(color);
        this.bufferGraphics.fillRect(0, 0, 640, 360);
    }

    /**
     * Key and pointer callbacks only forward to GameManager; no input is buffered here.
     */
    public final void keyPressed(int keyCode) {
        this.gameManager.onKeyDown(keyCode);
    }

    public final void keyReleased(int keyCode) {
        this.gameManager.onKeyUp(keyCode);
    }

    // Sorts (key, value) pairs by key in ascending order.
    private static int[] sortPairs(int[] pairs) {
        for (int i = 0; i < pairs.length - 1; i += 2) {
            for (int j = i; j < pairs.length; j += 2) {
                if (pairs[i] > pairs[j]) {
                    int key = pairs[i];
                    pairs[i] = pairs[j];
                    pairs[j] = key;
                    int value = pairs[i + 1];
                    pairs[i + 1] = pairs[j + 1];
                    pairs[j + 1] = value;
                }
            }
        }

        return pairs;
    }

    /**
     * Sorts six units by their y coordinate, column 13, and draws them in that order, so units
     * lower on the screen are painted later and overlap those above. units must have at least six
     * rows.
     */
    public final void drawSprites(Image[] images, int[][] spriteSets, int[][] units, short[][] camera, short[][] frames, short[][][] parts, short[][][] animations) {
        int[] order = new int[12];

        byte index;
        // Even slots take the sort key, a y coordinate, and odd slots the unit index. For example,
        // units with y 108, 36 and 72 at indices 0, 1 and 2 come out in draw order 1, 2, 0.
        for (index = 0; index < order.length; index = (byte) (index + 2)) {
            order[index] = units[index >> 1][13];
            order[index + 1] = index >> 1;
        }

        // sortPairs sorts the array in place, so its return value is not needed here.
        sortPairs(order);

        for (index = 0; index < order.length; index = (byte) (index + 2))
            drawUnitIfVisible(images, spriteSets, units, (byte) order[index + 1], camera, frames, parts, animations);

    }

    /**
     * Skips a unit whose column 11 is 3. Otherwise it draws with sprite set 1 only when the unit's
     * pixel position falls inside the camera's tile range, widened by one tile to the left and one
     * tile down. For example, camera columns 2 to 19 accept x from 36 to 684.
     */
    private void drawUnitIfVisible(Image[] images, int[][] spriteSets, int[][] units, byte unitIndex, short[][] camera, short[][] frames, short[][][] parts, short[][][] animations) {
        if (null != this.bufferGraphics && units[unitIndex][11] != 3)
            if (units[unitIndex][12] >= (camera[0][4] - 1) * 36 && units[unitIndex][12] <= camera[0][6] * 36 && units[unitIndex][13] >= camera[0][5] * 36 && units[unitIndex][13] <= (camera[0][7] + 1) * 36)
                drawUnitSprites(images, spriteSets[1], frames, parts, animations, units[unitIndex], camera, this.bufferGraphics);

    }

    /**
     * Each arrow is drawn only when its flag holds the value matching its slot: 1 up, 2 down, 3
     * left, 4 right. Positions start at the unit's point minus its offset and half a 36-pixel
     * tile, then move 30 pixels in the arrow's direction. For example, a unit at x 200 with offset
     * 0 gets its left arrow at x 152.
     */
    public final void drawArrows(Image[] images, int[][] spriteSets, byte[] arrows, int[][] units, int index, short[][] offsets) {
        this.bufferGraphics.setColor(16711680);
        if (arrows[0] == 1)
            this.bufferGraphics.drawImage(images[spriteSets[5][0]], units[index][12] - offsets[index][0] - 18, units[index][13] - offsets[index][1] - 18 - 30, 0);

        if (arrows[1] == 2)
            this.bufferGraphics.drawImage(images[spriteSets[5][1]], units[index][12] - offsets[index][0] - 18, units[index][13] - offsets[index][1] - 18 + 30, 0);

        if (arrows[2] == 3)
            this.bufferGraphics.drawImage(images[spriteSets[5][2]], units[index][12] - offsets[index][0] - 18 - 30, units[index][13] - offsets[index][1] - 18, 0);

        if (arrows[3] == 4)
            this.bufferGraphics.drawImage(images[spriteSets[5][3]], units[index][12] - offsets[index][0] - 18 + 30, units[index][13] - offsets[index][1] - 18, 0);

    }

    /**
     * Draws an info panel beside the cursor tile, then an outlined message in the screen centre.
     * The panel text comes from the first selection slot that is not -1, checked in order: unit,
     * then item, then tag.
     */
    public final void drawUnitLabel(byte[] cursor, short[][] camera, Image[] images, int[][] spriteSets, byte[] selection, int[][] units, int[][] items, short[][] tags, int current, short[][] frames, short[][][] parts, short[][][] animations, int[] marker) {
        int shiftX = 0;
        // When the cursor sits 17 columns past the camera's first column, at the right edge, the
        // panel moves one tile left. For example, cursor column 19 with camera column 2 gives 17.
        if (cursor[0] - camera[0][4] == 17) {
            shiftX = -36;
        }

        int shiftY = 0;
        // On the top visible row the panel moves 54 pixels down so it is not cut off above the
        // screen.
        if (cursor[1] - camera[0][5] == 0) {
            shiftY = 54;
        }

        if (selection[0] == 1) {
            this.bufferGraphics.setColor(7612164);
            this.bufferGraphics.drawImage(images[spriteSets[7][1]], cursor[0] * 36 + 18 - camera[0][0] + shiftX, cursor[1] * 36 - camera[0][1] - 18 + shiftY, 0);
            if (selection[1] != -1) {
                // Anchor 17 centres the name on the panel: half the panel width across and a
                // quarter of its height down.
                this.bufferGraphics.drawString(Texts.names[units[selection[1]][24]], cursor[0] * 36 + 18 - camera[0][0] + (images[spriteSets[7][1]].getWidth() >> 1) + shiftX, cursor[1] * 36 - camera[0][1] - 18 + (images[spriteSets[7][1]].getHeight() >> 2) + shiftY, 17);
                // The selection marker is drawn for any selected unit other than the current one;
                // item and tag selections always get it.
                if (selection[1] != current) {
                    drawUnitSprites(images, spriteSets[17], frames, parts, animations, marker, (short[][]) null, this.bufferGraphics);
                }
            } else if (selection[2] != -1) {
                this.bufferGraphics.drawString(Texts.titles[items[selection[2]][4]], cursor[0] * 36 + 18 - camera[0][0] + (images[spriteSets[7][1]].getWidth() >> 1) + shiftX, cursor[1] * 36 - camera[0][1] - 18 + (images[spriteSets[7][1]].getHeight() >> 2) + shiftY, 17);
                drawUnitSprites(images, spriteSets[17], frames, parts, animations, marker, (short[][]) null, this.bufferGraphics);
            } else if (selection[3] != -1) {
                this.bufferGraphics.drawString(Texts.tags[tags[selection[3]][2]], cursor[0] * 36 + 18 - camera[0][0] + (images[spriteSets[7][1]].getWidth() >> 1) + shiftX, cursor[1] * 36 - camera[0][1] - 18 + (images[spriteSets[7][1]].getHeight() >> 2) + shiftY, 17);
                drawUnitSprites(images, spriteSets[17], frames, parts, animations, marker, (short[][]) null, this.bufferGraphics);
            }
        }

        // Four copies one pixel to the left, right, up and down in one colour, then the centred
        // copy in another, give the message an outline.
        this.bufferGraphics.setColor(16777215);
        this.bufferGraphics.drawString(Texts.messages[94][0], 319, 180, 17);
        this.bufferGraphics.setColor(16777215);
        this.bufferGraphics.drawString(Texts.messages[94][0], 321, 180, 17);
        this.bufferGraphics.setColor(16777215);
        this.bufferGraphics.drawString(Texts.messages[94][0], 320, 179, 17);
        this.bufferGraphics.setColor(16777215);
        this.bufferGraphics.drawString(Texts.messages[94][0], 320, 181, 17);
        this.bufferGraphics.setColor(2883584);
        this.bufferGraphics.drawString(Texts.messages[94][0], 320, 180, 17);
    }

    /**
     * Draws the backdrop and then a mirrored copy, transform 2, placed right after it at x equal
     * to its width. The prompt uses anchor 33 so its bottom-centre touches the bottom edge.
     */
    public final void drawContinuePrompt(Image[] images, int[][] spriteSets) {
        this.bufferGraphics.drawImage(images[spriteSets[16][2]], 0, 0, 0);
        this.bufferGraphics.drawRegion(images[spriteSets[16][2]], 0, 0, images[spriteSets[16][2]].getWidth(), images[spriteSets[16][2]].getHeight(), 2, images[spriteSets[16][2]].getWidth(), 0, 0);
        this.bufferGraphics.drawString("点击屏幕继续", 320, 360, 33);
    }

    /**
     * Lists each portrait with its name and, in mode 0, its sortie and win counts. Mode 0 finds a
     * general's row through table.rowFor(slot id)[0], and mode 1 through order[slot id].
     * portraits.length sets how many slots are read, so slots needs at least that many rows.
     */
    public final void drawResultScreen(Image[] images, int[][] spriteSets, Image[] portraits, short[][] generals, int[][] slots, int[] order, int offsetX, int offsetY, int mode, int tick, UnitTable table) {
        this.bufferGraphics.drawImage(images[spriteSets[16][2]], 0, 0, 0);
        this.bufferGraphics.drawRegion(images[spriteSets[16][2]], 0, 0, images[spriteSets[16][2]].getWidth(), images[spriteSets[16][2]].getHeight(), 2, images[spriteSets[16][2]].getWidth(), 0, 0);

        int i;
        // Marker images sit along the bottom edge with anchor 36, bottom-left, at the x positions
        // GameManager keeps in leftMarkers and rightMarkers.
        for (i = 0; i < this.gameManager.leftMarkers.length; ++i) {
            this.bufferGraphics.drawImage(images[spriteSets[16][0]], this.gameManager.leftMarkers[i], 360, 36);
        }

        for (i = 0; i < this.gameManager.rightMarkers.length; ++i) {
            this.bufferGraphics.drawImage(images[spriteSets[16][1]], this.gameManager.rightMarkers[i], 360, 36);
        }

        for (i = 0; i < portraits.length; ++i) {
            // Anchor 6 is left plus vertical centre for the frame, and anchor 10 is right plus
            // vertical centre for the portrait, so the portrait ends at the slot x and the frame
            // extends to its left.
            this.bufferGraphics.drawImage(images[spriteSets[16][3]], slots[i][0] - offsetX - 25, slots[i][1] + 3, 6);
            this.bufferGraphics.drawImage(portraits[i], slots[i][0] + 0, slots[i][1], 10);
            this.bufferGraphics.setColor(16777215);
            if (mode == 0) {
                this.bufferGraphics.drawString(Texts.labels[generals[table.rowFor(slots[i][2])[0]][0]], slots[i][0] + 10 + 0, slots[i][1] - 18, 0);
            } else if (mode == 1) {
                this.bufferGraphics.drawString(Texts.labels[generals[order[slots[i][2]]][0]], slots[i][0] + 10 + 0, slots[i][1] - 18, 0);
            }

            // The courtesy-name line is skipped for generals whose column 0 is 14 or 30. This test
            // reads generals through order in both modes.
            if (generals[order[slots[i][2]]][0] != 14 && generals[order[slots[i][2]]][0] != 30) {
                if (mode == 0) {
                    this.bufferGraphics.drawString(new StringBuffer().append("字").append(Texts.prefixes[generals[table.rowFor(slots[i][2])[0]][0]]).toString(), slots[i][0] + 10 + 0, slots[i][1] - 18 + 20, 0);
                } else if (mode == 1) {
                    this.bufferGraphics.drawString(new StringBuffer().append("字").append(Texts.prefixes[generals[order[slots[i][2]]][0]]).toString(), slots[i][0] + 10 + 0, slots[i][1] - 18 + 20, 0);
                }
            }

            if (mode == 0) {
                // Columns 24 and 25 of the general's row hold the counts. Half of offsetY moves
                // both lines down.
                this.bufferGraphics.drawString(new StringBuffer().append("出战 ").append(generals[table.rowFor(slots[i][2])[0]][24]).append(" 次").toString(), slots[i][0] - offsetX + 0, slots[i][1] + 5 + (offsetY >> 1), 0);
                this.bufferGraphics.drawString(new StringBuffer().append("胜利 ").append(generals[table.rowFor(slots[i][2])[0]][25]).append(" 次").toString(), slots[i][0] - offsetX + 0, slots[i][1] + 5 + (offsetY >> 1) + 20, 0);
            }
        }

        this.bufferGraphics.setColor(75350);
        if (mode != 0) {
            this.bufferGraphics.drawString("点击屏幕跳过", 320, 360, 33);
        }

        if (mode != 0) {
            // The message scrolls left 4 pixels per tick from the right edge. For example, tick 10
            // puts its left edge at x 600.
            this.bufferGraphics.drawString(Texts.messages[87][0], 640 - tick * 4, 270, 36);
        }
    }

    public final void clearScreen() {
        this.fillScreen(0);
    }

    /**
     * Fills a bar at the top-right, 30 pixels per slot, and draws each non-null icon right-aligned
     * in its slot with anchor 24. With three icons the right edges fall at 580, 610 and 640. A
     * null first icon moves the bar start one slot to the right without shrinking its width.
     */
    public final void drawStatusIcons(Image[] icons) {
        this.bufferGraphics.setColor(16773278);
        if (icons[0] != null) {
            this.bufferGraphics.fillRect(640 - icons.length * 30, 0, icons.length * 30, 30);
        } else {
            this.bufferGraphics.fillRect(640 - (icons.length - 1) * 30, 0, icons.length * 30, 30);
        }


        for (int i = 0; i < icons.length; ++i) {
            if (icons[i] != null) {
                this.bufferGraphics.drawImage(icons[i], 640 - (icons.length - 1 - i) * 30, 1, 24);
            }
        }

    }

    /**
     * Draws the two text lines, a base image with (step - 1) % 3 + 1 dots beside it, and step - 1
     * icons along the bottom. The dot count cycles 1, 2, 3, 1 as step goes 1, 2, 3, 4. At step 0
     * Java's remainder gives -1, so no dots are drawn.
     */
    public final void drawDialog(Image[] images, int step, String[] lines) {
        this.fillScreen(0);
        this.bufferGraphics.setColor(16776412);
        this.bufferGraphics.drawString(lines[0], 320, 90, 17);
        this.bufferGraphics.drawString(lines[1], 320, 112, 17);
        this.bufferGraphics.drawImage(images[1], 305, 280, 33);

        for (int i = 0; i < (step - 1) % 3 + 1; ++i) {
            this.bufferGraphics.drawImage(images[2], 305 + (images[1].getWidth() >> 1) + 5 + i * 8, 280, 33);
        }

        for (int i = 1; i < step; ++i) {
            // Each icon's y alternates between 340 and 339 with the parity of step - i, so
            // neighbouring icons bob in opposite directions as step advances.
            this.bufferGraphics.drawImage(images[0], 50 + (images[0].getWidth() + 20) * (i - 1), 340 - ((step - i) % 2 != 0 ? 0 : 1), 36);
        }

    }

    /**
     * Draws the full menu layout at once. drawMenu below draws the same placements in stages and
     * adds images[5].
     */
    public final void drawMenuScreen(Image[] images) {
        this.fillScreen(0);
        this.bufferGraphics.drawImage(images[0], 0, 0, 0);
        this.bufferGraphics.drawImage(images[4], 455, 214, 36);
        this.bufferGraphics.drawImage(images[3], 299, 335, 36);
        this.bufferGraphics.drawImage(images[2], 510, 326, 36);
        this.bufferGraphics.drawImage(images[1], 27, 118, 36);
    }

    /**
     * Staged version of the menu. Steps 4 to 6 add three images, and from step 7 the fourth image
     * and the bottom-centred images[5] appear.
     */
    public final void drawMenu(Image[] images, int step) {
        this.fillScreen(0);
        this.bufferGraphics.drawImage(images[0], 0, 0, 0);
        if (step > 3) {
            this.bufferGraphics.drawImage(images[4], 455, 214, 36);
            this.bufferGraphics.drawImage(images[3], 299, 335, 36);
            this.bufferGraphics.drawImage(images[2], 510, 326, 36);
        }

        if (step > 6) {
            this.bufferGraphics.drawImage(images[1], 27, 118, 36);
            this.bufferGraphics.drawImage(images[5], 320, 360, 33);
        }
    }

    /**
     * The strip image is split into 12 equal cells. The six right-half cells form the base row at
     * x 230 plus i times (cell width + 5), then the left-half cell numbered selected is drawn over
     * its slot. For example, width 240 gives 20-pixel cells, and selected 2 copies source x 40 to
     * x 280. selected is meant to be 0 to 5.
     */
    public final void drawLoadingBar(byte selected, Image[] images, int[][] spriteSets) {
        int width = images[spriteSets[6][0]].getWidth();
        int height = images[spriteSets[6][0]].getHeight();

        int i;
        for (i = 0; i < 6; ++i) {
            this.bufferGraphics.drawRegion(images[spriteSets[6][0]], (width >> 1) + i * (width / 12), 0, width / 12, height, 0, 230 + i * (width / 12 + 5), 180, 0);
        }

        this.bufferGraphics.drawRegion(images[spriteSets[6][0]], selected * (width / 12), 0, width / 12, height, 0, 230 + selected * (width / 12 + 5), 180, 0);
    }

    /**
     * Chooses an overlay by phase. Phase 4 repeats the loading bar; 5, 9, 10 and 15 show message
     * 92 with the marker for a selected non-current unit; 8, 11, 14 and 17 show message 93 with
     * the marker under item conditions. Phases 6, 7, 12, 13 and 16 return, and any other value
     * draws nothing.
     */
    public final void drawPhaseEffect(byte phase, byte selected, Image[] images, int[][] spriteSets, byte[] selection, short[][] frames, short[][][] parts, short[][][] animations, int[] marker, int current, int[][] items, int[][] units) {
        int width;
        switch (phase) {
            case 4:
                width = images[spriteSets[6][0]].getWidth();
                int height = images[spriteSets[6][0]].getHeight();

                int i;
                for (i = 0; i < 6; ++i) {
                    this.bufferGraphics.drawRegion(images[spriteSets[6][0]], (width >> 1) + i * (width / 12), 0, width / 12, height, 0, 230 + i * (width / 12 + 5), 180, 0);
                }

                this.bufferGraphics.drawRegion(images[spriteSets[6][0]], selected * (width / 12), 0, width / 12, height, 0, 230 + selected * (width / 12 + 5), 180, 0);
                return;
            case 5:
                if (selection[1] != -1 && selection[1] != current) {
                    drawUnitSprites(images, spriteSets[17], frames, parts, animations, marker, (short[][]) null, this.bufferGraphics);
                }

                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[92][0], 319, 180, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[92][0], 321, 180, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[92][0], 320, 179, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[92][0], 320, 181, 17);
                this.bufferGraphics.setColor(2883584);
                this.bufferGraphics.drawString(Texts.messages[92][0], 320, 180, 17);
                return;
            // Case 6 has no body and falls through to the shared return.
            case 6:

            case 7:
            case 12:
            case 13:
            case 16:
                return;
            case 8:
                // Phases 8 and 11 draw the marker only for an item whose column 6 is non-zero and
                // differs from the current unit's column 24. Phase 17 uses the opposite test.
                if (selection[2] != -1 && items[selection[2]][6] != 0 && items[selection[2]][6] != units[current][24]) {
                    drawUnitSprites(images, spriteSets[17], frames, parts, animations, marker, (short[][]) null, this.bufferGraphics);
                }

                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[93][0], 319, 180, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[93][0], 321, 180, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[93][0], 320, 179, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[93][0], 320, 181, 17);
                this.bufferGraphics.setColor(2883584);
                this.bufferGraphics.drawString(Texts.messages[93][0], 320, 180, 17);
                return;
            case 9:
                if (selection[1] != -1 && selection[1] != current) {
                    drawUnitSprites(images, spriteSets[17], frames, parts, animations, marker, (short[][]) null, this.bufferGraphics);
                }

                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[92][0], 319, 180, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[92][0], 321, 180, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[92][0], 320, 179, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[92][0], 320, 181, 17);
                this.bufferGraphics.setColor(2883584);
                this.bufferGraphics.drawString(Texts.messages[92][0], 320, 180, 17);
                return;
            case 10:
                if (selection[1] != -1 && selection[1] != current) {
                    drawUnitSprites(images, spriteSets[17], frames, parts, animations, marker, (short[][]) null, this.bufferGraphics);
                }

                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[92][0], 319, 180, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[92][0], 321, 180, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[92][0], 320, 179, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[92][0], 320, 181, 17);
                this.bufferGraphics.setColor(2883584);
                this.bufferGraphics.drawString(Texts.messages[92][0], 320, 180, 17);
                return;
            case 11:
                if (selection[2] != -1 && items[selection[2]][6] != 0 && items[selection[2]][6] != units[current][24]) {
                    drawUnitSprites(images, spriteSets[17], frames, parts, animations, marker, (short[][]) null, this.bufferGraphics);
                }

                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[93][0], 319, 180, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[93][0], 321, 180, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[93][0], 320, 179, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[93][0], 320, 181, 17);
                this.bufferGraphics.setColor(2883584);
                this.bufferGraphics.drawString(Texts.messages[93][0], 320, 180, 17);
                return;
            case 14:
                // Phase 14 draws the marker for any selected item, whatever its column 6 holds.
                if (selection[2] != -1) {
                    drawUnitSprites(images, spriteSets[17], frames, parts, animations, marker, (short[][]) null, this.bufferGraphics);
                }

                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[93][0], 319, 180, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[93][0], 321, 180, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[93][0], 320, 179, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[93][0], 320, 181, 17);
                this.bufferGraphics.setColor(2883584);
                this.bufferGraphics.drawString(Texts.messages[93][0], 320, 180, 17);
                return;
            case 15:
                if (selection[1] != -1 && selection[1] != current) {
                    drawUnitSprites(images, spriteSets[17], frames, parts, animations, marker, (short[][]) null, this.bufferGraphics);
                }

                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[92][0], 319, 180, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[92][0], 321, 180, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[92][0], 320, 179, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[92][0], 320, 181, 17);
                this.bufferGraphics.setColor(2883584);
                this.bufferGraphics.drawString(Texts.messages[92][0], 320, 180, 17);
                return;
            case 17:
                if (selection[2] != -1 && (items[selection[2]][6] == 0 || items[selection[2]][6] == units[current][24])) {
                    drawUnitSprites(images, spriteSets[17], frames, parts, animations, marker, (short[][]) null, this.bufferGraphics);
                }

                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[93][0], 319, 180, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[93][0], 321, 180, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[93][0], 320, 179, 17);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.drawString(Texts.messages[93][0], 320, 181, 17);
                this.bufferGraphics.setColor(2883584);
                this.bufferGraphics.drawString(Texts.messages[93][0], 320, 180, 17);
        }

    }

    /**
     * Draws the first three unit rows in screen coordinates, since no camera is passed, using
     * sprite set 1. units needs at least three rows.
     */
    public final void drawAllUnits(Image[] images, int[][] spriteSets, short[][] frames, short[][][] parts, short[][][] animations, int[][] units) {
        for (int i = 0; i < 3; ++i) {
            drawUnitSprites(images, spriteSets[1], frames, parts, animations, units[i], (short[][]) null, this.bufferGraphics);
        }

    }

    /**
     * Draws one unit with sprite set 2 in screen coordinates; drawUnitGroup is the same call with
     * the set chosen by the caller.
     */
    public final void drawUnit(Image[] images, int[][] spriteSets, short[][] frames, short[][][] parts, short[][][] animations, int[] unit) {
        drawUnitSprites(images, spriteSets[2], frames, parts, animations, unit, (short[][]) null, this.bufferGraphics);
    }

    /**
     * Draws a unit on a cleared screen, then two timed labels and a flash. Rows 0 and 1 of
     * timeline hold start and end ticks indexed by state[0] and state[1], and rows 2 and 3 hold
     * the matching x positions. state[4] and state[5] choose the label text.
     */
    public final void drawBattleScene(Image[] icons, Image[] images, int[][] spriteSets, short[][] frames, short[][][] parts, short[][][] animations, int[] unit, int tick, int[][] timeline, int[] state) {
        this.fillScreen(0);
        this.bufferGraphics.setColor(12642);
        drawUnitSprites(images, spriteSets[2], frames, parts, animations, unit, (short[][]) null, this.bufferGraphics);
        // A label shows only while tick lies between the entry at state[0] and the next one, both
        // included.
        if (tick >= timeline[0][state[0]] && tick <= timeline[0][state[0] + 1]) {
            this.bufferGraphics.drawImage(icons[0], timeline[2][state[0]], 170, 3);
            this.bufferGraphics.drawString(Texts.labels[state[4]], timeline[2][state[0]], 200, 17);
        }

        if (tick >= timeline[1][state[1]] && tick <= timeline[1][state[1] + 1]) {
            this.bufferGraphics.drawImage(icons[1], timeline[3][state[1]], 170, 3);
            this.bufferGraphics.drawString(Texts.labels[state[5]], timeline[3][state[1]], 200, 17);
        }

        // Ticks are whole numbers, so the full-screen fill lasts only the tick equal to
        // timeline[0][6]. From the next tick on, sprite set 13's first image is drawn centred with
        // anchor 3.
        if (tick >= timeline[0][6] && tick < timeline[0][6] + 1) {
            this.fillScreen(16777215);
            this.bufferGraphics.fillRect(0, 0, 640, 360);
        } else if (tick >= timeline[0][6] + 1 && tick < timeline[0][6] + 2) {
            this.bufferGraphics.drawImage(images[spriteSets[13][0]], 320, 180, 3);
        } else if (tick >= timeline[0][6] + 2) {
            this.bufferGraphics.drawImage(images[spriteSets[13][0]], 320, 180, 3);
        }

    }

    /**
     * Culls like drawUnitIfVisible but without the extra row at the bottom. It also skips units
     * whose animation index, column 5, is 20, and draws with sprite set 3 in camera space.
     */
    public final void drawFieldUnits(Image[] images, int[][] spriteSets, short[][] frames, short[][][] parts, short[][][] animations, int[][] units, short[][] camera) {
        for (int i = 0; i < units.length; ++i) {
            if (units[i][12] >= (camera[0][4] - 1) * 36 && units[i][12] <= camera[0][6] * 36 && units[i][13] >= camera[0][5] * 36 && units[i][13] <= camera[0][7] * 36 && units[i][5] != 20) {
                drawUnitSprites(images, spriteSets[3], frames, parts, animations, units[i], camera, this.bufferGraphics);
            }
        }

    }

    /**
     * Culls with a two-tile margin on the left. items is read in parallel with units: a non-zero
     * column 6 value k picks sprite set 8 + k - 1, for example 1 gives set 8 and 3 gives set 10,
     * and 0 picks set 18.
     */
    public final void drawTroops(Image[] images, int[][] spriteSets, short[][] frames, short[][][] parts, short[][][] animations, int[][] units, short[][] camera, int[][] items) {
        for (int i = 0; i < units.length; ++i) {
            if (units[i][12] >= (camera[0][4] - 2) * 36 && units[i][12] <= camera[0][6] * 36 && units[i][13] >= camera[0][5] * 36 && units[i][13] <= camera[0][7] * 36) {
                if (items[i][6] != 0) {
                    drawUnitSprites(images, spriteSets[8 + items[i][6] - 1], frames, parts, animations, units[i], camera, this.bufferGraphics);
                } else {
                    drawUnitSprites(images, spriteSets[18], frames, parts, animations, units[i], camera, this.bufferGraphics);
                }
            }
        }

    }

    /**
     * Runs only when camera[0][2] and [3] differ from [8] and [9]. It paints the bottom strip and
     * four world-space blocks shifted by the camera scroll. When [8] or [9] is non-zero, the
     * blocks are clipped to the tile rectangle from [10],[11] to [12],[13], and the full-screen
     * clip is restored afterwards.
     */
    private static void drawBackdrop(short[][] camera, Graphics graphics) {
        if (camera[0][2] - camera[0][8] != 0 || camera[0][3] - camera[0][9] != 0) {
            graphics.setColor(12110155);
            graphics.fillRect(0, 325, 640, 35);
            if (camera[0][8] != 0 || camera[0][9] != 0) {
                graphics.setClip(camera[0][10] * 36 - camera[0][0], camera[0][11] * 36 - camera[0][1], (camera[0][12] - camera[0][10]) * 36, (camera[0][13] - camera[0][11]) * 36);
            }

            graphics.setColor(12110155);
            graphics.fillRect(-camera[0][0] + 0, -camera[0][1] + 0, 468, 972);
            graphics.setColor(11452762);
            graphics.fillRect(-camera[0][0] + 504, -camera[0][1] + 0, 684, 288);
            graphics.setColor(12110155);
            graphics.fillRect(-camera[0][0] + 432, -camera[0][1] + 252, 288, 684);
            graphics.setColor(10012750);
            graphics.fillRect(-camera[0][0] + 684, -camera[0][1] + 324, 720, 684);
            if (camera[0][8] != 0 || camera[0][9] != 0) {
                graphics.setClip(0, 0, 640, 360);
            }

        }
    }

    /**
     * Draws every visible cell of each layer. Each layer row holds origin column, origin row,
     * width, height and cell width and height; a cell value of -1 means empty. Each tile uses four
     * bytes: byte 1 indexes frameBase, byte 2 is added to it to give the frame, and byte 3 picks
     * the transform from RandomUtil.offsets.
     */
    public final void drawMapLayer(Image[] images, int[][] spriteSets, short[][] frames, short[][] camera, byte[][] layers, byte[][] tiles, byte[][] cells, short[] frameBase, byte layerCount) {
        if (null != this.secondaryGraphics) {
            // The negated remainder is the sub-tile scroll. For example, camera x 100 gives
            // offsetX -28, so with 36-pixel cells column 2, the first at 100 / 36, starts at -28
            // and column 3 at 8.
            int offsetX = 0 - camera[0][0] % 36;
            int offsetY = 0 - camera[0][1] % 36;

            // Columns from camera[0][4] to [6] and rows from [5] to [7] are both inclusive; cells
            // outside a layer's own rectangle are skipped before its cell array is indexed.
            for (int layer = 0; layer < layerCount; ++layer) {
                for (int col = camera[0][4]; col <= camera[0][6]; ++col) {
                    for (int row = camera[0][5]; row <= camera[0][7]; ++row) {
                        if (col >= layers[layer][0] && row >= layers[layer][1] && col < layers[layer][2] + layers[layer][0] && row < layers[layer][3] + layers[layer][1] && cells[layer][layers[layer][2] * (row - layers[layer][1]) + (col - layers[layer][0])] != -1) {
                            int frame = frameBase[tiles[layer][cells[layer][layers[layer][2] * (row - layers[layer][1]) + (col - layers[layer][0])] * 4 + 1]] + tiles[layer][cells[layer][layers[layer][2] * (row - layers[layer][1]) + (col - layers[layer][0])] * 4 + 2];
                            if (tiles[layer][cells[layer][layers[layer][2] * (row - layers[layer][1]) + (col - layers[layer][0])] * 4 + 3] == 0) {
                                drawTile(images, spriteSets[0], frames, frame, RandomUtil.offsets[0], offsetX + (col - camera[0][0] / 36) * layers[layer][4], offsetY + (row - camera[0][1] / 36) * layers[layer][5], 20, this.bufferGraphics);
                            } else {
                                drawTile(images, spriteSets[0], frames, frame, RandomUtil.offsets[tiles[layer][cells[layer][layers[layer][2] * (row - layers[layer][1]) + (col - layers[layer][0])] * 4 + 3]], offsetX + (col - camera[0][0] / 36) * layers[layer][4], offsetY + (row - camera[0][1] / 36) * layers[layer][5], 20, this.bufferGraphics);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same tile walk as drawMapLayer, but over the exclusive range [10] to [12] by [11] to [13]
     * and into secondaryGraphics. drawPopupAt and drawBackdrop run first, and the finished
     * overlayImage is copied onto the buffer at the end. drawPopupAt clears the buffer, so this
     * call must come before anything else meant to stay in the frame.
     */
    public final void drawMapOverlay(Image[] images, int[][] spriteSets, short[][] frames, short[][] camera, byte[][] layers, byte[][] tiles, byte[][] cells, short[] frameBase, byte layerCount) {
        if (null != this.secondaryGraphics) {
            int offsetX = 0 - camera[0][0] % 36;
            int offsetY = 0 - camera[0][1] % 36;
            this.overlayImage.getWidth();
            this.overlayImage.getHeight();
            this.drawPopupAt(camera[0][2] - camera[0][8], camera[0][3] - camera[0][9]);
            drawBackdrop(camera, this.secondaryGraphics);

            for (int layer = 0; layer < layerCount; ++layer) {
                for (int col = camera[0][10]; col < camera[0][12]; ++col) {
                    for (int row = camera[0][11]; row < camera[0][13]; ++row) {
                        if (col >= layers[layer][0] && row >= layers[layer][1] && col < layers[layer][2] + layers[layer][0] && row < layers[layer][3] + layers[layer][1] && cells[layer][layers[layer][2] * (row - layers[layer][1]) + (col - layers[layer][0])] != -1) {
                            int frame = frameBase[tiles[layer][cells[layer][layers[layer][2] * (row - layers[layer][1]) + (col - layers[layer][0])] * 4 + 1]] + tiles[layer][cells[layer][layers[layer][2] * (row - layers[layer][1]) + (col - layers[layer][0])] * 4 + 2];
                            if (tiles[layer][cells[layer][layers[layer][2] * (row - layers[layer][1]) + (col - layers[layer][0])] * 4 + 3] == 0) {
                                drawTile(images, spriteSets[0], frames, frame, RandomUtil.offsets[0], offsetX + (col - camera[0][0] / 36) * layers[layer][4], offsetY + (row - camera[0][1] / 36) * layers[layer][5], 20, this.secondaryGraphics);
                            } else {
                                drawTile(images, spriteSets[0], frames, frame, RandomUtil.offsets[tiles[layer][cells[layer][layers[layer][2] * (row - layers[layer][1]) + (col - layers[layer][0])] * 4 + 3]], offsetX + (col - camera[0][0] / 36) * layers[layer][4], offsetY + (row - camera[0][1] / 36) * layers[layer][5], 20, this.secondaryGraphics);
                            }
                        }
                    }
                }
            }

            if (this.overlayImage != null) {
                this.bufferGraphics.drawImage(this.overlayImage, 0, 0, 20);
            }
        }
    }

    /**
     * A sprite set whose first entry is -1 uses the single image in its second entry, with frame
     * rows of x, y, width, height. Otherwise a frame row starts with a slot number that picks the
     * image from the set, followed by the rectangle.
     */
    private static void drawTile(Image[] images, int[] spriteSet, short[][] frames, int frame, int transform, int x, int y, int anchor, Graphics graphics) {
        if (spriteSet[0] == -1) {
            graphics.drawRegion(images[spriteSet[1]], frames[frame][0], frames[frame][1], frames[frame][2], frames[frame][3], transform, x, y, anchor);
        } else {
            graphics.drawRegion(images[spriteSet[frames[frame][0]]], frames[frame][1], frames[frame][2], frames[frame][3], frames[frame][4], transform, x, y, anchor);
        }

    }

    /**
     * Copies overlayImage through overlayGraphics, clears the whole back buffer, then draws
     * popupImage at the given point through secondaryGraphics.
     */
    private void drawPopupAt(int x, int y) {
        this.overlayGraphics.drawImage(this.overlayImage, 0, 0, 20);
        this.fillScreen(0);
        this.secondaryGraphics.drawImage(this.popupImage, x, y, 20);
    }

    /**
     * Units with column 11 equal to -1 are not drawn. Every part of the chosen animation frame is
     * drawn at the unit position plus the part offset and the unit's extra offset in columns 6 and
     * 7, minus the camera scroll when a camera is given. Part rows hold frame, dx, dy and a
     * transform index into RandomUtil.weights.
     */
    private void drawUnitSprites(Image[] images, int[] spriteSet, short[][] frames, short[][][] parts, short[][][] animations, int[] unit, short[][] camera, Graphics graphics) {
        if (unit[11] != -1) {
            short cameraX;
            short cameraY;
            if (camera == null) {
                cameraX = 0;
                cameraY = 0;
            } else {
                cameraX = camera[0][0];
                cameraY = camera[0][1];
            }

            int frame = pickAnimationFrame(animations, unit[5], unit);

            for (int i = 0; i < parts[animations[unit[5]][frame][1]].length; ++i) {
                drawTile(images, spriteSet, frames, parts[animations[unit[5]][frame][1]][i][0], RandomUtil.weights[parts[animations[unit[5]][frame][1]][i][3]], unit[12] + parts[animations[unit[5]][frame][1]][i][1] - cameraX + unit[6], unit[13] + parts[animations[unit[5]][frame][1]][i][2] - cameraY + unit[7], 20, graphics);
            }

        }
    }

    /**
     * Sums the frame durations, column 0, into total and runs the countdown in unit[8] through
     * total, total - 1, down to 1, then back to total; zero, negative and too-large values reset
     * to total. The byte casts keep that counter correct only while total fits in a byte.
     */
    private static int pickAnimationFrame(short[][][] animations, int animation, int[] unit) {
        int length = animations[animation].length;
        int total = 0;

        for (int i = 0; i < length; ++i) {
            total += animations[animation][i][0];
        }

        if (unit[8] > total) {
            unit[8] = (byte) total;
        }

        if (unit[8] > 0) {
            --unit[8];
            if (unit[8] == 0) {
                unit[8] = (byte) total;
            }
        } else {
            unit[8] = (byte) total;
        }

        // unit[8] - total runs from 0 down to -(total - 1). The value returned by pick is stored
        // in unit[1] and total in unit[2].
        int frame = RandomUtil.pick(unit[8] - total);
        unit[1] = (short) frame;
        unit[2] = (short) total;

        // Maps that value to the first frame whose running duration sum reaches value + 1. For
        // example, durations 3 and 2 with a value of 3 give sums 3 and 5, so frame 1. A value at
        // or above total leaves the raw value as the result.
        int sum = 0;
        for (int i = 0; i < length; ++i) {
            sum += animations[animation][i][0];
            if (frame + 1 <= sum) {
                frame = i;
                break;
            }
        }

        return frame;
    }

    public final void drawSkipHint() {
        this.bufferGraphics.setColor(16777215);
        this.bufferGraphics.drawString("点击屏幕跳过", 320, 360, 33);
    }

    public final void drawUnitGroup(Image[] images, int[][] spriteSets, int set, short[][] frames, short[][][] parts, short[][][] animations, int[] unit) {
        drawUnitSprites(images, spriteSets[set], frames, parts, animations, unit, (short[][]) null, this.bufferGraphics);
    }

    /**
     * The background comes first and the prompt last in every case. nextScene -6 and -5 add
     * nothing, and -4 and -3 skip straight to the common tail. -2 shows rivalBonuses with
     * avatars[1] when rivalHand.ready, else selfBonuses with avatars[0]. -1 fills black at step 3
     * and white at step 4, and switches to the revealed tiles from step 6. 0 and 1 show hand or
     * back tiles, and any other value draws the full table. Anchors 33 and 17 at y 134 stack the
     * two text lines above and below the same line.
     */
    public final void drawBattleFrame(MahjongGame game, Image[] images, int[][] spriteSets, short[][] frames, short[][][] parts, short[][][] animations, int[] unit, Image[] avatars, int step) {
        // Background first; the scene chosen by nextScene follows, and any action overlay comes
        // after it so it sits on top.
        game.drawBackground(this.bufferGraphics);
        if (MahjongGame.nextScene != -6 && MahjongGame.nextScene != -5) {
            if (MahjongGame.nextScene == -2) {
                drawUnitSprites(images, spriteSets[2], frames, parts, animations, unit, (short[][]) null, this.bufferGraphics);
                this.bufferGraphics.setColor(12642);
                this.bufferGraphics.drawString("看招！", 320, 134, 33);
                if (game.rivalHand.ready) {
                    this.bufferGraphics.drawString(Texts.actions[game.rivalBonuses[game.chosenIndex]], 320, 134, 17);
                    this.bufferGraphics.drawImage(avatars[1], 10, 162, 36);
                } else {
                    this.bufferGraphics.drawString(Texts.actions[game.selfBonuses[game.chosenIndex]], 320, 134, 17);
                    this.bufferGraphics.drawImage(avatars[0], 10, 162, 36);
                }
            } else if (MahjongGame.nextScene == -1) {
                if (step == 3) {
                    this.fillScreen(0);
                } else if (step == 4) {
                    this.fillScreen(16777215);
                }

                if (step < 6) {
                    game.drawRevealedBack(this.bufferGraphics);
                    drawUnitSprites(images, spriteSets[2], frames, parts, animations, unit, (short[][]) null, this.bufferGraphics);
                } else {
                    game.drawRevealedTiles(this.bufferGraphics);
                }
            } else if (MahjongGame.nextScene != -4 && MahjongGame.nextScene != -5 && MahjongGame.nextScene != -3) {
                if (MahjongGame.nextScene == 0) {
                    game.drawHandTiles(this.bufferGraphics);
                } else if (MahjongGame.nextScene == 1) {
                    game.drawBackTiles(this.bufferGraphics);
                } else {
                    game.drawRivalTiles(this.bufferGraphics);
                    game.drawTiles(this.bufferGraphics);
                    this.bufferGraphics.drawImage(game.iconImages[8], 630, 277, 40);
                    this.bufferGraphics.drawImage(avatars[0], 630, 277, 40);
                    this.bufferGraphics.drawImage(game.iconImages[8], 70, 10, 24);
                    this.bufferGraphics.drawImage(avatars[1], 70, 10, 24);
                    game.drawScores(this.bufferGraphics);
                    game.drawCandidates(this.bufferGraphics);
                    game.drawActionBar(this.bufferGraphics);
                }
            }
        }

        // When actionResult is 2, both banners can be drawn in the same frame. The rival's banner
        // is drawn second at the same place, so it covers the player's.
        if (game.actionResult == 2) {
            drawUnitSprites(images, spriteSets[2], frames, parts, animations, unit, (short[][]) null, this.bufferGraphics);
            if (game.pendingTurn) {
                this.bufferGraphics.setColor(12642);
                this.bufferGraphics.drawString("看招！", 320, 134, 33);
                this.bufferGraphics.drawString(Texts.actions[game.selfItems[game.chosenIndex]], 320, 134, 17);
                this.bufferGraphics.drawImage(avatars[0], 10, 162, 36);
            }

            if (game.rivalHand.declared) {
                this.bufferGraphics.setColor(12642);
                this.bufferGraphics.drawString("看招！", 320, 134, 33);
                this.bufferGraphics.drawString(Texts.actions[game.action], 320, 134, 17);
                this.bufferGraphics.drawImage(avatars[1], 10, 162, 36);
            }

            byte phase = game.phase;
            if (phase == -1) {
                game.drawDiscard(this.bufferGraphics);
            }
        }

        game.drawPrompt(this.bufferGraphics);
    }

    /**
     * Bar width is percent * 204 / 100 with integer truncation. For example, 50 gives 102 and 33
     * gives 67. Values above 100 draw wider than 204.
     */
    private void drawHealthBar(int percent, int x, int y) {
        this.bufferGraphics.setColor(2879207);
        this.bufferGraphics.fillRect(x, y, percent * 204 / 100, 8);
    }

    /**
     * Draws each loaded UI page. The main page, at index 0 with the zhujiemian path, goes at 0,40
     * and the rest at 120,20. With exactly three pages, page 1 is drawn only when showOptional is
     * set.
     */
    public final void drawUiPanels(int percent) {
        for (int i = 0; i < this.gameManager.uiCount; ++i) {
            if (this.gameManager.uiCount != 3) {
                if (i == 0 && this.gameManager.uiPaths[i].equals("/uidata/zhujiemian.uid")) {
                    this.gameManager.uiPages[i].render(this.bufferGraphics, 0, 40);
                } else {
                    this.gameManager.uiPages[i].render(this.bufferGraphics, 120, 20);
                }

                if (i == 0 && this.gameManager.uiPaths[0].equals("/uidata/zhujiemian.uid")) {
                    // The bar sits at the label8 widget's x, and 40 pixels below its y to match
                    // the page's own 40-pixel offset.
                    this.drawHealthBar(percent, this.gameManager.uiPages[0].findWidget("label8").x, this.gameManager.uiPages[0].findWidget("label8").y + 40);
                }
            } else if (i != 1 || this.gameManager.showOptional) {
                if (i == 0 && this.gameManager.uiPaths[i].equals("/uidata/zhujiemian.uid")) {
                    this.gameManager.uiPages[i].render(this.bufferGraphics, 0, 40);
                } else {
                    this.gameManager.uiPages[i].render(this.bufferGraphics, 120, 20);
                }

                if (i == 0 && this.gameManager.uiPaths[0].equals("/uidata/zhujiemian.uid")) {
                    this.drawHealthBar(percent, this.gameManager.uiPages[0].findWidget("label8").x, this.gameManager.uiPages[0].findWidget("label8").y + 40);
                }
            }
        }

    }

    public final void pointerPressed(int x, int y) {
        this.gameManager.onPress(x, y);
    }

    public final void pointerReleased(int x, int y) {
        // Release carries no coordinates to GameManager; only press and drag positions are
        // forwarded.
        this.gameManager.onRelease();
    }

    public final void pointerDragged(int x, int y) {
        this.gameManager.onDrag(x, y);
    }

    /**
     * Covers the whole screen with a solid panel and centres the prompt with anchor 33 just above
     * the middle line.
     */
    private static void drawReturnToGame(Graphics graphics) {
        graphics.setColor(12888936);
        graphics.fillRect(0, 0, 640, 360);
        graphics.setColor(4401938);
        graphics.drawString("点击屏幕返回游戏", 320, 180, 33);
    }

    /**
     * Pauses the game when the canvas is hidden; showNotify is empty, so nothing here resumes it.
     */
    public final void hideNotify() {
        this.gameManager.pause();
    }

    public final void showNotify() {
    }

    /**
     * platformRequest's result is ignored and any exception is printed and swallowed, so the
     * caller cannot tell whether the request went through.
     */
    public final void openUrl(String url) {
        try {
            this.midlet.platformRequest(url);
        } catch (Exception e) {
            Exception caught = e;
            e.printStackTrace();
        }

    }

    /**
     * The question uses anchor 17 just below centre. The two answers use anchors 36 and 40 to sit
     * in the bottom-left and bottom-right corners.
     */
    public final void drawExitConfirm(Image background) {
        this.fillScreen(0);
        if (background != null) {
            this.bufferGraphics.drawImage(background, 320, 180, 3);
        }

        this.bufferGraphics.setColor(16777215);
        this.bufferGraphics.drawString("是否退出游戏联网？", 320, 180, 17);
        this.bufferGraphics.drawString("是", 1, 359, 36);
        this.bufferGraphics.drawString("否", 639, 359, 40);
    }

    /**
     * The three lines start one font height above the centre and step by the font height plus 2.
     * For example, a 14-pixel font gives y 166, 182 and 198.
     */
    public final void drawAboutScreen(Image background) {
        this.fillScreen(0);
        if (background != null) {
            this.bufferGraphics.drawImage(background, 320, 180, 3);
        }

        this.bufferGraphics.setColor(16777215);
        String[] lines = new String[]{"更多精彩游戏", "尽在游戏频道", "wap.gamesite.example"};

        for (int i = 0; i < lines.length; ++i) {
            this.bufferGraphics.drawString(lines[i], 320, 180 - this.font.getHeight() + i * (this.font.getHeight() + 2), 17);
        }

        this.bufferGraphics.drawString("确认", 1, 359, 36);
        this.bufferGraphics.drawString("退出", 639, 359, 40);
    }
}
