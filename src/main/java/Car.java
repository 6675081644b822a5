/*
 * Simulates one car a tick and lets callers move it around a track. advance(int) picks a speed
 * change from the held game action or the opponent cruise rule and applies it through accelerate
 * and brake. It then turns toward the target by no more than grip allows and moves in short
 * pieces, stopping at the first solid tile. setTarget and setCheckpointIndex steer the car from
 * checkpoint to checkpoint, finishRace counts laps, collidesWith and onCollide settle contact, and
 * updateEffects ticks nitro and smoke. maxSpeed and nos come from value only in setup, while
 * armour, tyres and paint are read live, so a later setValue changes those at once but not the top
 * speed or charges.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A car: the garage's car on show (made with a null view) and the race cars. Its value packs the
 * four modification bits (engine, nitro, tyres, armour) and four 3-bit paint colours. In a race
 * every car steers itself toward its checkpoint target; the player sets the speed with the held
 * game action, opponents drive stock cars below their model's top speed, 10 less a grid place, and
 * slow where the surface map signs a turn. Positions are fixed point pixels, headings fixed point
 * degrees, 0 up and clockwise.
 */
public final class Car {

    // paint colours as 0xARGB nibbles
    private static final short[] palette = { (short) 0xFE22, (short) 0xF24E, (short) 0xFFD2, (short) 0xF2B4,
                                             (short) 0xFFFF, (short) 0xF222, (short) 0xF999, (short) 0xFF82 };

    // one of the 16 headings, 22.5 degrees
    private static final int STEP = GameUtil.toFixed(45) / 2;

    /**
     * Headings are reduced modulo this after each turn, so they stay in [0, 360) degrees.
     */
    private static final int FULL_TURN = GameUtil.toFixed(360);

    private static final int CHECKPOINT_RADIUS = 48;

    /**
     * Null for the garage car; draw then skips the nitro and smoke images, while advance,
     * getMaxTurn and isSolid read keys, rain and tiles from it.
     */
    private RaceView view = null;
    private boolean opponent;
    /**
     * Fixed point with 12 fraction bits, as getX and getY shift it back to pixels.
     */
    private int x;
    private int y;
    private int angle;
    /**
     * Bits 0-3 are the modification flags; colour i (4 to 7) sits in the 3 bits from 4 + (i - 4) *
     * 3, that is bits 4, 7, 10 and 13.
     */
    private int value;
    /**
     * Pixels per second: a tick of ms milliseconds moves speed * ms / 1000 pixels.
     */
    private int speed;
    private int maxSpeed;
    /**
     * Runs 0 to 200; at 200 isRacing turns false and the car stops moving.
     */
    private int damage;
    /**
     * Milliseconds, summed from advance's ms while the car is racing.
     */
    private int time;
    /**
     * Target in pixels, compared with getX and getY.
     */
    private int targetX;
    private int targetY;
    private byte model;
    private byte index;
    private byte place;
    private byte checkpoint;
    private byte laps;
    /**
     * Nitro charges left, three with the nitro part and none without.
     */
    private byte nos;
    /**
     * Calls of updateEffects left before the boost ends.
     */
    private byte boostTicks;
    private byte smokeTicks;
    private boolean drag;
    private boolean running;
    private boolean done;
    /**
     * Set once finishRace has counted a lap, so a car still on the line counts it once;
     * setCheckpointIndex clears it.
     */
    private boolean lapCounted;
    /**
     * Whether the last collidesWith found this car heading into the other box.
     */
    private boolean collided;

    /**
     * Keeps only the view and the opponent flag; setup gives the car everything else.
     */
    public Car(GameMidlet midlet, RaceView view, boolean opponent, int screenWidth, int screenHeight) {
        this.view = view;
        this.opponent = opponent;
    }

    // the opponents' value for a player's value: a stock car, each colour moved by 4
    public static final int getOpponentModel(int value) {
        // XOR with 0x924 flips the top bit of each 3-bit colour, which is adding 4 mod 8, so
        // colour 3 becomes 7 and 6 becomes 2; & 0xFFF keeps the four colours and the shift leaves
        // the four modification bits clear.
        return (((value >> 4) ^ 0x924) & 0xFFF) << 4;
    }

