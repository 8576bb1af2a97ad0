/**
 * Something that stands on the map: its pixel position and motion, the tile it occupies, its
 * team and status bits, and the world-wide list that advanceWorld updates each frame.
 */
public abstract class Entity {
    static final short[] colorBuffer = new short[4];
    static boolean exitOpen, exitReached;
    // per type id: bit 0 solid, 1 passable, 2 structure, 3 group, 4.. traits
    static final int[] typeTraits = new int[256];
    static int goalType = -1, rescueType = -1, goalsReached, rescued;
    static final int[] reports = new int[64];
    // statuses a hit leaves; the hit unit's next update reads them once
    static final int HIT_STATUSES = 0x6F20000;

    int id, typeId, ownerId, team = -1, linkedId = -1, category, state, layer = -1;
    int posX, posY, prevPosX, prevPosY;
    // x,y is the cell the entity holds; tileX,tileY the tile under its pixel position
    int x, y, tileX, tileY, prevTileX, prevTileY, nextTileX, nextTileY;
    int lifeTicks, statusFlags, frameCount = -1, refreshDelay, anchorX, anchorY;
    boolean enabled, removed, blocking, isProp;
    final int[] velocity = new int[4];
    final short[] bounds = new short[4];
    short[] palette = new short[4], customPalette;
    Animator sprite = new Animator();

    abstract void update();

    void load(short[] data, int id, int posX, int posY) {
        this.id = id;
        this.typeId = data[0];
        this.team = data[1];
        this.posX = posX;
        this.posY = posY;
    }

    void spawn() {
        enabled = true;
        removed = false;
        lifeTicks = 0;
        // The mark is team + 1, so team 0 writes 1 and 0 stays free for an empty cell. A teamless
        // entity marks nothing, and the 6-bit mark allows teams up to 62.
        layer = team < 0 ? -1 : team + 1;
        // shown on the map: its sprite is drawn
        statusFlags |= 0x40000;
        boolean listed = false;
        // Spawning again does not list the entity twice; the registry holds 64.
        for (int i = 0; i < Bits.entityCount; i++) {
            listed |= Bits.entities[i] == this;
        }
        if (!listed) {
            Bits.entities[Bits.entityCount++] = this;
        }
        // The held cell is taken from the tile under the pixel position.
        updateTrackedPosition();
        x = tileX;
        y = tileY;
        setCell(x, y, layer);
    }

    void despawn() {
        enabled = false;
        clearCell(x, y);
    }

    // Off the map for good; a dying unit still plays out its state until it despawns.
    final void destroy() {
        removed = true;
        clearCell(x, y);
    }

    // The held cell follows the pixel position; the new cell takes this entity's mark.
    public boolean moveTo(int cx, int cy) {
        if (!Bits.inBounds(cx, cy)) {
            return false;
        }
        // Only this entity's own mark is cleared, so another occupant's mark survives.
        clearCell(x, y);
        x = cx;
        y = cy;
        setCell(x, y, layer);
        return true;
    }

    protected void advance() {
        prevPosX = posX;
        prevPosY = posY;
        // Velocity is 8.8 fixed point and >> 8 floors it: 384 moves 1 pixel, -384 moves -2.
        posX += velocity[2] >> 8;
        posY += velocity[3] >> 8;
        int tx = Bits.toTileX(posX, posY);
        int ty = Bits.toTileY(posX, posY);
        if (tx != x || ty != y) {
            moveTo(tx, ty);
        }
        lifeTicks++;
        statusFlags &= ~HIT_STATUSES;
    }

    protected void relocate(int tx, int ty) {
        clearCell(x, y);
        x = tileX = tx;
        y = tileY = ty;
        posX = Bits.toPixelX(tx, ty);
        // The +16 puts it on the diamond's foot point, so toTileX and toTileY map it back to
        // (tx,ty).
        posY = Bits.toPixelY(tx, ty) + 16;
        setCell(x, y, layer);
    }

    protected void onRefresh() {
        spawn();
    }

    final void applyDelay(int ticks) {
        refreshDelay = ticks;
    }

    // A delayed refresh runs once its ticks have passed.
    final void tick() {
        // A delay of 0 means none is pending; a delay of 1 refreshes on the next tick.
        if (refreshDelay > 0 && --refreshDelay == 0) {
            onRefresh();
        }
    }

    final void updateTrackedPosition() {
        tileX = Bits.toTileX(posX, posY);
        tileY = Bits.toTileY(posX, posY);
    }

