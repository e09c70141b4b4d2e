package com.ralverix.townextend.client.intro;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Flying the god along the route like a pilot would.
 *
 * <p>Speed changes with limited acceleration and braking, slows for climbs and
 * sharp turns, picks up in dives, and brakes to a stop when landing. The
 * heading and pitch follow the path with a lag, the bank follows the turn, an
 * optional weave adds a side-to-side S, and {@link #wind} reports how hard the
 * glide is pushing.</p>
 */
@Environment(EnvType.CLIENT)
final class IntroFlight {

    final IntroPath path;

    // --- tunables -----------------------------------------------------------
    double cruise = 20, vMin = 6, vMax = 40;
    /**
     * Per-second changes of speed: with accel 11, 0 to cruise 20 takes about 1.8 s.
     */
    double accel = 11, decel = 9;
    double climb = 0.5;       // fraction of cruise lost per unit of climb grade
    double dive = 1.5;        // how fast a dive picks up speed toward vMax
    double g = 16;
    double bankMax = 42;
    boolean land;
    double landBrake = 5.5;
    double weave;             // metres of side-to-side S, 0 = none
    double weaveTime = 2.6;   // seconds per S
    double turnMost = 46;     // 0 = never slow in a turn; else the turn rate (°/s) allowed at speed
    // Live state, readable by the scene every frame.
    double s, v, time;
    /**
     * NaN until the constructor seeds it from the route's opening direction.
     */
    double yaw = Double.NaN, pitch, bank;
    double wind, turnRate;

    /** The speed being aimed for, so {@link #later} can extrapolate. */
    private double making;

    /** The lagged heading and bank lines, before the weave is added. */
    private double lineYaw = Double.NaN, lineBank;

    /** Held in place: target speed zero, level pitch and bank. */
    boolean hover;
    /** Position, refreshed every step. */
    final double[] pos = new double[3];
    /**
     * Scratch vectors reused every step so stepping allocates nothing.
     */
    private final double[] dir = new double[3], ahead = new double[3], dirLater = new double[3];
    /** The wanted yaw, pitch and bank of the previous step, for the follow. */
    private double yawBefore = Double.NaN, pitchBefore = Double.NaN, bankBefore = Double.NaN;

    IntroFlight(IntroPath path) {
        this.path = path;
        path.at(0, pos);
        path.direction(0, 1.5, dir);
        yaw = IntroPath.yaw(dir);
        lineYaw = yaw;
        pitch = IntroPath.pitch(dir);
    }

    boolean arrived() {
        // Within 0.05 m of the end counts as there; when landing, speed must also have dropped
        // under 1.
        return s >= path.length() - 0.05 && (!land || v < 1);
    }

    /** @return metres of route left */
    double left() {
        return Math.max(0, path.length() - s);
    }

    /**
     * Advance by {@code dt} seconds in sub-steps of at most 8 ms (up to 40 of
     * them), so a long frame catches up instead of kinking.
     */
    void step(double dt) {
        if (dt <= 0) {
            return;
        }
        // e.g. dt 0.05 gives 7 sub-steps of about 7.1 ms. Past 0.32 s the cap of 40 makes each
        // sub-step longer than 8 ms.
        int n = Math.max(1, Math.min(40, (int) Math.ceil(dt / 0.008)));
        for (int i = 0; i < n; i++) {
            stepOnce(dt / n);
        }
    }

    private void stepOnce(double dt) {
        time += dt;
        double target;
        if (hover) {
            target = 0;
        } else {
            // The speed wanted from the slope a little ahead, capped by the
            // turns in braking reach and by the landing brake.
            path.direction(s + Math.max(2, v * 0.35), 1.5, ahead);
            double up = ahead[1];
            // Only descents steeper than 0.15 downward count; steep reaches 1 at -up = 0.707.
            double steep = Math.max(0, -up - 0.15) / 0.557;
            // e.g. cruise 20, climb 0.5, up 0.2 gives 18. A dive with steep 0.5 and dive 1.5 adds
            // 0.75 × (40 - 20) = 15, giving 35.
            target = cruise * (1 - climb * Math.max(0, up)) + (vMax - cruise) * Math.min(1, dive * steep);
            target = Math.max(vMin, Math.min(vMax, target));
            if (turnMost > 0) {
                target = Math.min(target, turnLimit());
            }
            if (land) {
                // sqrt(2·landBrake·d) is the speed that brakes to zero in d metres; the +0.4 keeps
                // it creeping to the end. 10 m left caps at about 10.9.
                target = Math.min(target, Math.sqrt(2 * landBrake * left()) + 0.4);
            }
        }
        making = target;
        double dv = target - v;
        // The speed change per sub-step is capped by accel·dt upward and decel·dt downward.
        v += Math.max(-decel * dt, Math.min(accel * dt, dv));
        if (v < 0) {
            v = 0;
        }
        // Position never runs past the route's end.
        s = Math.min(path.length(), s + v * dt);
        path.at(s, pos);
        path.direction(s, 1.5, dir);
        double horiz = Math.hypot(dir[0], dir[2]);
        // A nearly vertical direction leaves no heading: keep the last one.
        double wantYaw = horiz > 0.15 ? IntroPath.yaw(dir) : yaw;
        double wantPitch = hover ? 0 : IntroPath.pitch(dir);
        // Keep pitch away from straight up or down.
        wantPitch = Math.max(-70, Math.min(70, wantPitch));
        // The NaN seeds make the first follow start from the wanted value instead of jumping from
        // NaN.
        if (Double.isNaN(lineYaw)) {
            lineYaw = wantYaw;
        }
        if (Double.isNaN(yawBefore)) {
            yawBefore = wantYaw;
            pitchBefore = wantPitch;
        }
        lineYaw = IntroPath.followAngle(lineYaw, yawBefore, wantYaw, dt, LOOK_SPEED);
        // Kept after the follow so the next step passes this step's wanted yaw as the previous
        // one.
        yawBefore = wantYaw;
        yaw = lineYaw;
        pitch = IntroPath.follow(pitch, pitchBefore, wantPitch, dt, LOOK_SPEED);
        pitchBefore = wantPitch;

        // Banked turn: tan(bank) = v * turnRate / g.
        turnRate = path.turn(s) * v;
        // e.g. v 20, turnRate 30°/s: 20 × 0.524 / 16 = 0.654, so about 33°, before clamping to
        // bankMax.
        double lean = Math.toDegrees(Math.atan(v * Math.toRadians(turnRate) / g));
        double wantBank = hover ? 0 : Math.max(-bankMax, Math.min(bankMax, lean));
        if (Double.isNaN(bankBefore)) {
            bankBefore = wantBank;
        }
        lineBank = IntroPath.follow(lineBank, bankBefore, wantBank, dt, BANK_SPEED);
        bankBefore = wantBank;
        bank = lineBank;

        // Weave: a side-to-side S laid over position, yaw and bank.
        if (weave > 0 && !hover && weaveTime > 0.2) {
            // Scaled by speed and faded in and out over the first and last 24 m.
            double amount = weave * Math.min(1, v / Math.max(1, cruise))
                    * Math.max(0, Math.min(1, Math.min(s, left()) / 24.0));
            if (amount > 1e-4) {
                double w = 2 * Math.PI / weaveTime;
                double ph = time * w;
                double off = amount * Math.sin(ph);
                // side and push are the first and second time derivatives of off, giving the yaw
                // lean and the bank for the S.
                double side = amount * w * Math.cos(ph);
                double push = -amount * w * w * Math.sin(ph);
                // Sideways offset, plus a little lift.
                double a = Math.toRadians(lineYaw);
                pos[0] += -Math.cos(a) * off;
                pos[2] += -Math.sin(a) * off;
                // Lift runs at twice the weave frequency, a small bob per S.
                pos[1] += amount * 0.3 * Math.sin(ph * 2 + 0.8);
                // Dividing by at least 4 keeps the yaw swing from blowing up at low speed.
                yaw = lineYaw + Math.toDegrees(Math.atan2(side, Math.max(4, v)));
                // Same banked-turn rule as above, with the weave's sideways acceleration.
                bank = lineBank + Math.toDegrees(Math.atan(push / g));
            }
        }

        // Wind: flying past cruise, diving, or climbing fast.
        double fast = (v - cruise * 1.12) / Math.max(1, vMax - cruise * 1.12);
        double falling = Math.max(0, -dir[1] - 0.12) * 2.2 * v / Math.max(1, cruise);
        double rising = Math.max(0, dir[1] - 0.2) * 0.9 * v / Math.max(1, cruise);
        double wantWind = Math.max(0, Math.min(1, Math.max(fast, Math.max(falling, rising * 0.5))));
        // rises quickly, eases off slower
        wind += (wantWind - wind) * (1 - Math.exp(-dt * (wantWind > wind ? 5 : 2.2)));
    }

    /**
     * @param seconds lookahead
     * @param out {x, y, z, yaw°} - where the flight will be and where it will
     *            head after {@code seconds}
     */
    void later(double seconds, double[] out) {
        double t = Math.max(0, seconds);
        double d;
        if (hover) {
            d = 0;
        } else {
            // distance covered while the speed ramps toward the target, then holds it
            double dv = making - v;
            double rate = dv > 0 ? accel : decel;
            double reach = rate > 1e-6 ? Math.abs(dv) / rate : 0;
            double sign = dv > 0 ? 1 : -1;
            d = t <= reach ? v * t + 0.5 * sign * rate * t * t
                    : v * reach + 0.5 * sign * rate * reach * reach + making * (t - reach);
        }
        // Clamped so the lookahead never moves backward or past the route's end.
        double sl = Math.max(0, Math.min(path.length(), s + Math.max(0, d)));
        path.at(sl, out);
        path.direction(sl, 1.5, dirLater);
        out[3] = Math.hypot(dirLater[0], dirLater[2]) > 0.15 ? IntroPath.yaw(dirLater) : yaw;
    }

    /** The highest speed from which every turn within braking reach can still be taken at turnMost. */
    private double turnLimit() {
        double lim = Double.MAX_VALUE;
        // Stopping distance plus 12 m, capped at 140 m. e.g. v 30, decel 9 gives 50 + 12 = 62 m.
        double reach = Math.min(140, v * v / (2 * Math.max(1, decel)) + 12);
        // Sampled every 2.5 m; samples past the route's end are skipped.
        for (double d = 0; d <= reach && s + d <= path.length(); d += 2.5) {
            double c = Math.abs(path.turn(s + d));
            // Turns under 0.05 are ignored as straight.
            if (c < 0.05) {
                continue;
            }
            // The speed at which this turn runs at turnMost, never below vMin.
            double vc = Math.max(vMin, turnMost / c);
            // The fastest current speed that can still brake to vc within d. e.g. vc 23, d 20,
            // decel 9 gives sqrt(529 + 360) ≈ 29.8.
            lim = Math.min(lim, Math.sqrt(vc * vc + 2 * decel * d));
        }
        // MAX_VALUE when no turn is in reach, which leaves the caller's target unchanged.
        return lim;
    }

    /**
     * World point of a point given relative to the flier (right, up, forward),
     * turned about {@code pivot} height by the current attitude.
     */
    void local(double right, double up, double forward, double pivot, double[] out) {
        local(right, up, forward, pivot, pitch, bank, out);
    }

    /** Same as {@link #local(double, double, double, double, double[])} with an explicit pitch and bank. */
    void local(double right, double up, double forward, double pivot,
               double bodyPitch, double bodyBank, double[] out) {
        // Forward is negated because the model's nose is -Z. Pivot is subtracted here and added
        // back below, so the turn is about that height.
        double[] vec = {right, up - pivot, -forward};
        rotate(vec, yaw, bodyPitch, bodyBank);
        out[0] = pos[0] + vec[0];
        out[1] = pos[1] + pivot + vec[1];
        out[2] = pos[2] + vec[2];
    }

    void rotate(double[] vec) {
        rotate(vec, yaw, pitch, bank);
    }

    /**
     * Rotate a model-space vector (-Z nose, +X right, +Y up) by an attitude:
     * bank about forward, then pitch about right, then yaw about up.
     */
    static void rotate(double[] vec, double yaw, double pitch, double bank) {
        // At yaw 180 with zero pitch and bank the vector is unchanged, so model space faces along
        // yaw 180.
        double b = Math.toRadians(-bank);
        double p = Math.toRadians(-pitch);
        double a = Math.toRadians(180 - yaw);
        double x = vec[0], y = vec[1], z = vec[2];
        double x1 = x * Math.cos(b) - y * Math.sin(b);
        double y1 = x * Math.sin(b) + y * Math.cos(b);
        double z1 = z;
        double y2 = y1 * Math.cos(p) - z1 * Math.sin(p);
        double z2 = y1 * Math.sin(p) + z1 * Math.cos(p);
        double x2 = x1;
        vec[0] = x2 * Math.cos(a) + z2 * Math.sin(a);
        vec[1] = y2;
        vec[2] = -x2 * Math.sin(a) + z2 * Math.cos(a);
    }

    /** Follow rates of the look (yaw, pitch) and bank lines. */
    private static final double LOOK_SPEED = 0.14285714285714285, BANK_SPEED = 0.3846153846153846;
}