    /**
     * Puts the car at pixel (x, y) and clears its race state; reset false keeps the present
     * heading.
     */
    public final void setup(byte model, int x, int y, int value, byte index, boolean drag, int trackIndex, boolean reset) {
        this.model = model;
        this.x = GameUtil.toFixed(x);
        this.y = GameUtil.toFixed(y);
        this.value = value;
        this.index = index;
        this.drag = drag;
        // The grid index is also the starting place.
        place = index;
        if (reset) {
            angle = 0;
        }
        // Example: model 3 with the engine bit gives 130 + 45 + 25 = 200.
        maxSpeed = 130 + model * 15 + getValue(0) * 25;
        nos = (byte) (getValue(1) * 3);
        speed = 0;
        damage = 0;
        time = 0;
        checkpoint = 1;
        laps = 0;
        boostTicks = 0;
        running = false;
        done = false;
        lapCounted = false;
        collided = false;
    }

    public final byte getValue(int i) {
        // Parts 0 to 3 are single flag bits, parts 4 to 7 three-bit colours.
        if (i < 4) {
            return (byte) ((value >> i) & 1);
        }
        return (byte) ((value >> (4 + (i - 4) * 3)) & 7);
    }

    public final void setValue(int i, byte v) {
        if (i < 4) {
            // Only the low bit of v is kept, and only bit i changes.
            value = (value & ~(1 << i)) | (v & 1) << i;
        } else {
            int shift = 4 + (i - 4) * 3;
            // v is masked to 0-7 so a larger value cannot spill into the next colour.
            value = (value & ~(7 << shift)) | (v & 7) << shift;
        }
    }

    public final int getNewValue() {
        return value;
    }

    /**
     * part is a colour index 4 to 7; its 3-bit value picks one of the eight palette entries.
     */
    public final short getColor(short part) {
        return palette[getValue(part)];
    }

    // the garage's stand: one heading step a call
    public final void advance() {
        angle = (angle + STEP) % FULL_TURN;
    }

    public final int getStep() {
        // Rounds to the nearest of 16 steps: half a step is added before dividing, and & 15 folds
        // 360 back to 0, so 350 degrees gives (350 + 11.25) / 22.5 = 16, step 0.
        return ((angle + STEP / 2) / STEP) & 15;
    }

    public final void setFocus(byte step) {
        // Step 12 is 270 degrees, pointing left.
        angle = step * STEP;
    }

    public final int getSelectedItem() {
        return model;
    }

    /**
     * The model number, shown as one of four.
     */
    public final String getPositionText() {
        return (model + 1) + "/4";
    }

    public final void reset() {
        running = true;
        time = 0;
    }

    public final void stopCar() {
        running = false;
        speed = 0;
    }

    public final boolean isRacing() {
        // A car at 200 damage stops racing even while running is still set.
        return running && damage < 200;
    }

    public final void advance(int ms) {
        if (!isRacing()) {
            return;
        }
        time += ms;
        int turn = getTurnNeeded();
        if (opponent) {
            // Each grid place costs 10, so index 2 in a model 0 stock car cruises at 130 - 30 =
            // 100.
            int cruise = maxSpeed - (index + 1) * 10;
            // Surface types 1 and 2 near the car cap the cruise at a corner speed, lower in the
            // rain.
            byte surface = view.getTileTypeNearby(getX(), getY(), false);
            int cornerSpeed = view.isRaining() ? 120 : 150;
            if ((surface == 1 || surface == 2) && cruise > cornerSpeed) {
                cruise = cornerSpeed;
            }
            // Hard braking starts only past 20 over cruise, and engine drag covers the band just
            // above it.
            if (speed > cruise + 20) {
                brake(ms, true);
            } else if (speed > cruise) {
                brake(ms, false);
            } else {
                accelerate(ms, true);
            }
        } else if (view.gameAction == 2) {
            accelerate(ms, true);
        } else if (view.gameAction == 5) {
            brake(ms, true);
        } else {
            brake(ms, false);
        }
        // A boost adds its own acceleration up to maxSpeed + 40 on top of the pedal; once it ends,
        // drag brings a car above maxSpeed back down.
        if (isBoosting()) {
            accelerate(ms, false);
        } else if (speed > maxSpeed) {
            brake(ms, false);
        }
        // The turn is capped once a call, not per millisecond, by what grip allows at the present
        // speed.
        int maxTurn = getMaxTurn(speed);
        angle += Math.max(-maxTurn, Math.min(maxTurn, turn));
        // Java's % keeps the sign, so a heading of -22.5 becomes 337.5 only after adding FULL_TURN
        // and taking % again.
        angle = (angle % FULL_TURN + FULL_TURN) % FULL_TURN;

        // moved in steps shorter than a tile, so that no wall is passed through
        int dist = speed * ms * 4096 / 1000;
        // Example: speed 200 for 150 ms is 30 pixels, so steps = 30 / 8 + 1 = 4 pieces of 7.5
        // pixels.
        int steps = dist / GameUtil.toFixed(8) + 1;
        int sin = sin();
        int cos = cos();
        int stepX = GameUtil.fixedMul(sin, dist / steps);
        int stepY = -GameUtil.fixedMul(cos, dist / steps);
        // A second probe 8 pixels ahead along the heading checks the nose as well as the centre.
        int noseX = GameUtil.fixedMul(sin, GameUtil.toFixed(8));
        int noseY = -GameUtil.fixedMul(cos, GameUtil.toFixed(8));
        for (int i = 0; i < steps; i++) {
            int nx = x + stepX;
            int ny = y + stepY;
            // On a hit the car stays at its last free piece. Damage is speed / 16, doubled without
            // armour, so speed 200 gives 25, or 12 with armour, capped at 200.
            if (isSolid(nx, ny) || isSolid(nx + noseX, ny + noseY)) {
                damage = Math.min(200, damage + speed * (getValue(3) > 0 ? 1 : 2) / 16);
                speed = 0;
                return;
            }
            x = nx;
            y = ny;
        }
    }

