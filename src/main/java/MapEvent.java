/*
 * Builds one map object from a short[] command record and then moves, animates and draws it.
 * applyCommand reads the type from data[0], the position from data[1] and data[2], and further
 * fields for some types. It then loads a LevelManager sprite layer and picks an animation or a
 * single frame. update steps the position toward the target and ticks the animation, and render
 * draws by type: a filled box, a text bubble, a paged card, a row of digit glyphs or a sprite
 * frame. Bit 256 of renderFlags gates render; applyCommand, advance, moveToward and setText set
 * it, and one-shot draws clear it again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MapEvent
{

    /**
     * Read from data[0]; selects the setup branch in applyCommand and the drawing branch in
     * render.
     */
    public int commandType;
    /**
     * Taken from the shared instanceCount, so each call to applyCommand hands out a new number.
     */
    public int id;
    public int targetX;
    public int targetY;
    /**
     * When 0 or more, render first passes it to sprite.setFrame; -1 skips that call.
     */
    public int frame;
    /**
     * Written by moveToward as 0 up, 1 down, 2 left, 3 right, and left unchanged once the target
     * is reached.
     */
    public int moveDirection;
    public Sprite sprite;
    public Vector children;
    public int state;
    public int interval;
    public boolean active;
    public int animIndex;
    public int animFrame;
    /**
     * Remaining passes: a negative value keeps the animation running, 0 stops advance from
     * ticking, and a positive count drops by one at the end of each full pass.
     */
    private int loopCount;
    /**
     * -1 means single-frame mode (see setFrame); 0 or more counts updates spent on the current
     * animation frame.
     */
    private int frameTick;
    /**
     * A bit mask that is also handed to every sprite draw and measure call. Bit 256 lets render
     * draw, bit 64 blocks render, and bit 16 halts advance and isAnimating.
     */
    private int renderFlags;
    private int color;
    private int width;
    private int height;
    public int x;
    public int y;
    public int offsetX;
    public int offsetY;
    /**
     * Static, so the counter is shared by every MapEvent and grows once per applyCommand call.
     */
    private static int instanceCount = 0;
    public int boxHeight;
    public int textId;
    public int loopMode;
    public int value;
    public String text;
    public int anchor;
    public String pages[];
    public int page;
    public String title;
    /**
     * Pixels moved per update; it is only assigned by outside code, and at 0 update changes no
     * coordinate.
     */
    public int moveSpeed;

    public MapEvent()
    {
        commandType = 0;
        id = 0;
        targetX = 0;
        targetY = 0;
        frame = -1;
        moveDirection = 0;
        interval = 10;
        active = false;
        animIndex = -1;
        animFrame = -1;
        loopCount = 0;
        frameTick = -1;
        renderFlags = 0;
        color = 0;
        width = 0;
        height = 0;
        x = 0;
        y = 0;
        offsetX = 0;
        offsetY = 0;
        boxHeight = 0;
        textId = 0;
        loopMode = 0;
        value = 0;
        text = "";
        anchor = 0;
        title = "";
    }

    /**
     * data needs at least three entries, and more for some types; type 100 reads up to data[5].
     */
    public MapEvent(short data[])
    {
        commandType = 0;
        id = 0;
        targetX = 0;
        targetY = 0;
        frame = -1;
        moveDirection = 0;
        interval = 10;
        active = false;
        animIndex = -1;
        animFrame = -1;
        loopCount = 0;
        frameTick = -1;
        renderFlags = 0;
        color = 0;
        width = 0;
        height = 0;
        x = 0;
        y = 0;
        offsetX = 0;
        offsetY = 0;
        boxHeight = 0;
        textId = 0;
        loopMode = 0;
        value = 0;
        text = "";
        anchor = 0;
        title = "";
        applyCommand(data);
    }

    /**
     * All animation state is reset before the switch, and the sprite stays null for types that
     * load none, so render draws nothing for them past the box and text types.
     */
    public void applyCommand(short data[])
    {
        commandType = data[0];
        id = instanceCount++;
        targetX = data[1];
        targetY = data[2];
        // Current position starts on the target, so moveToward leaves it in place until the target
        // is changed.
        x = targetX;
        y = targetY;
        // Clearing the whole mask also drops bits 16 and 64 from any earlier command.
        renderFlags = 0;
        sprite = null;
        // With animIndex at -1, the setAnimation calls below always see a changed index and
        // restart at frame 0 with tick 0.
        animIndex = -1;
        animFrame = -1;
        loopCount = 0;
        frameTick = -1;
        switch(commandType)
        {
        case 1:
            // Types 1, 7 and 10 only load a layer and set no frame or animation, so render draws
            // nothing for them until one is set.
            LevelManager.loadSprite(1);
            sprite = LevelManager.layers[1];
            break;

        case 7:
            LevelManager.loadSprite(0);
            sprite = LevelManager.layers[0];
            break;

        case 10:
            LevelManager.loadSprite(2);
            sprite = LevelManager.layers[2];
            break;

        case 15:
            boxHeight = data[3];
            textId = data[4];
            // The text is drawn once here, when the command is applied; render later draws only
            // the bubble.
            TextRenderer.drawAt(TextRenderer.getText(textId), boxHeight, targetX, targetY);
            break;

        case 50:
            value = data[3];
            break;

        case 51:
            LevelManager.loadSprite(10);
            sprite = LevelManager.layers[10];
            // Single-frame mode at frame 19, the same base frame that the digit glyphs in render
            // count from.
            setFrame(19);
            anchor = data[3];
            break;

        case 52:
            LevelManager.loadSprite(12);
            sprite = LevelManager.layers[12];
            anchor = data[3];
            break;

        case 100: 
            targetX = data[1];
            targetY = data[2];
            // data[3] is not read for this type; width and height come from data[4] and data[5].
            width = data[4];
            height = data[5];
            color = 0;
            break;

        case 101: 
            break;

        case 102: 
            LevelManager.loadSprite(3);
            sprite = LevelManager.layers[3];
            setAnimation(0, -1);
            loopMode = 0;
            break;

        case 103: 
            LevelManager.loadSprite(4);
            sprite = LevelManager.layers[4];
            int animId = 0;
            // Results 1, 2 and 3 pick animations 22, 23 and 10; any other result keeps animation
            // 0.
            switch(TextRenderer.randomInt(3))
            {
            case 1:
                animId = 22;
                break;

            case 2:
                animId = 23;
                break;

            case 3:
                animId = 10;
                break;
            }
            setAnimation(animId, -1);
            loopMode = 1;
            break;

        case 110: 
            LevelManager.loadSprite(4);
            sprite = LevelManager.layers[4];
            setAnimation(8, -1);
            loopMode = 1;
            break;

        case 112: 
            LevelManager.loadSprite(4);
            sprite = LevelManager.layers[4];
            setAnimation(9, -1);
            loopMode = 2;
            break;

        case 114: 
            LevelManager.loadSprite(4);
            sprite = LevelManager.layers[4];
            // Loop count 5: the animation runs five passes and then stops ticking.
            setAnimation(12, 5);
            loopMode = 0;
            break;

        case 115: 
            LevelManager.loadSprite(4);
            sprite = LevelManager.layers[4];
            setAnimation(11, 0);
            loopMode = 1;
            break;

        case 117: 
            LevelManager.loadSprite(4);
            sprite = LevelManager.layers[4];
            setAnimation(13, 1);
            loopMode = 0;
            break;

        case 126: 
            LevelManager.loadSprite(5);
            sprite = LevelManager.layers[5];
            setAnimation(2, -1);
            loopMode = 1;
            break;

        case 127: 
            LevelManager.loadSprite(5);
            sprite = LevelManager.layers[5];
            setAnimation(1, -1);
            loopMode = 2;
            break;

        case 128: 
            int spriteId = 6;
            // Tier 2, 3 and 4 pick layers 7, 8 and 9; any other tier keeps layer 6.
            int variant = LevelManager.getTier();
            if(variant == 4)
                spriteId = 9;
            else
            if(variant == 3)
                spriteId = 8;
            else
            if(variant == 2)
                spriteId = 7;
            LevelManager.loadSprite(spriteId);
            sprite = LevelManager.layers[spriteId];
            setAnimation(1, -1);
            loopMode = 0;
            break;

        case 129: 
            LevelManager.loadSprite(5);
            sprite = LevelManager.layers[5];
            setAnimation(0, -1);
            loopMode = 1;
            break;

        case 130: 
            LevelManager.loadSprite(4);
            sprite = LevelManager.layers[4];
            setAnimation(7, -1);
            loopMode = 1;
            break;

        case 131: 
            LevelManager.loadSprite(4);
            sprite = LevelManager.layers[4];
            // data[3] values 0 to 5 choose one of six animations; any other value falls back to
            // 14.
            switch(data[3])
            {
            case 0:
                animId = 14;
                break;

            case 1:
                animId = 15;
                break;

            case 2:
                animId = 16;
                break;

            case 3:
                animId = 18;
                break;

            case 4:
                animId = 17;
                break;

            case 5:
                animId = 19;
                break;

            default:
                animId = 14;
                break;
            }
            setAnimation(animId, -1);
            loopMode = 1;
            break;

        case 132: 
            LevelManager.loadSprite(4);
            sprite = LevelManager.layers[4];
            switch(data[3])
            {
            case 0:
                animId = 1;
                break;

            case 1:
                animId = 4;
                break;

            case 2:
                animId = 3;
                break;

            case 3:
                animId = 2;
                break;

            case 4:
                animId = 6;
                break;

            case 5:
                animId = 5;
                break;

            default:
                animId = 1;
                break;
            }
            // Loop count 0, so advance never ticks and the first frame of the chosen animation is
            // held.
            setAnimation(animId, 0);
            loopMode = 0;
            break;

        case 133: 
            LevelManager.loadSprite(4);
            sprite = LevelManager.layers[4];
            setAnimation(21, -1);
            loopMode = 1;
            break;

        case 134: 
            LevelManager.loadSprite(4);
            sprite = LevelManager.layers[4];
            setAnimation(20, -1);
            loopMode = 1;
            break;

        case 999: 
            loopMode = 0;
            break;

        default:
            LevelManager.loadSprite(4);
            sprite = LevelManager.layers[4];
            // Unknown types use layer 4 with animation 0, played through one pass.
            setAnimation(0, 1);
            break;
        }
        // Marks the new command so the next render call draws it.
        addFlags(256);
    }

    public void render(Graphics g, int cameraX, int cameraY)
    {
        // Nothing is drawn while bit 64 is set or bit 256 is clear.
        if(hasFlag(64) || !hasFlag(256))
            return;
        int posX = x + offsetX;
        int posY = y + offsetY;
        switch(commandType)
        {
        case 100:
            // The clip is reset to the full 128 by 160 area, so a narrower clip left by an earlier
            // draw cannot cut this one.
            g.setClip(0, 0, 128, 160);
            TextRenderer.setClipRect(g, posX - cameraX, posY - cameraY, width, height);
            g.setColor(color);
            g.fillRect(posX - cameraX, posY - cameraY, width, height);
            // Clearing bit 256 means the box is painted once and not again until the bit is set.
            clearFlags(256);
            return;

        default:
            g.setClip(0, 0, 128, 160);
            break;
        }
        switch(commandType)
        {
        case 15:
            TextRenderer.setIndex(0);
            // The bubble is drawn only on calls where tickBubble returns true; bit 256 is not
            // cleared, so this check runs on every render.
            if(TextRenderer.tickBubble())
                TextRenderer.drawBubble(g, null, 0);
            return;

        case 52:
            // pages is null until setText splits a non-empty text for type 52, and page must index
            // inside it.
            if(pages != null && page < pages.length)
                TextRenderer.drawCard(g, pages[page], title, targetX, targetY, 102, 80, 10);
            return;

        case 51:
            // digits of the text are drawn as glyph frames starting at frame 19
            int glyphX = 0;
            int glyphY = 0;
            int textWidth = 0;
            int textHeight = 0;
            // The first pass only measures: each glyph adds its width plus 1 pixel of spacing, and
            // the height is the tallest glyph. A character that is not a digit throws in parseInt
            // and is skipped.
            for(int charIndex = 0; charIndex < text.length(); charIndex++)
                try
                {
                    int glyph = 19 + Integer.parseInt((new StringBuffer()).append("").append(text.charAt(charIndex)).toString());
                    textWidth += sprite.getFrameWidth(glyph) + 1;
                    int glyphHeight = sprite.getFrameHeight(glyph);
                    if(glyphHeight > textHeight)
                        textHeight = glyphHeight;
                }
                catch(Exception exception) { }

            // The Graphics anchor bits shift the origin. For example, with HCENTER and a measured
            // width of 13, glyphX starts at -6, so the row sits centred on posX.
            if((anchor & Graphics.BOTTOM) != 0)
                glyphY -= textHeight;
            else
            if((anchor & Graphics.VCENTER) != 0)
                glyphY -= textHeight >> 1;
            if((anchor & Graphics.RIGHT) != 0)
                glyphX -= textWidth;
            else
            if((anchor & Graphics.HCENTER) != 0)
                glyphX -= textWidth >> 1;
            // The second pass draws each glyph and moves right by the same width plus 1 that the
            // first pass added up.
            for(int charIndex = 0; charIndex < text.length(); charIndex++)
                try
                {
                    int glyph = 19 + Integer.parseInt((new StringBuffer()).append("").append(text.charAt(charIndex)).toString());
                    sprite.drawFrameEx(g, glyph, (posX + glyphX) - cameraX, (posY + glyphY) - cameraY, renderFlags, 0, 0, false);
                    glyphX += sprite.getFrameWidth(glyph) + 1;
                }
                catch(Exception exception) { }

            clearFlags(256);
            return;
        }
        if(sprite == null)
            return;
        if(frame >= 0)
            sprite.setFrame(frame);
        // Three modes in priority order. With a tick of 0 or more, the current animation frame is
        // drawn and bit 256 stays set, so it is redrawn each call. With only animIndex set, frame
        // 0 of that animation is drawn once. With only animFrame set, that raw frame is drawn
        // once.
        if(frameTick >= 0)
            drawAnimation(g, posX - cameraX, posY - cameraY);
        else
        if(animIndex >= 0)
        {
            drawAnimationLoop(g, posX - cameraX, posY - cameraY);
            clearFlags(256);
        } else
        if(animFrame >= 0)
        {
            drawFrame(g, posX - cameraX, posY - cameraY);
            clearFlags(256);
        }
    }

    private void drawAnimation(Graphics g, int screenX, int screenY)
    {
        if(sprite == null) return;
        sprite.drawFrameAt(g, animIndex, animFrame, screenX, screenY, renderFlags, 0, 0);
    }

    private void drawFrame(Graphics g, int screenX, int screenY)
    {
        if(sprite == null) return;
        sprite.drawFrameEx(g, animFrame, screenX, screenY, renderFlags, 0, 0, false);
    }

    private void drawAnimationLoop(Graphics g, int screenX, int screenY)
    {
        if(sprite == null) return;
        // Always draws frame 0 of the animation, since ticking is off in this mode.
        sprite.drawFrame(g, animIndex, 0, screenX, screenY, renderFlags);
    }

    /**
     * Every type goes through moveToward, which sets bit 256 on each call, so an updated object is
     * drawn again on the next render.
     */
    public void update()
    {
        switch(commandType)
        {
        default:
            moveToward(moveSpeed);
            break;
        }
        // Ticking is skipped while bit 16 is set, when there is no sprite, or in single-frame mode
        // (frameTick -1).
        if((renderFlags & 0x10) == 0 && sprite != null && frameTick >= 0)
            advance();
    }

    public void advance()
    {
        // At the end of a pass, a positive loop count is reduced by one. A zero count instead
        // sends animFrame back to 0. A negative count never gets here, because isAnimationDone
        // returns false for it.
        if(isAnimationDone() && loopCount >= 0)
            if(loopCount == 0)
                animFrame = 0;
            else
                loopCount--;
        if(loopCount != 0)
        {
            frameTick++;
            // getCellPixel is used as the number of updates each frame lasts. With a value of 3,
            // the tick goes 1, 2, 3; at 3 the frame moves on and the tick returns to 0.
            if(frameTick == 0 || frameTick == sprite.getCellPixel(animIndex, animFrame))
            {
                animFrame++;
                frameTick = 0;
            }
            // getFrameFlag is used as the animation's frame count; passing it wraps back to frame
            // 0, so the animation loops.
            if(animFrame >= sprite.getFrameFlag(animIndex))
                animFrame = 0;
        }
        addFlags(256);
    }

    public void setAnimation(int index, int loopCount)
    {
        if(sprite == null || sprite.frameFlags == null)
            return;
        if(animIndex >= sprite.frameFlags.length)
            return;
        // The animation restarts only when the index or loop count changes, so calling this on
        // every update with the same arguments does not rewind it.
        if(index != animIndex || this.loopCount != loopCount)
        {
            animIndex = index;
            this.loopCount = loopCount;
            animFrame = 0;
            frameTick = 0;
        }
    }

    public boolean isAnimationDone()
    {
        // No animation counts as done, and a negative loop count never is.
        if(animIndex <= -1)
            return true;
        if(animFrame != sprite.getFrameFlag(animIndex) - 1 || loopCount < 0)
            return false;
        // The last frame ends on its final tick. With a duration of 4, it is done once frameTick
        // is 3; a duration of 0 is done at once.
        int endWait = sprite.getCellPixel(animIndex, animFrame);
        if(endWait == 0)
            return true;
        return frameTick == endWait - 1;
    }

    public boolean isIdle()
    {
        return isAnimationDone() && loopCount == 0;
    }

    /**
     * frameTick -1 puts the object in single-frame mode: update stops calling advance, and render
     * takes its last branch and draws animFrame as a plain frame.
     */
    public void setFrame(int newFrame)
    {
        frameTick = -1;
        animFrame = newFrame;
        animIndex = -1;
        loopCount = 0;
    }

    public void addFlags(int flags)
    {
        renderFlags |= flags;
    }

    public void clearFlags(int flags)
    {
        renderFlags &= ~flags;
    }

    public boolean hasFlag(int flag)
    {
        return (renderFlags & flag) != 0;
    }

    public void moveToward(int speed)
    {
        // Moves on one axis at a time, Y before X, and snaps the other axis to the target.
        // Overshoot is clamped to the target. moveDirection becomes 0 for up, 1 for down, 2 for left
        // and 3 for right.
        if(targetY < y)
        {
            // Example: y 10, target 4, speed 4 gives 6 on one call and then 4, because the second
            // step to 2 is clamped.
            y -= speed;
            if(y < targetY)
                y = targetY;
            x = targetX;
            moveDirection = 0;
        } else
        if(targetY > y)
        {
            y += speed;
            if(y > targetY)
                y = targetY;
            x = targetX;
            moveDirection = 1;
        } else
        if(targetX < x)
        {
            x -= speed;
            if(x < targetX)
                x = targetX;
            y = targetY;
            moveDirection = 2;
        } else
        if(targetX > x)
        {
            x += speed;
            if(x > targetX)
                x = targetX;
            y = targetY;
            moveDirection = 3;
        }
        // The bit is set even when the object is already on target, so the object is drawn again
        // either way.
        addFlags(256);
    }

    public boolean atTarget()
    {
        return targetX == x && targetY == y;
    }

    public void measureBounds(int bounds[])
    {
        // Fills bounds through the sprite, which needs at least 4 slots. When no
        // animation or frame is set, bounds is left unchanged.
        if(bounds == null || bounds.length < 4)
            return;
        // The branches follow the same priority as render, so the measured box matches the frame
        // that is drawn.
        if(frameTick >= 0)
            sprite.measureFrame(bounds, animIndex, animFrame, x + offsetX, y + offsetY, renderFlags);
        else
        if(animIndex >= 0)
            sprite.measureFrame(bounds, animIndex, 0, x + offsetX, y + offsetY, renderFlags);
        else
        if(animFrame >= 0)
            sprite.measureFrameSimple(bounds, animFrame, x + offsetX, y + offsetY, renderFlags);
    }

    public boolean isAnimating()
    {
        // Uses the same bit 16 that makes update skip advance.
        return loopCount != 0 && !hasFlag(16);
    }

    public final void setPosition(int x, int y)
    {
        // Setting the target and the position together leaves moveToward nothing to do.
        targetX = x;
        targetY = y;
        this.x = targetX;
        this.y = targetY;
    }

    public final void setOffset(int x, int y)
    {
        // Offsets are added only when drawing and measuring; moveToward and atTarget ignore them.
        offsetX = x;
        offsetY = y;
    }

    public void setText(String s)
    {
        text = s;
        if(commandType == 52 && text != null && text.length() > 0)
        {
            // split the text into pages that fit the card
            text = TextRenderer.formatText(text.toUpperCase(), 82);
            String lines[] = TextRenderer.splitString(text, "\n");
            int lineHeight = TextRenderer.getSpriteHeight(0);
            int frameCount = TextRenderer.getSpriteFrames(0);
            // Usable height is 60, less one line height when a title is set, divided by line
            // height plus frame count. Example: line height 8, frame count 2, with a title: (60 -
            // 8) / 10 = 5 lines per page.
            int linesPerPage = (60 - (!title.equals("") ? lineHeight : 0)) / (lineHeight + frameCount);
            // This rounds up: 12 lines at 5 per page gives 12 / 5 = 2, plus 1 for the remainder of
            // 2, so 3 pages.
            int pageCount = lines.length / linesPerPage + (lines.length % linesPerPage <= 0 ? 0 : 1);
            pages = new String[pageCount];
            int lineIndex = 0;
            for(int p = 0; p < pageCount; p++)
            {
                pages[p] = "";
                for(int line = 0; line < linesPerPage && lineIndex < lines.length; line++)
                    pages[p] = (new StringBuffer()).append(pages[p]).append(lines[lineIndex++]).append("\n").toString();

            }

        }
        // The flag is set for every type, so the object is drawn again after its text changes.
        addFlags(256);
    }

}