    // 8.8 fixed point, as the motion is kept
    final void setPosition(int fx, int fy) {
        posX = fx >> 8;
        posY = fy >> 8;
        updateTrackedPosition();
    }

    final boolean hasPosition() {
        return enabled;
    }

    // Walkable terrain is ground (bits 4, 8) that a step may leave (bits 1, 2).
    final int getTile(int fx, int fy) {
        // 15 sets all four bits; a non-walkable tile gives 0.
        return Bits.isWalkable(Bits.toTileX(fx >> 8, fy >> 8), Bits.toTileY(fx >> 8, fy >> 8)) ? 15 : 0;
    }

    final void setCellX(int c) {
        anchorX = c;
    }

    final void setCellY(int c) {
        anchorY = c;
    }

    final void setCell(int tx, int ty, int v) {
        if (v != -1 && Bits.inBounds(tx, ty)) {
            // Keeps the terrain bits and writes the mark into bits 2-7.
            Bits.setTile(tx, ty, Bits.tileAt(tx, ty) & 3 | v << 2);
        }
    }

    private void clearCell(int tx, int ty) {
        if (layer != -1 && Bits.inBounds(tx, ty) && Bits.tileAt(tx, ty) >> 2 == layer) {
            Bits.setTile(tx, ty, Bits.tileAt(tx, ty) & 3);
        }
    }

    // Claims the cell unless another team's mark holds it.
    final boolean isBlockedAt(int tx, int ty, int v) {
        int t = Bits.tileAt(tx, ty);
        // An empty cell, or one already holding mark v, is claimed.
        if ((t & 0xfc) != 0 && t >> 2 != v) {
            return true;
        }
        setCell(tx, ty, v);
        return false;
    }

    final boolean isUnit() {
        return this instanceof Unit;
    }

    boolean isDead() {
        return !enabled;
    }

    public boolean isPlayer() {
        return false;
    }

    final boolean isStationary() {
        return isDead();
    }

    final boolean isPriorityTarget() {
        return isUnit();
    }

    public boolean canTarget(Unit u) {
        return isHostile(u);
    }

    final boolean isHostile(Entity e) {
        // An entity with no team (-1) is never hostile and never a foe.
        return e != null && e != this && team >= 0 && e.team >= 0 && e.team != team;
    }

    final boolean isHostile(int tx, int ty, int team) {
        Entity e = entityAt(tx, ty);
        return e != null && e.team >= 0 && e.team != team;
    }

    void addFlag(int f) {
        statusFlags |= f;
    }

    final void addStatus(int bits) {
        statusFlags |= bits;
    }

    final boolean hasStatus(int mask) {
        return (statusFlags & mask) != 0;
    }

    static Entity entityAt(int tx, int ty) {
        for (int i = 0; i < Bits.entityCount; i++) {
            Entity e = Bits.entities[i];
            if (e.enabled && !e.removed && e.x == tx && e.y == ty) {
                return e;
            }
        }
        return null;
    }

    static int teamMask(int team) {
        // + binds before <<: team 0 gives 4, the tile value its mark writes.
        return team + 1 << 2;
    }

    // Updates every live entity once, and the effects in flight; a step counts toward 10.
    static void advanceWorld() {
        // The counter stops at 10.
        if (Bits.step < 10) {
            Bits.step++;
        }
        // entityCount is re-read on each pass, so an entity spawned during an update is also
        // updated this frame.
        for (int i = 0; i < Bits.entityCount; i++) {
            if (Bits.entities[i].enabled) {
                Bits.entities[i].update();
            }
        }
        Animator.tickAll();
    }

    static boolean isSolidType(int t) {
        return (typeTraits[t & 255] & 1) != 0;
    }

    static boolean isPassable(int t) {
        return (typeTraits[t & 255] & 2) != 0;
    }

    static boolean isStructureType(int t) {
        return (typeTraits[t & 255] & 4) != 0;
    }

    static boolean isGroupType(int t) {
        return (typeTraits[t & 255] & 8) != 0;
    }

    static boolean hasTrait(int t, int k) {
        // Traits start at bit 4: k 0 tests 16 and k 1 tests 32.
        return (typeTraits[t & 255] & 16 << k) != 0;
    }

    static boolean isGoalUnit(int t) {
        return t == goalType;
    }

    static void markGoalReached(int t) {
        goalsReached++;
    }

    static boolean isRescueUnit(int t) {
        return t == rescueType;
    }

    static void markRescued(int t) {
        rescued++;
    }

    static void report(int id, int v) {
        // Ids fold into 64 slots: 65 adds to slot 1.
        reports[id & 63] += v;
    }
}