    // limit true keeps the top speed; false is the boost, which may pass it
    public final void accelerate(int ms, boolean limit) {
        // The boost allows 40 over top speed at a flat 120 per second; the pedal rate grows by 5
        // with each model.
        int top = limit ? maxSpeed : maxSpeed + 40;
        int rate = limit ? 45 + model * 5 : 120;
        if (speed < top) {
            // Integer arithmetic: rate 45 over 100 ms adds 45 * 100 / 1000 = 4.
            speed = Math.min(top, speed + rate * ms / 1000);
        }
    }

    // hard true is the brake, false the engine's drag
    public final void brake(int ms, boolean hard) {
        // Braking takes 250 per second and drag 40; speed never goes below 0.
        speed = Math.max(0, speed - (hard ? 250 : 40) * ms / 1000);
    }

    /**
     * Returns 1 when the turn to the target needs more than grip allows now, and -1 when the car
     * is below top speed and 20 faster would still make the turn; otherwise 0.
     */
    public final byte getGripState() {
        int need = Math.abs(getTurnNeeded());
        if (need > getMaxTurn(speed)) {
            return 1;
        }
        if (speed < maxSpeed && need <= getMaxTurn(speed + 20)) {
            return -1;
        }
        return 0;
    }

    public final void setTarget(short[] target) {
        targetX = target[0];
        targetY = target[1];
    }

    public final boolean isAtCheckpoint() {
        return getProgress() < CHECKPOINT_RADIUS;
    }

    public final int getProgress() {
        int dx = targetX - getX();
        int dy = targetY - getY();
        return GameUtil.fixedSqrt(dx * dx + dy * dy);
    }

    public final byte getCheckpoint() {
        return checkpoint;
    }

    public final void setCheckpointIndex(byte i) {
        // Moving to any checkpoint re-arms lap counting.
        checkpoint = i;
        lapCounted = false;
    }

    // one lap a pass of the line; a drag racer is done
    public final void finishRace() {
        // A drag race ends at the first line; a circuit car counts one lap, then no more until
        // setCheckpointIndex clears lapCounted.
        if (drag) {
            done = true;
        } else if (!lapCounted) {
            ++laps;
            lapCounted = true;
        }
    }

    public final boolean isDone() {
        return done;
    }

    public final byte getLapsDone() {
        return laps;
    }

    public final int getLapTotal() {
        // One more than the laps done, so 3 after two counted laps.
        return laps + 1;
    }

    public final void setPlace(byte place) {
        this.place = place;
    }

    public final byte getPlace() {
        return place;
    }

    public final int getTime() {
        return time;
    }

    public final String getTimeText() {
        return GameUtil.formatTime(time);
    }

    public final String getStatusText() {
        return GameUtil.formatTime(time);
    }

    public final int getSpeed() {
        return speed;
    }

    public final int getDamage() {
        return damage;
    }

    // the heading on the HUD's half circle: left 0, up 4, right 8
    public final int getDirection() {
        // Example: step 14 (315 degrees, up-left) gives 2; steps 5 to 8, right of straight down,
        // clamp to 8, and steps 9 to 11 clamp to 0.
        int step = getStep();
        if (step >= 12) {
            return step - 12;
        }
        if (step <= 4) {
            return step + 4;
        }
        return step <= 8 ? 8 : 0;
    }

    public final boolean hasNos() {
        return nos > 0;
    }

    public final boolean canUseNos() {
        // A new charge is refused while a boost is still running.
        return isRacing() && !isBoosting();
    }

    public final void useNos() {
        if (nos > 0) {
            --nos;
            // Fifteen calls of updateEffects pass before the boost ends.
            boostTicks = 15;
        }
    }

