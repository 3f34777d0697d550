/**
 * Holds the position, facing and animation state of one animated figure whose sprite sheet is
 * picked by kind. After init, playSequence loads a list of cell codes from GameCanvas.stateTable.
 * Each call to advanceFrame steps through that list, moving x and y by per-step offsets from the
 * sheet's indexTable, until it reports the list finished. render draws the current code and step,
 * and getHeight and getWidth size the figure by kind and code.
 */
public class Actor {

    public int x, y, speed, code, step;
    public int kind;
    public boolean forward, flip;
    public SpriteSheet model;
    /**
     * Cell codes to play in order: frameIndex walks this list, and step walks the offsets of the
     * current code.
     */
    public int[] frames;
    /**
     * Once this reaches frames.length, the sequence is finished.
     */
    int frameIndex;
    public boolean active;

    public void init(int x, int y, int code, int step, int type, boolean forward, boolean flip) {
        this.x = x;
        this.y = y;
        this.code = code;
        this.step = step;
        this.kind = type;
        this.forward = forward;
        this.flip = flip;
        // kind is used as an index into GameCanvas.sprites, so it must be within that array.
        this.model = GameCanvas.sprites[kind];
        if (kind == 0) {
            speed = 100;
        } else if (kind == 1) {
            speed = 100;
        } else {
            speed = 50;
        }
        // The figure stays inactive until playSequence starts a sequence.
        active = false;
    }

    public void render() {
        // Kind 0 draws one pixel lower and moves codes 6 and 7 (stairs up, down) by 3 pixels
        // toward the foot of the stairs: behind it going up, ahead of it going down.
        if (kind == 0) {
            if (code == 6) {
                if (forward) {
                    model.drawCell(x + 3, y + 1, forward, flip, code, step);
                } else {
                    model.drawCell(x - 3, y + 1, forward, flip, code, step);
                }
            } else if (code == 7) {
                if (forward) {
                    model.drawCell(x - 3, y + 1, forward, flip, code, step);
                } else {
                    model.drawCell(x + 3, y + 1, forward, flip, code, step);
                }
            } else {
                model.drawCell(x, y + 1, forward, flip, code, step);
            }
        } else {
            model.drawCell(x, y, forward, flip, code, step);
        }
    }

    public int getHeight() {
        if (kind == 0) {
            if (code == 1 || code == 3 || code == 18 || code == 9 || code == 22 || code == 20) {
                return 29;
            } else if (code == 5) {
                return 49;
            } else {
                return 40;
            }
        } else {
            if (code == 1 || code == 3 || code == 9) {
                return 29;
            } else if (code == 5) {
                return 15;
            } else {
                return 40;
            }
        }
    }

    public int getWidth() {
        if (code == 4) {
            return 14;
        }
        return 12;
    }

    /**
     * Frames are shared with stateTable, not copied; code is set at once so render() is right
     * before the first advance.
     */
    public void playSequence(int type, int seq) {
        this.frames = GameCanvas.stateTable[type][seq];
        step = 0;
        frameIndex = 0;
        code = frames[frameIndex];
        active = true;
    }

    public boolean advanceFrame() {
        // With no sequence loaded, or once frameIndex has passed the end, the call reports
        // finished and changes nothing.
        if (frames != null) {
            if (frameIndex < frames.length) {
                code = frames[frameIndex];
                // A turn frame uses up one call and moves nothing. It returns false even when it
                // is the last frame, so the call after it is the one that returns true.
                if (frames[frameIndex] == 17 || frames[frameIndex] == 18) { //turn around
                    forward = !forward;
                    frameIndex++;
                    return false;
                } else {
                    if (forward) {
                        // Each indexTable row holds four ints per step, and entries 2 and 3 of a
                        // step are its x and y offsets; step 1 reads entries 6 and 7. The x offset
                        // is mirrored when the figure is not facing forward.
                        x += model.indexTable[frames[frameIndex]][step * 4 + 2];
                    } else {
                        x -= model.indexTable[frames[frameIndex]][step * 4 + 2];
                    }
                    y += model.indexTable[frames[frameIndex]][step * 4 + 3];
                    step++;
                    // With a 12-int row a code has three steps: step runs 0, 1, 2, then wraps to 0
                    // and the next frame begins.
                    if (step > model.indexTable[frames[frameIndex]].length / 4 - 1) {
                        step = 0;
                        frameIndex++;
                    }
                    // Returns true on the call that uses the last step of the last frame.
                    if (frameIndex < frames.length) {
                        return false;
                    } else {
                        return true;
                    }
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
}
