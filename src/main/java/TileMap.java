/*
 * Scrolls and paints a tile map behind the game view. setTiles and setImage supply the map bytes
 * and the tile sheet. setViewSize allocates a buffer one tile larger than the view in each
 * direction, which draw keeps as a ring of rows and columns, repainting only the cells that scroll
 * in; with no buffer, draw paints straight to the screen. move eases offsetX and offsetY toward
 * holding the actor or drag anchor near the screen centre, within bounds that setPath and
 * nextPathStep narrow per segment, and setDecay adds a brief shake.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    public int stepWidth;
    public boolean needsRedraw = false;
    public int mapColumns;
    public int mapRows;
    public byte tileSize;
    /**
     * Indexed [row][column]; bytes are read as 0 to 255, where 0 is an empty cell and other values
     * pick a tile.
     */
    public byte[][] tiles;
    /**
     * Map pixel px appears on screen at px + offsetX; offsetY works the same way vertically.
     */
    public int offsetX;
    public int offsetY;
    /**
     * After move, these hold the offset change that call made, with shake and clamping included.
     */
    public int deltaX;
    public int deltaY;
    public int tileImageHeight;
    public int tileImageWidth;
    public Image tileImage;
    public Graphics tileGraphics;
    public byte[][] dirtyFlags;
    public Image sourceImage;
    public String label;
    public boolean dragging;
    public int anchorY;
    public int anchorX;
    public int maxY;
    public int minY;
    public int mapHeightPx;
    public int mapWidthPx;
    public int color;
    public int walkTop;
    public int walkBottom;
    public int originY;
    public int edgeMargin;
    public int enemyLimit;
    /**
     * Live bounds for offsetX. setTiles makes them span the whole map, and path segments and
     * clampPosition pull them in.
     */
    private int maxOffsetX;
    private int minOffsetX;
    /**
     * Top-left of each tile number within sourceImage; entry 0 is never written.
     */
    private int[] imageOffsetX;
    private int[] imageOffsetY;
    private byte[] rowIndex;
    private byte[] colIndex;
    private int tileRows;
    private int tileCols;
    // A negative entry marks a cell of the buffer image that must be repainted
    private byte[][] cellCounts;
    /**
     * First visible map column and row the buffer last matched; updateCells compares against them
     * to find how far the view scrolled.
     */
    private int lastRow;
    private int lastCol;
    /**
     * Buffer column and row shown at the view's left and top edges, which is the start of the
     * ring.
     */
    private int rowStart;
    private int colStart;
    /**
     * Subtracted from the screen centre to give the point that move holds the target at.
     */
    private int dragStartX;
    private int dragStartY;
    /**
     * Frames of vertical and horizontal shake still to apply.
     */
    private int decayY;
    private int decayX;
    /**
     * Offsets at the two ends of the current path segment.
     */
    private int stopEndX;
    private int stopStartX;
    /**
     * Groups of four shorts: segment start, segment end, edgeMargin and enemyLimit.
     */
    private short[] pathData;
    private int pathIndex;
    // When set, columns outside the map are skipped instead of wrapped around
    private boolean wrapX;

    public TileMap(int size) {
        this.label = "";
        this.wrapX = false;
        this.tileSize = (byte)size;
        this.needsRedraw = true;
    }

    /**
     * Flips dragging and returns the new state. Switching on anchors at the actor's position in
     * whole units and zeroes the centre shift; switching off parks both anchors at 16777216.
     */
    public boolean toggleDragging(Actor actor) {
        this.dragging = !this.dragging;
        if (this.dragging) {
            this.anchorX = actor.x >> 8;
            this.anchorY = actor.y >> 8;
            this.dragStartX = 0;
            this.dragStartY = 0;
        } else {
            this.anchorX = 16777216;
            this.anchorY = 16777216;
        }

        return this.dragging;
    }

    /**
     * While dragging, returns true once the offsets reach the anchors. Otherwise it takes two
     * calls with unchanged offsets: the first copies them into the anchors and returns false, and
     * the second finds them equal, parks the anchors again and returns true.
     */
    public boolean isSettled() {
        if (this.dragging) {
            return this.anchorX == this.offsetX && this.anchorY == this.offsetY;
        } else if (this.anchorX == this.offsetX && this.anchorY == this.offsetY) {
            this.anchorX = 16777216;
            this.anchorY = 16777216;
            return true;
        } else {
            this.anchorX = this.offsetX;
            this.anchorY = this.offsetY;
            return false;
        }
    }

    /**
     * With needsRedraw set, draw paints straight to the screen until setViewSize builds a new
     * buffer.
     */
    public void release() {
        this.tileGraphics = null;
        this.cellCounts = null;
        this.rowIndex = null;
        this.colIndex = null;
        this.tileImage = null;
        this.needsRedraw = true;
    }

    public void clearImage() {
        this.sourceImage = null;
        this.imageOffsetX = null;
        this.imageOffsetY = null;
    }

    /**
     * Keeps the hit box inside the widest range the view can scroll over, widened by margin,
     * checking only the side the actor moves toward; zero velocity counts as rightward. Example:
     * maxOffsetX -160, margin 0, hitBox[0] -6 and x 150 give limit 160, and since 144 is below it,
     * x becomes 166 << 8.
     */
    public void clampActorX(int margin, Actor actor) {
        int x = actor.x >> 8;
        int limit;
        if (actor.velX < 0) {
            limit = this.getMinOffsetX() - margin;
            if (x + actor.hitBox[0] < limit) {
                actor.x = limit - actor.hitBox[0] << 8;
            }
        } else {
            limit = this.getOffsetRangeX() + margin;
            if (x + actor.hitBox[2] > limit) {
                actor.x = limit - actor.hitBox[2] << 8;
            }
        }

    }

    /**
     * Same rule for the band from walkTop to walkBottom; with both set, each edge is checked
     * whatever the velocity.
     */
    public void clampActorY(int margin, Actor actor, boolean both) {
        int y = actor.y >> 8;
        if ((actor.velY < 0 || both) && y + actor.hitBox[1] < this.walkTop - margin) {
            actor.y = this.walkTop - margin - actor.hitBox[1] << 8;
        }

        if ((actor.velY > 0 || both) && y + actor.hitBox[3] > this.walkBottom + margin) {
            actor.y = this.walkBottom + margin - actor.hitBox[3] << 8;
        }

    }

    /**
     * Repaints the whole buffer for the current offsets and resets the ring so slot 0 holds the
     * first visible column and row. Does nothing while no buffer exists.
     */
    public void redraw() {
        if (this.needsRedraw) {
            return;
        }

        int firstCol = -this.offsetX / this.tileSize;
        int firstRow = -this.offsetY / this.tileSize;
        byte index = (byte)firstCol;

        for (byte i = 0; i < this.tileCols; ++i) {
            this.colIndex[i] = index++;
        }

        index = (byte)firstRow;

        for (byte i = 0; i < this.tileRows; ++i) {
            this.rowIndex[i] = index++;
        }

        this.tileGraphics.setColor(this.color);
        this.tileGraphics.fillRect(0, 0, this.tileImageWidth, this.tileImageHeight);
        int col = firstCol + this.tileCols;
        int x = this.tileCols * this.tileSize - this.tileSize;

        while (--col >= firstCol) {
            int mapCol = col;
            drawColumn: {
                if (this.wrapX) {
                    if (mapCol < 0 || mapCol >= this.mapColumns) {
                        break drawColumn;
                    }
                } else if ((mapCol %= this.mapColumns) < 0) {
                    mapCol += this.mapColumns;
                }

                int row = firstRow + this.tileRows;
                int y = this.tileRows * this.tileSize - this.tileSize;

                while (--row >= firstRow) {
                    int tile;
                    if (row < this.mapRows && row >= 0 && (tile = this.tiles[row][mapCol] & 0xff) > 0) {
                        this.drawTile(this.tileGraphics, x, y, tile, false);
                    }

                    y -= this.tileSize;
                }
            }

            x -= this.tileSize;
        }

        int row = this.tileRows;

        while (--row >= 0) {
            int cell = this.tileCols;

            while (--cell >= 0) {
                this.cellCounts[row][cell] &= 0;
            }
        }

        this.lastCol = firstCol;
        this.lastRow = firstRow;
        this.colStart &= 0;
        this.rowStart &= 0;
    }

    /**
     * getMinOffsetX and getOffsetRangeX give the leftmost and rightmost map x the view can reach
     * at its two offset bounds.
     */
    public int getMinOffsetX() {
        return -this.maxOffsetX;
    }

    public int getOffsetRangeX() {
        return GameScreen.screenWidth - this.minOffsetX;
    }

    /**
     * Eases the offsets toward holding the target at the screen centre minus dragStartX and
     * dragStartY. snap jumps the whole distance. Otherwise each axis is clamped to its bounds and
     * moved by computeStep, and then the shake applies. clampPosition runs in both cases.
     */
    public void move(boolean snap, Actor actor) {
        int oldX = this.offsetX;
        int oldY = this.offsetY;
        if (this.dragging) {
            this.deltaY = this.anchorY;
            this.deltaY += this.offsetY;
            this.deltaX = this.anchorX;
            this.deltaX += this.offsetX;
        } else {
            this.deltaY = actor.y >> 8;
            this.deltaY += this.offsetY;
            this.deltaX = actor.x >> 8;
            this.deltaX += this.offsetX;
        }

        // A positive distance means the target is right of or below that point. Example: actor x
        // 300, offsetX -200, centerX 88 and dragStartX 0 give deltaX 12.
        this.deltaX -= GameScreen.centerX - this.dragStartX;
        this.deltaY -= GameScreen.centerY - this.dragStartY;
        if (this.anchorX != this.offsetX) {
            this.anchorX = this.offsetX;
        }

        int step;
        if (snap) {
            this.offsetX -= this.deltaX;
            this.offsetY -= this.deltaY;
        } else {
            if (this.deltaX != 0) {
                if (this.offsetX - this.deltaX > this.maxOffsetX) {
                    this.deltaX = this.offsetX - this.maxOffsetX;
                } else if (this.offsetX - this.deltaX < this.minOffsetX) {
                    this.deltaX = this.offsetX - this.minOffsetX;
                }

                if (this.deltaX != 0) {
                    // deltaX becomes the step taken, which clampPosition needs; the vertical step
                    // is not kept.
                    step = this.computeStep(this.deltaX, actor.velX >> 8);
                    this.offsetX -= step;
                    this.deltaX = step;
                }
            }

            if (this.deltaY != 0) {
                if (this.offsetY - this.deltaY > this.maxY) {
                    this.deltaY = this.offsetY - this.maxY;
                } else if (this.offsetY - this.deltaY < this.minY) {
                    this.deltaY = this.offsetY - this.minY;
                }

                if (this.deltaY != 0) {
                    this.offsetY -= this.computeStep(this.deltaY, actor.velY >> 8);
                }
            }

            this.applyDecay();
        }

        this.clampPosition(this.deltaX, this.deltaY);
        this.deltaX = this.offsetX - oldX;
        this.deltaY = this.offsetY - oldY;
    }

    /**
     * With a buffer, updates it and tiles it across the clip with the ring start aligned to the
     * partial-tile offset; otherwise paints the tiles directly.
     */
    public void draw() {
        if (this.needsRedraw) {
            this.drawVisibleTiles();
        } else {
            this.updateCells();
            GameScreen.restoreClip();
            // Example: tileSize 16, offsetX -40 and colStart 3 give -8 - 48 = -56, so slot 3,
            // holding map column 2, lands at x -8, where map pixel 32 belongs.
            int startX = this.offsetX % this.tileSize - this.colStart * this.tileSize;
            int startY = this.offsetY % this.tileSize - this.rowStart * this.tileSize;
            int endX = GameScreen.clipX + GameScreen.clipWidth;
            int endY = GameScreen.clipY + GameScreen.clipHeight;

            // Copies repeat every buffer width, so slots before colStart reappear on the right.
            for(int x = startX; x < endX; x += this.tileImageWidth) {
                for(int y = startY; y < endY; y += this.tileImageHeight) {
                    GameScreen.graphics.drawImage(this.tileImage, x, y, 0);
                }
            }

        }
    }

    public void resetPath() {
        this.pathIndex = 0;
        this.nextPathStep();
    }

    /**
     * When hidden, releases the buffer. When visible, sizes it to the view plus a spare tile each
     * way: width 176 with tileSize 16 gives (176 + 31) / 16 = 12 columns. A buffer already that
     * size is kept.
     */
    public void setViewSize(boolean visible, int width, int height) {
        if (!visible) {
            if (!this.needsRedraw) {
                this.release();
            }

        } else {
            // Set before the size check, so even a kept buffer sees a shift beyond its size in the
            // next updateCells and is repainted whole.
            this.lastCol = Integer.MAX_VALUE;
            if (!this.needsRedraw && this.tileCols == (width + this.tileSize + this.tileSize - 1) / this.tileSize && this.tileRows == (height + this.tileSize + this.tileSize - 1) / this.tileSize) {
                return;
            }

            this.needsRedraw = false;
            this.tileCols = (width + this.tileSize + this.tileSize - 1) / this.tileSize;
            this.tileRows = (height + this.tileSize + this.tileSize - 1) / this.tileSize;
            this.tileImageWidth = this.tileCols * this.tileSize;
            this.tileImageHeight = this.tileRows * this.tileSize;
            this.tileImage = Image.createImage(this.tileImageWidth, this.tileImageHeight);
            this.colIndex = new byte[this.tileCols];
            this.rowIndex = new byte[this.tileRows];
            this.cellCounts = new byte[this.tileRows][this.tileCols];
            this.tileGraphics = this.tileImage.getGraphics();
            this.tileGraphics.setColor(0);
        }
    }

    /**
     * Needs at least one row, with every row as long as the first; the bounds then span the whole
     * map. Example: 40 columns of 16 pixels on a 176-wide screen give minOffsetX -464.
     */
    public void setTiles(byte[][] map) {
        this.tiles = map;
        this.mapRows = this.tiles.length;
        this.mapColumns = this.tiles[0].length;
        this.mapHeightPx = this.tileSize * this.mapRows;
        this.mapWidthPx = this.tileSize * this.mapColumns;
        this.minY = GameScreen.clipHeight - this.mapHeightPx;
        this.minOffsetX = GameScreen.screenWidth - this.mapWidthPx;
        this.maxY = 0;
        this.maxOffsetX = 0;
    }

    /**
     * The walk band and originY are measured from the map's bottom; a step of 0 falls back to
     * tileSize.
     */
    public void setBounds(int bottomOffset, int topOffset, int originOffset, int step) {
        this.walkBottom = this.mapHeightPx + bottomOffset;
        this.walkTop = this.mapHeightPx + topOffset;
        int centerY = GameScreen.centerY;
        // Kept between centerY / 3 - centerY and -30. Example: centerY 104 with offsets -40 and
        // -100 gives 70 - 104 = -34, already inside -70 to -30.
        this.dragStartY = (-bottomOffset - topOffset >> 1) - centerY;
        if (this.dragStartY < centerY / 3 - centerY) {
            this.dragStartY = centerY / 3 - centerY;
        } else if (this.dragStartY > -30) {
            this.dragStartY = -30;
        }

        this.originY = this.mapHeightPx + originOffset;
        this.stepWidth = step == 0 ? this.tileSize : step;
    }

    /**
     * Numbers the sheet's cells row by row from 1 at the top-left. Example: a 64 by 32 sheet with
     * tileSize 16 gives count 9, and filling from the bottom-right sets tile 8 to (48, 16), tile 5
     * to (0, 16) and tile 1 to (0, 0).
     */
    public void setImage(Image image, String name) {
        this.sourceImage = image;
        this.label = name;
        int width = this.sourceImage.getWidth();
        int height = this.sourceImage.getHeight();
        int count = width / this.tileSize * height / this.tileSize + 1;
        int lastX = width - this.tileSize;
        int lastY = height - this.tileSize;
        this.imageOffsetX = new int[count];
        this.imageOffsetY = new int[count];
        int x = lastX;
        int y = lastY;

        while(--count > 0) {
            this.imageOffsetX[count] = x;
            this.imageOffsetY[count] = y;
            x -= this.tileSize;
            if (x < 0) {
                x = lastX;
                y -= this.tileSize;
            }
        }

    }

    public void setPath(short[] path) {
        this.pathData = path;
        this.pathIndex = 0;
        this.nextPathStep();
    }

    /**
     * Applies the next group of four and returns true, or returns false once fewer than two values
     * remain. Values count stepWidth units: zero or positive ones from the map's left edge,
     * negative ones from the view's right edge.
     */
    public boolean nextPathStep() {
        if (this.pathIndex >= this.pathData.length - 1) {
            return false;
        } else {
            short value = this.pathData[this.pathIndex++];
            int step = this.stepWidth;
            // With stepWidth 16 and screenWidth 176, 10 gives -160, putting map x 160 at the left
            // edge, and -20 gives -144, putting map x 320 at the right edge.
            if (value < 0) {
                this.stopStartX = value * step + GameScreen.screenWidth;
            } else {
                this.stopStartX = -value * step;
            }

            // A stop above the bound raises it; otherwise the bound becomes the larger of stop and
            // offset, so the current offset stays inside. The lower bound below mirrors this.
            if (this.maxOffsetX < this.stopStartX) {
                this.maxOffsetX = this.stopStartX;
            } else {
                this.maxOffsetX = Math.max(this.offsetX, this.stopStartX);
            }

            value = this.pathData[this.pathIndex++];
            if (value < 0) {
                this.stopEndX = value * step + GameScreen.screenWidth;
            } else {
                this.stopEndX = -value * step;
            }

            if (this.minOffsetX > this.stopEndX) {
                this.minOffsetX = this.stopEndX;
            } else {
                this.minOffsetX = Math.min(this.offsetX, this.stopEndX);
            }

            this.edgeMargin = this.pathData[this.pathIndex++];
            this.enemyLimit = this.pathData[this.pathIndex++];
            this.enemyLimit = 3;
            return true;
        }
    }

    public void resetDrag(int value, boolean flag) {
        this.dragStartX = 0;
        this.dragStartY = 0;
    }

    /**
     * Directions 0 and 1 shake vertically and 2 and 3 horizontally; any other value stops both.
     */
    public void setDecay(int direction) {
        switch(direction) {
            case 0:
            case 1:
                // Restarting at 8 or 7 keeps the count's parity, so the next nudge keeps its sign.
                // From 0 it nudges +2, -2, +2, -2, +1, -1, +1, -1.
                this.decayY = 8 - (this.decayY & 1);
                break;
            case 2:
            case 3:
                this.decayX = 8 - (this.decayX & 1);
                break;
            default:
                this.decayX = 0;
                this.decayY = 0;
                break;
        }

    }

    /**
     * dx is the step taken, positive when the offset fell. Horizontally this enforces the bounds
     * and segment stops; vertically it only clamps between minY and maxY.
     */
    private void clampPosition(int dx, int dy) {
        int overshoot;
        if (this.offsetX > this.maxOffsetX) {
            overshoot = this.offsetX - this.maxOffsetX;
            dx += overshoot;
            this.offsetX = this.maxOffsetX;
        }

        // Above stopStartX, a negative dx is added to the offset, stopping at stopStartX with the
        // rest left in dx, and maxOffsetX follows the offset so it only closes in. Example: offset
        // 10, stop 0 and dx -4 give offset 6, dx 0 and maxOffsetX 6.
        if (this.offsetX > this.stopStartX) {
            if (dx < 0) {
                this.offsetX += dx;
                if (this.offsetX < this.stopStartX) {
                    overshoot = this.offsetX - this.stopStartX;
                    dx = overshoot;
                    this.offsetX = this.stopStartX;
                } else {
                    dx = 0;
                }
            }

            this.maxOffsetX = Math.max(this.offsetX, this.stopStartX);
        }

        if (this.offsetX < this.minOffsetX) {
            overshoot = this.offsetX - this.minOffsetX;
            dx += overshoot;
            this.offsetX = this.minOffsetX;
        }

        // The mirror rule applies below stopEndX for a positive dx.
        if (this.offsetX < this.stopEndX) {
            if (dx > 0) {
                this.offsetX += dx;
                if (this.offsetX > this.stopEndX) {
                    overshoot = this.offsetX - this.stopEndX;
                    dx = overshoot;
                    this.offsetX = this.stopEndX;
                } else {
                    dx = 0;
                }
            }

            this.minOffsetX = Math.min(this.offsetX, this.stopEndX);
        }

        if (this.offsetY > this.maxY) {
            this.offsetY = this.maxY;
        }

        if (this.offsetY < this.minY) {
            this.offsetY = this.minY;
        }

    }

    /**
     * Each shake frame first pulls the offset back inside its bounds, then moves it 2 pixels while
     * the count is 5 or more and 1 pixel below that, subtracting on odd counts and adding on even
     * ones.
     */
    private void applyDecay() {
        int amount;
        if (this.decayY > 0) {
            if (this.decayY < 5) {
                amount = 1;
            } else {
                amount = 2;
            }

            if (this.offsetY > this.maxY) {
                this.offsetY = this.maxY;
            } else if (this.offsetY < this.minY) {
                this.offsetY = this.minY;
            }

            this.offsetY += (this.decayY & 1) == 1 ? -amount : amount;
            --this.decayY;
        }

        if (this.decayX > 0) {
            if (this.decayX < 5) {
                amount = 1;
            } else {
                amount = 2;
            }

            if (this.offsetX > this.maxOffsetX) {
                this.offsetX = this.maxOffsetX;
            } else if (this.offsetX < this.minOffsetX) {
                this.offsetX = this.minOffsetX;
            }

            this.offsetX += (this.decayX & 1) == 1 ? -amount : amount;
            --this.decayX;
        }

    }

    /**
     * A shift within one buffer size per axis rotates the ring: each slot scrolling out is reused
     * for the column or row scrolling in, given its map index, and has its cells marked. Marked
     * cells are then cleared and repainted. Larger shifts call redraw.
     */
    private void updateCells() {
        int firstCol = -this.offsetX / this.tileSize;
        int firstRow = -this.offsetY / this.tileSize;
        int colShift = firstCol - this.lastCol;
        int rowShift = firstRow - this.lastRow;
        if (colShift == 0 && rowShift == 0) {
            return;
        }

        this.lastCol = firstCol;
        this.lastRow = firstRow;
        if (colShift <= this.tileCols && colShift >= -this.tileCols && rowShift <= this.tileRows && rowShift >= -this.tileRows) {
            int count;
            int i;
            byte index;
            if (colShift > 0) {
                // The incoming column follows the last one, in the slot before colStart, and
                // overwrites colStart, which then advances; when moving back, colStart steps back
                // first.
                index = this.colIndex[(this.colStart - 1 + this.tileCols) % this.tileCols];
                count = colShift;

                while (--count >= 0) {
                    this.colIndex[this.colStart] = ++index;
                    i = this.tileRows;

                    while (--i >= 0) {
                        this.cellCounts[i][this.colStart]--;
                    }

                    this.colStart = (this.colStart + this.tileCols + 1) % this.tileCols;
                }
            } else if (colShift < 0) {
                index = this.colIndex[this.colStart];
                count = -colShift;

                while (--count >= 0) {
                    this.colStart = (this.colStart + this.tileCols - 1) % this.tileCols;
                    this.colIndex[this.colStart] = --index;
                    i = this.tileRows;

                    while (--i >= 0) {
                        this.cellCounts[i][this.colStart]--;
                    }
                }
            }

            if (rowShift > 0) {
                index = this.rowIndex[(this.rowStart - 1 + this.tileRows) % this.tileRows];
                count = rowShift;

                while (--count >= 0) {
                    this.rowIndex[this.rowStart] = ++index;
                    i = this.tileCols;

                    while (--i >= 0) {
                        this.cellCounts[this.rowStart][i]--;
                    }

                    this.rowStart = (this.rowStart + this.tileRows + 1) % this.tileRows;
                }
            } else if (rowShift < 0) {
                index = this.rowIndex[this.rowStart];
                count = -rowShift;

                while (--count >= 0) {
                    this.rowStart = (this.rowStart + this.tileRows - 1) % this.tileRows;
                    this.rowIndex[this.rowStart] = --index;
                    i = this.tileCols;

                    while (--i >= 0) {
                        this.cellCounts[this.rowStart][i]--;
                    }
                }
            }

            int row = this.tileRows;
            int y = row * this.tileSize - this.tileSize;

            while (--row >= 0) {
                int col = this.tileCols;
                int x = col * this.tileSize - this.tileSize;

                while (--col >= 0) {
                    drawCell: {
                        // A cell in both a new row and a new column is decremented twice but
                        // repainted once.
                        if (this.cellCounts[row][col] < 0) {
                            this.tileGraphics.fillRect(x, y, this.tileSize, this.tileSize);
                            this.cellCounts[row][col] &= 0;
                            byte mapRow = this.rowIndex[row];
                            if (mapRow >= 0 && mapRow < this.mapRows) {
                                int mapCol = this.colIndex[col];
                                if (this.wrapX) {
                                    if (mapCol < 0 || mapCol >= this.mapColumns) {
                                        break drawCell;
                                    }
                                } else {
                                    mapCol %= this.mapColumns;
                                    if (mapCol < 0) {
                                        mapCol += this.mapColumns;
                                    }
                                }

                                int tile = this.tiles[mapRow][mapCol] & 0xff;
                                if (tile > 0) {
                                    this.drawTile(this.tileGraphics, x, y, tile, false);
                                }
                            }
                        }
                    }

                    x -= this.tileSize;
                }

                y -= this.tileSize;
            }
        } else {
            this.redraw();
        }
    }

    /**
     * Paints straight onto the screen within the screen clip, starting from the first visible row
     * and column; cells off the map are skipped, with no wrapping.
     */
    private void drawVisibleTiles() {
        int firstRow = -this.offsetY / this.tileSize;
        int firstCol = -this.offsetX / this.tileSize;
        // Java's remainder keeps the sign, so offsetY -40 with tileSize 16 starts the first row at
        // y -8.
        int startY = this.offsetY % this.tileSize;
        int startX = this.offsetX % this.tileSize;
        int row = firstRow;

        for(int y = startY; y < GameScreen.clipY + GameScreen.clipHeight && row < this.mapRows; y += this.tileSize, ++row) {
            if (row >= 0) {
                int col = firstCol;

                for(int x = startX; x < GameScreen.screenWidth && col < this.mapColumns; x += this.tileSize, ++col) {
                    if (col >= 0) {
                        int tile = this.tiles[row][col] & 0xff;
                        if (tile > 0) {
                            this.drawTile(GameScreen.graphics, x, y, tile, this.needsRedraw);
                        }
                    }
                }
            }
        }

    }

    /**
     * Clips to the tile's cell and draws the whole sheet shifted so the tile lands there. On
     * screen, the cell is intersected with the restored screen clip; in the buffer, it replaces
     * the clip.
     */
    private void drawTile(Graphics g, int x, int y, int tile, boolean clipToScreen) {
        if (clipToScreen) {
            GameScreen.restoreClip();
            g.clipRect(x, y, this.tileSize, this.tileSize);
        } else {
            g.setClip(x, y, this.tileSize, this.tileSize);
        }

        g.drawImage(this.sourceImage, x - this.imageOffsetX[tile], y - this.imageOffsetY[tile], 0);
    }

    /**
     * Returns about a tenth of delta plus one unit in its direction, so the result is never zero:
     * 100 gives 11, 50 gives 5 and -5 gives -1.
     */
    private int scaleDelta(int delta) {
        if (delta == 0) {
            return 0;
        } else {
            int sign = delta > 0 ? 1 : -1;
            if (delta > 60 || delta < -60) {
                return delta / 10 + sign;
            } else {
                return delta / 11 + sign;
            }
        }
    }

    /**
     * At zero velocity, returns a fixed 1 under 8, 2 under 32 or 4 otherwise, signed toward the
     * delta, so 20 gives 2 and -40 gives -4. Otherwise it uses the same scaling as scaleDelta.
     */
    private int computeStep(int delta, int velocity) {
        if (delta == 0) {
            return 0;
        } else if (velocity == 0) {
            if (velocity != 0 && delta / velocity > 0) {
                delta -= velocity;
            }

            int step;
            if (delta > 0) {
                if (delta < 8) {
                    step = 1;
                } else if (delta < 32) {
                    step = 2;
                } else {
                    step = 4;
                }
            } else if (delta > -8) {
                step = -1;
            } else if (delta > -32) {
                step = -2;
            } else {
                step = -4;
            }

            return step;
        } else {
            int sign = delta > 0 ? 1 : -1;
            if (delta > 60 || delta < -60) {
                return delta / 10 + sign;
            } else {
                return delta / 11 + sign;
            }
        }
    }

    /**
     * Base plus half the map height that height leaves over: 320 and 200 give base + 60.
     */
    private int centerOffset(int base, int height) {
        return base + (this.mapHeightPx - height >> 1);
    }

    private void setMinY(int height) {
        this.minY = height - this.mapHeightPx;
    }
}