    public final boolean isBoosting() {
        return boostTicks > 0;
    }

    public final void updateEffects() {
        if (boostTicks > 0) {
            --boostTicks;
        }
        // Cycles 0 to 3; draw uses it to shift the smoke image a pixel each tick.
        smokeTicks = (byte) ((smokeTicks + 1) & 3);
    }

    public final int getX() {
        return x >> 12;
    }

    public final int getY() {
        return y >> 12;
    }

    public final int getHitWidth() {
        // & 7 folds a heading onto its opposite, which has the same box. Steps 2 and 6 (diagonals)
        // are 14 square, steps 3 to 5 near side-on are 16 wide, and the rest are 10 wide.
        int step = getStep() & 7;
        return step == 2 || step == 6 ? 14 : step >= 3 && step <= 5 ? 16 : 10;
    }

    public final int getHitHeight() {
        // The box turns with the car: 16 wide goes with 10 high and 10 wide with 16 high.
        return getHitWidth() == 14 ? 14 : 26 - getHitWidth();
    }

    public final int getRadius() {
        return 9;
    }

    // overlapping that box pushes this car out of it, not into a wall; heading into it, this car ran into it
    public final boolean collidesWith(int ox, int oy, int w, int h, int r) {
        // Each call clears the flag first, so it reports only this box.
        collided = false;
        int dx = ox - getX();
        int dy = oy - getY();
        // Cheap reject: more than r + 9 apart on either axis.
        if (Math.abs(dx) > r + getRadius() || Math.abs(dy) > r + getRadius()) {
            return false;
        }
        // Overlap per axis from the half sums of both boxes; widths 10 and 16 at dx 10 overlap by
        // 13 - 10 = 3.
        int overlapX = (getHitWidth() + w) / 2 - Math.abs(dx);
        int overlapY = (getHitHeight() + h) / 2 - Math.abs(dy);
        if (overlapX <= 0 || overlapY <= 0) {
            return false;
        }
        // Dot product of the heading (sin, -cos) with the offset to the other box, positive when
        // that box lies ahead.
        collided = sin() * dx - cos() * dy > 0;
        int nx = x;
        int ny = y;
        // Pushes out along the axis of least overlap, away from the other box.
        if (overlapX < overlapY) {
            nx -= GameUtil.toFixed(dx > 0 ? overlapX : -overlapX);
        } else {
            ny -= GameUtil.toFixed(dy > 0 ? overlapY : -overlapY);
        }
        if (!isSolid(nx, ny)) {
            x = nx;
            y = ny;
        }
        return true;
    }

    public final boolean isCollided() {
        return collided;
    }

    public final void onCollide() {
        speed /= 2;
    }

    public final void prepareFrame(boolean clear) {
        if (clear) {
            collided = false;
        }
    }

