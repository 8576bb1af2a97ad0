import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the animations of a sprite sheet. The art is a blank placeholder, so every animation has
 * a fixed frame count and still ends. Effects and projectiles are animators too: a started
 * projectile flies to its target and hands the hit on to it.
 */
public class Animator {
    static final int FRAMES = 8;
    /**
     * Effects in flight; tickAll walks a copy, so an animator may stop, and leave this list,
     * during its own tick.
     */
    static final List<Animator> live = new ArrayList<>();
    // the HUD's selection lists: [list][slot]
    static final int[][] entries = new int[1][100];
    static final int[] entryStyles = new int[100];

    int mode, flags, layer, frame, frameIndex, alpha = 255, fadeStep;
    short animId = -1;
    /**
     * An animation queued to follow the current loop, or -1 for none; it starts when the loop
     * wraps, and play clears it.
     */
    final short[] pending = {-1};
    boolean playing, looping, fading;
    final Board board = new Board(new Layout(), 0, 0);
    FrameSet frames = new FrameSet(FRAMES);
    Animator child;
    // what the renderer was last asked to draw: x, y, animation, frame, palette colour 0
    int[] drawn;
    Unit follows;
    // projectile payload: who fired it, its facing, the spell slot (-1 for a plain shot), spec params
    Object owner;
    int direction, pose, param1, param2, param3;
    Entity target;
    int x, y, speed = 12;

    void setSprite(FrameSet sheet) {
        frames = sheet;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    void play(int anim, boolean loop) {
        animId = (short) anim;
        looping = loop;
        playing = true;
        frameIndex = 0;
        pending[0] = -1;
    }

    // a frame range of the sheet: the first frame, its speed and the count
    void play(int first, int speed, int count) {
        play(first, true);
        frame = first;
    }

    // A projectile in flight; a plain effect just plays once.
    void start() {
        playing = true;
        frameIndex = 0;
        if (!live.contains(this)) {
            live.add(this);
        }
    }

    void stop() {
        playing = false;
        live.remove(this);
    }

    boolean isPlaying() {
        return playing;
    }

    boolean isFinished() {
        return !playing;
    }

    void showFrame(int f) {
        frame = f;
    }

    void setFlags(int f) {
        flags |= f;
    }

    void clearFlags(int f) {
        flags &= ~f;
    }

    void setAlpha(int a) {
        alpha = a;
        fading = false;
    }

    void fadeTo(int from, int to, int frames) {
        alpha = from;
        // Integer step with no divide by zero: 255 to 0 over 10 frames gives -25 a frame, so alpha
        // reaches 5, then clamps to 0 on the eleventh tick.
        fadeStep = (to - from) / Math.max(frames, 1);
        fading = true;
    }

    boolean isFading() {
        return fading;
    }

    boolean isFadeDone() {
        return fading && alpha <= 0;
    }

    void attach(Unit u) {
        follows = u;
    }

    void detach(Animator c) {
        if (child == c) {
            child = null;
        }
    }

    void setLayer(int l) {
        layer = l;
    }

    void setOffset(int dx, int dy) {
        x += dx;
        y += dy;
    }

    void setTarget(Entity t) {
        target = t;
    }

    void draw(short[] pal, int x, int y, int f) {
        drawn = new int[]{x, y, animId, f, pal[0]};
    }

    // One frame: the animation moves on, a fade goes on, a projectile flies.
    void tick() {
        if (fading && alpha > 0) {
            alpha = Math.max(alpha + fadeStep, 0);
        }
        if (follows != null) {
            // A disabled unit stops the effect, but its position is still copied this tick.
            if (!follows.enabled) {
                stop();
            }
            x = follows.posX;
            y = follows.posY;
        }
        if (target != null && playing) {
            int dx = target.posX - x, dy = target.posY - y;
            // Within one step on both axes it hits rather than overshooting the target.
            if (Math.abs(dx) <= speed && Math.abs(dy) <= speed) {
                hit();
                return;
            }
            // At least one axis is beyond speed here, so d > 0. The longer axis moves exactly
            // speed: dx 30, dy -15, speed 12 moves x by 12 and y by -6.
            int d = Math.max(Math.abs(dx), Math.abs(dy));
            x += dx * speed / d;
            y += dy * speed / d;
            // A projectile in flight does not advance its frames.
            return;
        }
        // A one-shot stops after its last frame; a loop wraps and picks up any queued animation.
        if (playing && ++frameIndex >= frames.frameCount()) {
            frameIndex = 0;
            if (!looping) {
                stop();
            } else if (pending[0] != -1) {
                play(pending[0], true);
            }
        }
    }

    private void hit() {
        // Stopped first so the projectile hands on its hit only once.
        stop();
        if (target instanceof Unit && owner instanceof Unit) {
            if (pose == -1) {
                ((Unit) target).attack((Unit) owner);
            } else {
                ((Unit) target).specialAttack((Unit) owner);
            }
        }
    }

    static void tickAll() {
        for (Animator a : live.toArray(new Animator[0])) {
            a.tick();
        }
    }

    static void clearEntries(int list) {
        Arrays.fill(entries[list], -1);
    }

    static void setEntry(int list, int slot, int v) {
        entries[list][slot] = v;
    }

    static void setEntryStyle(int slot, int a, int b) {
        // a sits above bit 8 and b in the low byte, so b must stay in 0..255: a 2, b 5 gives 517.
        entryStyles[slot] = a << 8 | b;
    }
}
