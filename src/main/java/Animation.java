/*
 * Plays a frame sequence fetched from a SpriteBank: advance is called once per tick to step
 * through the frames, each held for its own tick count, and paint draws the current frame offset
 * from the given position. Loop mode 1 wraps back to the first frame; loop mode 2 sets finished,
 * after which paint draws nothing until reset.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class Animation
{
    /**
     * Each row: slots 0 and 1 go to drawFrameDirect, slots 2 and 3 are x and y offsets, slot 4 is
     * the hold count.
     */
    private short[][] frames;
    private short[] frameSize;
    private int frameIndex;
    private int tick;
    private int loopMode;
    public boolean finished;
    
    public Animation(final int sequenceId, final SpriteBank spriteBank) {
        this.frames = spriteBank.getSequence(sequenceId);
        this.frameSize = spriteBank.getSequenceInfo(sequenceId);
        this.frameIndex = 0;
        this.tick = 0;
        this.loopMode = 1;
        this.finished = false;
    }
    
    public Animation(final int sequenceId, final SpriteBank spriteBank, final int loopMode) {
        this(sequenceId, spriteBank);
        this.loopMode = loopMode;
    }
    
    public final void advance() {
        if (this.finished) {
            return;
        }
        ++this.tick;
        // A frame stays for hold+1 calls: with slot 4 = 2, tick reaches 1 and 2 and returns, and
        // the third call moves to the next frame.
        if (this.tick <= this.frames[this.frameIndex][4]) {
            return;
        }
        this.tick = 0;
        ++this.frameIndex;
        if (this.frameIndex >= this.frames.length) {
            // loop mode 1 repeats, loop mode 2 stops on the last frame
            if (this.loopMode == 1) {
                this.frameIndex = 0;
                return;
            }
            if (this.loopMode == 2) {
                this.finished = true;
                this.frameIndex = this.frames.length - 1;
            }
        }
        return;
    }
    
    public final void paint(final SpriteBank spriteBank, final DirectGraphics directGraphics, final Graphics graphics, final int x, final int y, final int extra) {
        if (this.finished) {
            return;
        }
        spriteBank.drawFrameDirect(this.frames[this.frameIndex][0], this.frames[this.frameIndex][1], graphics, x + this.frames[this.frameIndex][2], y + this.frames[this.frameIndex][3]);
    }
    
    public final void reset() {
        this.tick = 0;
        this.frameIndex = 0;
        this.finished = false;
    }
    
    public final int getWidth() {
        return this.frameSize[1];
    }
    
    public final int getHeight() {
        return this.frameSize[2];
    }
}