    public final void draw(Graphics g, TransformDrawer drawer, int viewX, int viewY, boolean flag, int a, int b, boolean menu) {
        // The garage draws at double size.
        int scale = menu ? 2 : 1;
        int s = sin() * scale;
        int c = cos() * scale;
        int colour = g.getColor();
        int cx = getX() - viewX;
        int cy = getY() - viewY;
        if (view != null && isBoosting()) {
            // The flame sits 12 pixels (times scale) behind the centre and is drawn first, so the
            // body covers it.
            g.drawImage(view.getNosImage(), cx - (s * 12 >> 12), cy + (c * 12 >> 12), Graphics.HCENTER | Graphics.VCENTER);
        }
        // Later parts paint over earlier ones: two part 6 rectangles at rear and front, then part
        // 4 over the 10 by 16 body, part 5 down the middle and part 7 ahead of centre.
        fillPart(g, 6, -6, -7, 6, -3, cx, cy, s, c);
        fillPart(g, 6, -6, 3, 6, 7, cx, cy, s, c);
        fillPart(g, 4, -5, -8, 5, 8, cx, cy, s, c);
        fillPart(g, 5, -1, -8, 1, 8, cx, cy, s, c);
        fillPart(g, 7, -3, 1, 3, 5, cx, cy, s, c);
        if (view != null && damage > 100) {
            g.drawImage(view.getSmokeImage(), cx + smokeTicks - 2, cy - smokeTicks, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Restores the caller's colour, which fillPart changed.
        g.setColor(colour);
    }

    public final void writeState(DataOutputStream out) throws IOException {
        // readState must read these fields in this order; model, value, maxSpeed, index and drag
        // are not written and keep what setup gave.
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(angle);
        out.writeInt(speed);
        out.writeInt(damage);
        out.writeInt(time);
        out.writeInt(targetX);
        out.writeInt(targetY);
        out.writeByte(checkpoint);
        out.writeByte(laps);
        out.writeByte(nos);
        out.writeByte(boostTicks);
        out.writeByte(place);
        out.writeBoolean(running);
        out.writeBoolean(done);
        out.writeBoolean(lapCounted);
    }

    public final void readState(DataInputStream in) throws IOException {
        // The order matches writeState exactly; a change to one must be made in the other.
        x = in.readInt();
        y = in.readInt();
        angle = in.readInt();
        speed = in.readInt();
        damage = in.readInt();
        time = in.readInt();
        targetX = in.readInt();
        targetY = in.readInt();
        checkpoint = in.readByte();
        laps = in.readByte();
        nos = in.readByte();
        boostTicks = in.readByte();
        place = in.readByte();
        running = in.readBoolean();
        done = in.readBoolean();
        lapCounted = in.readBoolean();
    }

    // a rectangle of the car, from left to right and rear to front, in the colour of its part;
    // s and c are the heading's sine and cosine times the drawing scale
    private void fillPart(Graphics g, int part, int left, int rear, int right, int front, int cx, int cy, int s, int c) {
        g.setColor(GameUtil.expandNibbles(getColor((short) part)));
        // A local point (across, along) maps to the screen as across * (c, s) + along * (s, -c),
        // shifted down 12 bits; at heading 0, rear -8 lands 8 pixels below the centre.
        int x0 = cx + (left * c + rear * s >> 12);
        int y0 = cy + (left * s - rear * c >> 12);
        int x1 = cx + (right * c + rear * s >> 12);
        int y1 = cy + (right * s - rear * c >> 12);
        int x2 = cx + (right * c + front * s >> 12);
        int y2 = cy + (right * s - front * c >> 12);
        int x3 = cx + (left * c + front * s >> 12);
        int y3 = cy + (left * s - front * c >> 12);
        // Two triangles cover the turned quad, since MIDP Graphics fills triangles but not
        // polygons.
        g.fillTriangle(x0, y0, x1, y1, x2, y2);
        g.fillTriangle(x0, y0, x2, y2, x3, y3);
    }

    // the turn, in fixed degrees, from the heading to the target; a drag racer goes straight
    private int getTurnNeeded() {
        if (drag) {
            return 0;
        }
        int dx = targetX - getX();
        int dy = targetY - getY();
        int dist = getProgress();
        if (dist == 0) {
            return 0;
        }
        // Sine of the angle from vertical, on the 4096 scale fixedSin uses.
        int sine = Math.abs(dx) * 4096 / dist;
        int low = 0;
        int high = 90;
        // Binary search for the largest whole degree 0-90 whose sine is at most that ratio; mid
        // rounds up, so low always moves.
        while (low < high) {
            int mid = (low + high + 1) / 2;
            if (GameUtil.fixedSin(GameUtil.fixedAngleMul(GameUtil.toFixed(mid))) <= sine) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        // Folds the 0-90 result into its quadrant: a target below (dy > 0) becomes 180 - low, and
        // one to the left becomes 360 - deg, so straight left gives 90, then 270.
        int deg = dy > 0 ? 180 - low : low;
        if (dx < 0) {
            deg = 360 - deg;
        }
        int turn = GameUtil.toFixed(deg) - angle;
        // Picks the shortest way round, in (-180, 180]: from heading 0 a target at 270 becomes
        // -90, a left turn.
        if (turn > FULL_TURN / 2) {
            turn -= FULL_TURN;
        } else if (turn <= -FULL_TURN / 2) {
            turn += FULL_TURN;
        }
        return turn;
    }

    // what grip allows in a tick at that speed: less in the rain, more with tyres
    private int getMaxTurn(int atSpeed) {
        int grip = (view.isRaining() ? 70 : 100) + getValue(2) * 30;
        // Example: dry, no tyres, at speed 200 this is toFixed(15000) / 960, about 15.6 degrees a
        // call, and at speed 0 about 94; tyres add 30 to grip.
        return GameUtil.toFixed(grip * 150) / (4 * (atSpeed + 40));
    }

    private boolean isSolid(int fx, int fy) {
        // Shifts 16 bits, 12 for the fraction and 4 more for 16-pixel tiles.
        return GameUtil.collides(view.getTile(fx >> 16, fy >> 16), view.getLevel(), view.trackIndex);
    }

    private int sin() {
        return GameUtil.fixedSin(GameUtil.fixedAngleMul(angle));
    }

    private int cos() {
        return GameUtil.fixedCos(GameUtil.fixedAngleMul(angle));
    }
}
