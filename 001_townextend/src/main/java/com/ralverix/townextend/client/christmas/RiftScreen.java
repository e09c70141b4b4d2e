package com.ralverix.townextend.client.christmas;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.ralverix.townextend.client.emote.ClientEmoteManager;
import com.ralverix.townextend.emote.EmoteAnimation;
import com.ralverix.townextend.packets.christmas.XmasPackets;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1068;
import net.minecraft.class_1109;
import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3298;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_8685;

import org.joml.Quaternionf;

/**
 * The Time Rift screen: steps the {@link RiftGame} at 60 ticks a second, steered by the mouse,
 * paints it through {@link RiftScene} as a {@link RiftPainter}, plays its sounds and reports the
 * run to the server.
 */
@Environment(EnvType.CLIENT)
public final class RiftScreen extends class_437 implements RiftPainter {

    // ---- sprite sheets, built on first use, and the ship ----
    private static final class_2960[] TEXTURES = new class_2960[RiftArt.ALL.length];

    /** The ship sheet. */
    private static final class_2960 SHIP = class_2960.method_60655("townextend", "textures/rift/rift_ship.png");
    /**
     * Static, so the filter is set once for the whole process rather than per screen.
     */
    private static boolean shipSmooth;

    /** The built-in rider dance, read once from the client jar or else the resource manager. */
    private static EmoteAnimation builtInEmote;
    /** The dance the server shipped with the current game, if any. */
    private static EmoteAnimation serverEmote;
    /**
     * This is set before the read is attempted, so a failed or missing sheet isn't retried and
     * builtInEmote stays null.
     */
    private static boolean builtInRead;

    /** The rider's player model, rebuilt when the arm width changes. */
    private class_591<class_742> model;
    private boolean slim;

    /** Set when the rider fails to draw once; the rider is then skipped. */
    private boolean avatarFailed;

    /** The live instance, so each result reaches the screen that's still playing. */
    private static RiftScreen live;

    private final RiftGame game;
    private class_332 ctx;
    /**
     * -1 marks that no frame has been drawn yet, so the first frame owes no ticks.
     */
    private long last = -1L;
    /**
     * -1 means no close countdown has started.
     */
    private long closeAt = -1L;
    /**
     * Holds the fraction of a tick owed between frames.
     */
    private float carry;
    /**
     * sent makes report() run at most once. failed makes the next tick close the screen.
     */
    private boolean sent, failed;

    private RiftScreen(RiftGame game) {
        super(class_2561.method_43470("Time Rift"));
        this.game = game;
    }

    /** Opens the rift from the server's ride message. */
    static void open(JsonObject msg) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        JsonArray ranks = XmasUi.arr(msg, "ranks");
        String[] names = new String[ranks.size()];
        // These three arrays run in parallel, indexed by rank.
        int[] mins = new int[ranks.size()], boosts = new int[ranks.size()];
        for (int i = 0; i < ranks.size(); i++) {
            JsonObject r = ranks.get(i).getAsJsonObject();
            names[i] = XmasUi.str(r, "name");
            mins[i] = (int) XmasUi.num(r, "min");
            boosts[i] = (int) XmasUi.num(r, "boost");
        }
        RiftGame game = new RiftGame(XmasUi.str(msg, "chart"), (int) XmasUi.num(msg, "seconds"),
                (int) XmasUi.num(msg, "coreHits"), (int) XmasUi.num(msg, "par"), names, mins, boosts, (int) XmasUi.num(msg, "waves"));
        // The server may ship a rift emote for the rider's dance; an absent or unreadable one
        // falls back to the built-in dance.
        serverEmote = null;
        try {
            if (msg.has("emote") && msg.get("emote").isJsonObject())
                serverEmote = EmoteAnimation.fromWire(msg.get("emote").toString());
        } catch (Throwable t) {
            System.err.println("[TownExtend] christmas: the server's rift emote can't be read, using the built-in one: " + t);
        }
        // live is set before the screen is shown, so keep() and result() can already find this
        // run.
        live = new RiftScreen(game);
        mc.method_1507(live);
        // Tell the server the rift is open.
        XmasClient.send(XmasPackets.C_USE, "rift:hello");
    }

    /** Whether a game is running. */
    static boolean flying() {
        return live != null;
    }

    /** Keeps the rift up mid-flight: reopens it when no screen is shown, and forgets it when the
     *  player is gone. */
    static void keep(class_310 mc) {
        if (live == null) return;
        // The live run is only reshown when no other screen is up. Any other screen is left in
        // place.
        if (mc.field_1724 == null) live = null;             // world gone — nothing to return to
        else if (mc.field_1755 == null) mc.method_1507(live);
    }

    /** Forgets the live game. */
    static void over() {
        live = null;
    }

    /** Shows the outcome and counts down to the close. */
    static void result(JsonObject msg) {
        RiftScreen s = live;
        // After over() has cleared live, a result still reaches a rift screen that is being shown.
        if (s == null && class_310.method_1551().field_1755 instanceof RiftScreen cur) s = cur;
        if (s == null) return;
        // The run is reported before the result is applied. report() is once-only, so a later
        // close adds nothing.
        s.report();
        List<String[]> team = new ArrayList<>();
        JsonArray rows = XmasUi.arr(msg, "team");
        for (int i = 0; i < rows.size(); i++) {
            JsonObject r = rows.get(i).getAsJsonObject();
            team.add(new String[]{XmasUi.str(r, "name"), XmasUi.str(r, "rank"), String.valueOf(XmasUi.num(r, "boost"))});
        }
        s.game.results(XmasUi.str(msg, "rank"), (int) XmasUi.num(msg, "boost"),
                XmasUi.bool(msg, "shared"), team);
        // Start a short countdown to the close so the result can be read before the screen drops.
        s.closeAt = class_156.method_658() + Math.max(2L, Math.min(20L, XmasUi.num(msg, "close"))) * 1000L - 250L;
    }

    /** Reports the run to the server — once, however the screen went away. */
    private void report() {
        if (sent) return;
        sent = true;
        XmasClient.send(XmasPackets.C_USE, "rift:" + game.report());
    }

    /** The rift doesn't pause the game. */
    @Override
    public boolean method_25421() {
        return false;
    }

    /** Escape doesn't close the rift. */
    @Override
    public boolean method_25422() {
        return false;
    }

    /** No background: the rift paints the whole frame itself. */
    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25432() {
        // Closed while no longer the live run: report the run as it stood.
        if (live != this) report();
        super.method_25432();
    }

    @Override
    public void method_25393() {
        long now = class_156.method_658();
        // With no countdown, phase 3 past step 1200 also closes the screen, so it can't wait for a
        // result forever.
        if (failed || (closeAt > 0 && now >= closeAt) || (closeAt < 0 && game.phase == 3 && game.step > 1200)) {
            // live is only cleared if it is this screen, so a newer run isn't forgotten.
            if (live == this) live = null;
            report();
            class_310.method_1551().method_1507(null);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        long now = class_156.method_658();
        if (last < 0L) last = now;
        // For example, a 50 ms frame owes 3 ticks. Gaps are capped at 500 ms, which is 30 ticks.
        carry += Math.min(500L, now - last) / 1000f * 60f;      // ticks owed at 60Hz
        last = now;

        // Aim from the mouse in the scene's space; the step count is capped so a frame hitch
        // can't burst through.
        float[] aim = RiftScene.aim(mouseX, mouseY, this.field_22789, this.field_22790);
        for (int n = 0; n < 30 && carry >= 1f; n++) {
            carry -= 1f;
            game.step(aim[0], aim[1]);
        }
        // A backlog above 30 ticks is dropped rather than played out over later frames.
        if (carry > 30f) carry = 0f;
        // Play whatever the steps queued.
        for (int[] s : game.sounds) play(s[0], s[1]);
        // The queue is cleared after playing, so each sound plays once.
        game.sounds.clear();
        // Once the run is over, report it.
        if (game.phase >= 2) report();

        ctx = graphics;
        class_4587 pose = graphics.method_51448();
        pose.method_22903();
        try {
            RiftScene.draw(this, game, this.field_22789, this.field_22790);
        } catch (Throwable t) {
            if (!failed) System.err.println("[TownExtend] christmas: the time rift couldn't be drawn: " + t);
            // The error is logged only the first time. The flag then makes the next tick close the
            // screen.
            failed = true;
        } finally {
            // These resets run even after a failed draw, so a tint or additive blend can't leak
            // into the rest of the frame.
            graphics.method_51452();
            graphics.method_51422(1f, 1f, 1f, 1f);
            RenderSystem.defaultBlendFunc();
            pose.method_22909();
        }
    }

    // ---- RiftPainter ----

    /** The cached dynamic texture for one sprite sheet: its frames stacked vertically. */
    private static class_2960 texture(int id) {
        class_2960 rl = TEXTURES[id];
        if (rl != null) return rl;
        RiftArt.Sprite s = RiftArt.ALL[id];
        // The frames are stacked vertically, so the sheet is w × (h × frames).
        int h = s.h * s.frames;
        class_1011 img = new class_1011(class_1011.class_1012.field_4997, s.w, h, false);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < s.w; x++) {
                int c = s.px[y * s.w + x];
                // swap the red and blue channels for the native image
                img.method_4305(x, y, (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16));
            }
        rl = class_2960.method_60655("townextend", "rift/" + s.name);
        class_310.method_1551().method_1531().method_4616(rl, new class_1043(img));
        // Each sheet is built once per id and reused across screens.
        TEXTURES[id] = rl;
        return rl;
    }

    @Override
    public void fill(float x, float y, float w, float h, int argb) {
        // Fully transparent or empty rectangles are skipped. A unit square is scaled so that
        // fractional positions and sizes can be drawn.
        if ((argb >>> 24) == 0 || w <= 0 || h <= 0) return;
        class_4587 pose = ctx.method_51448();
        pose.method_22903();
        pose.method_46416(x, y, 0f);
        pose.method_22905(w, h, 1f);
        ctx.method_25294(0, 0, 1, 1, argb);
        pose.method_22909();
    }

    @Override
    public void gradient(float x, float y, float w, float h, int top, int bot) {
        if (w <= 0 || h <= 0) return;
        class_4587 pose = ctx.method_51448();
        pose.method_22903();
        pose.method_46416(x, y, 0f);
        pose.method_22905(w, h, 1f);
        ctx.method_25296(0, 0, 1, 1, top, bot);
        pose.method_22909();
    }

    @Override
    public void sprite(int id, int frame, float cx, float cy, float w, float h, float deg, int argb, boolean add) {
        if ((argb >>> 24) == 0 || w <= 0 || h <= 0) return;
        RiftArt.Sprite s = RiftArt.ALL[id];
        class_4587 pose = ctx.method_51448();
        pose.method_22903();
        pose.method_46416(cx, cy, 0f);
        if (deg != 0f) pose.method_22907(class_7833.field_40718.rotationDegrees(deg));
        // This scales sheet pixels to the requested size. For example, a 16-pixel sprite drawn 32
        // wide scales by 2.
        pose.method_22905(w / s.w, h / s.h, 1f);
        RenderSystem.enableBlend();
        // With add set, source alpha is added onto what is already drawn.
        if (add) RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        else RenderSystem.defaultBlendFunc();
        ctx.method_51422((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
        // For example, frame 9 on a 4-frame sheet becomes frame 3, and -1 becomes 0.
        int fr = Math.max(0, Math.min(s.frames - 1, frame));        // pick the animation frame
        // The sprite is centred on (cx, cy). The v offset fr × h selects the frame's row.
        ctx.method_25293(texture(id), -s.w / 2, -s.h / 2, s.w, s.h, 0f, fr * s.h, s.w, s.h, s.w, s.h * s.frames);
        // The tint and blend are reset so later draws aren't coloured by this one.
        ctx.method_51422(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
        pose.method_22909();
    }

    @Override
    public float textWidth(String s, float scale) {
        return class_310.method_1551().field_1772.method_1727(s) * scale;
    }

    @Override
    public void text(String s, float x, float y, float scale, int argb, int align) {
        // Text with alpha below 8 is skipped.
        if ((argb >>> 24) < 8 || scale <= 0) return;
        class_327 tr = class_310.method_1551().field_1772;
        float w = tr.method_1727(s) * scale;
        // align 0 centres the text, a positive align right-aligns it, and a negative align
        // left-aligns it.
        float ox = align == 0 ? x - w / 2f : (align > 0 ? x - w : x);
        class_4587 pose = ctx.method_51448();
        pose.method_22903();
        pose.method_46416(ox, y, 0f);
        pose.method_22905(scale, scale, 1f);
        ctx.method_51433(tr, s, 0, 0, argb, false);
        pose.method_22909();
    }

    @Override
    public void ship(float x, float y, float unit, float deg, float alpha) {
        if (alpha <= 0 || unit <= 0) return;
        // For example, unit 16 draws the 358 × 270 sheet at twice its size.
        float sc = unit / 8f;
        class_4587 pose = ctx.method_51448();
        pose.method_22903();
        pose.method_46416(x, y, 0f);
        if (deg != 0f) pose.method_22907(class_7833.field_40718.rotationDegrees(deg));
        pose.method_22905(sc, sc, 1f);
        // Applied after the scale and rotation, so sheet pixel (179, 147) lands on (x, y) and the
        // ship turns about it.
        pose.method_46416(-179f, -147f, 0f);            // the sheet's pivot
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        ctx.method_51422(1f, 1f, 1f, Math.min(1f, alpha));
        ctx.method_25290(SHIP, 0, 0, 0f, 0f, 358, 270, 358, 270);
        ctx.method_51422(1f, 1f, 1f, 1f);
        pose.method_22909();
        // Smooth filtering for the ship sheet, set once.
        if (!shipSmooth) {
            // The flag is set before trying, so a failure isn't retried every frame.
            shipSmooth = true;
            try {
                class_310.method_1551().method_1531().method_4619(SHIP).method_4527(true, false);
            } catch (Throwable ignored) {}
        }
    }

    // ---- the rider: the player's own model, posed by the rift emote ----

    /** The rider's dance: the server's emote if one came with the game, else the built-in one,
     *  read once. */
    private static EmoteAnimation emote() {
        // A server emote overrides the built-in one on every call.
        if (serverEmote != null) return serverEmote;
        if (builtInRead) return builtInEmote;
        builtInRead = true;
        try (InputStream in = openEmotes()) {
            if (in != null) {
                JsonObject root = JsonParser
                        .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // The sheet can either wrap its emotes in an "emotes" object or be the bare map
                // itself.
                JsonObject emotes = root.has("emotes") && root.get("emotes").isJsonObject()
                        ? root.getAsJsonObject("emotes") : root;
                if (emotes.has("rift_buster") && emotes.get("rift_buster").isJsonObject())
                    builtInEmote = EmoteAnimation.fromWire(emotes.get("rift_buster").toString());
            }
        } catch (Throwable t) {
            System.err.println("[TownExtend] christmas: the built-in rift emote can't be read: " + t);
        }
        return builtInEmote;
    }

    /** Opens the emotes sheet: the client jar's own copy first, then the resource manager's. */
    private static InputStream openEmotes() {
        try {
            InputStream res = RiftScreen.class.getClassLoader()
                    .getResourceAsStream("assets/townextend/rift/rift_emotes.json");
            if (res != null) return res;
        } catch (Throwable ignored) {}
        try {
            Optional<class_3298> res = class_310.method_1551().method_1478()
                    .method_14486(class_2960.method_60655("townextend", "rift/rift_emotes.json"));
            if (!res.isPresent()) return null;
            return res.get().method_14482();
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public void avatar(float x, float footY, float unit, float roll, float heading, float t) {
        class_310 mc = class_310.method_1551();
        // Below 0.05 units the rider is skipped. After one failure it is skipped for good.
        if (mc.field_1724 == null || unit < 0.05f || avatarFailed) return;
        class_4587 pose = ctx.method_51448();
        pose.method_22903();
        try {
            // The player's skin and arm width, falling back to the default skin for their UUID.
            class_2960 skin;
            boolean wantSlim;
            try {
                class_8685 assets = mc.field_1724.method_52814();
                skin = assets.comp_1626();
                wantSlim = assets.comp_1629() == class_8685.class_7920.field_41122;
            } catch (Throwable skinFail) {
                skin = class_1068.method_4648(mc.field_1724.method_5667()).comp_1626();
                wantSlim = false;
            }
            // The model is built on first use and rebuilt only when the arm width changes.
            if (model == null || wantSlim != slim) {
                slim = wantSlim;
                model = new class_591<>(mc.method_31974().method_32072(
                        slim ? class_5602.field_27581 : class_5602.field_27577), slim);
            }
            float armPivotY = slim ? 2.5f : 2.0f;          // arm pivot height, slim vs classic

            // Reset every part to its rest pose each frame, then apply the dance.
            rest(model.field_3398, 0, 0, 0);
            rest(model.field_3391, 0, 0, 0);
            rest(model.field_3401, -5, armPivotY, 0);
            rest(model.field_27433, 5, armPivotY, 0);
            rest(model.field_3392, -1.9f, 12, 0);
            rest(model.field_3397, 1.9f, 12, 0);
            EmoteAnimation keys = emote();
            if (keys != null) {
                float len = keys.length();
                // For example, a looping 2 s dance at t = 5.5 plays at 1.5. A non-looping dance
                // holds its end pose, and a zero-length loop stays at 0.
                float et = keys.loop() && len > 0f ? (t % len) : Math.min(t, len);
                // The clamp keeps a negative t from posing before the start, since % keeps the
                // sign of t.
                ClientEmoteManager.poseModel(keys, Math.max(0f, et), 1f, model);
            } else {
                model.field_3401.field_3654 = -2.3f;    // arms-up fallback
                model.field_27433.field_3674 = -0.5f;
            }

            // The overlay layers follow their base parts and are shown.
            model.field_3394.method_17138(model.field_3398);
            model.field_3483.method_17138(model.field_3391);
            model.field_3486.method_17138(model.field_3401);
            model.field_3484.method_17138(model.field_27433);
            model.field_3479.method_17138(model.field_3392);
            model.field_3482.method_17138(model.field_3397);
            for (class_630 part : new class_630[]{model.field_3394, model.field_3483, model.field_3486,
                    model.field_3484, model.field_3479, model.field_3482})
                part.field_3665 = true;

            ctx.method_51452();     // flush what's drawn so far so the rider paints on top
            // Dividing by 0.9375 cancels the later 0.9375 scale, so the net scale is unit × 16.
            // For example, unit 2 gives 32.
            float scale = unit * 16f / 0.9375f;
            float yaw = 3.1415927f + roll;
            // Lifted to z 100 so the rider sits in front of the scene.
            pose.method_46416(x, footY, 100f);
            pose.method_22905(scale, scale, -scale);
            pose.method_22907(new Quaternionf()
                    .rotateZ(yaw)
                    .rotateX(RiftShip.LEAN));
            // Entity lighting for the rider; GUI lighting is restored afterwards.
            class_308.method_34742();
            // Turn about the vertical axis to the heading.
            pose.method_22907(class_7833.field_40716.rotationDegrees(180f - (float) Math.toDegrees(heading)));
            // Flips x and y, as entity models are drawn upside down in their own space.
            pose.method_22905(-1f, -1f, 1f);
            pose.method_22905(0.9375f, 0.9375f, 0.9375f);
            pose.method_46416(0f, -1.501f, 0f);
            class_4588 painter = ctx.method_51450().getBuffer(class_1921.method_23580(skin));
            for (class_630 part : new class_630[]{model.field_3398, model.field_3391, model.field_3401, model.field_27433,
                    model.field_3392, model.field_3397, model.field_3394, model.field_3483,
                    model.field_3486, model.field_3484, model.field_3479, model.field_3482})
                part.method_22699(pose, painter, 0xF000F0, class_4608.field_21444, -1);
            ctx.method_51452();     // flush the rider before anything else is drawn
        } catch (Throwable failure) {
            // A rider that can't be drawn is skipped from now on; the run keeps playing.
            avatarFailed = true;
            System.err.println("[TownExtend] christmas: the rift rider couldn't be drawn: " + failure);
        } finally {
            // The pose is popped here even after a throw, keeping the pose stack balanced. GUI
            // lighting is restored after a failure too.
            pose.method_22909();
            try {
                class_308.method_24211();
            } catch (Throwable ignored) {}
        }
    }

    /** Puts a part at the given pivot with no rotation and unit scale. */
    private static void rest(class_630 part, float x, float y, float z) {
        part.field_3657 = x;
        part.field_3656 = y;
        part.field_3655 = z;
        part.field_3654 = 0f;
        part.field_3675 = 0f;
        part.field_3674 = 0f;
        part.field_37938 = 1f;
        part.field_37939 = 1f;
        part.field_37940 = 1f;
    }

    @Override
    public void raise() {
        raiseBy(400f);
    }

    @Override
    public void raiseBy(float depth) {
        // Flush what's drawn so far, then lift the following draws by the given depth.
        ctx.method_51452();
        // The lift stays on the pose until render pops it, so every later draw this frame is
        // raised. Repeated calls add up.
        ctx.method_51448().method_46416(0f, 0f, depth);
    }

    /** One sound, picked by the game for what just happened. */
    private static void play(int kind, int detail) {
        try {
            class_1109 s;
            s = switch (kind) {
                case 0 -> class_1109.method_4758(class_3417.field_14669, 1.15f);
                case 1 -> class_1109.method_4758(class_3417.field_14703, 1.5f);
                // The pitch rises with detail. For example, detail 2 gives 1.15.
                case 2 -> class_1109.method_4758(class_3417.field_26942, 0.85f + detail * 0.15f);
                case 3 -> class_1109.method_4758(class_3417.field_14627, 0.8f + detail * 0.15f);
                case 4 -> class_1109.method_4758(class_3417.field_15081, 0.6f);
                case 5 -> class_1109.method_4758(class_3417.field_14709, 0.9f + detail * 0.2f);
                case 6 -> class_1109.method_4758(class_3417.field_26982, 0.7f);
                case 7 -> class_1109.method_4758(class_3417.field_15188, 0.8f);
                case 8 -> class_1109.method_4758(class_3417.field_14891, 1.2f);
                case 9 -> class_1109.method_4758(class_3417.field_15195, 1.0f);
                case 10 -> class_1109.method_4758(class_3417.field_14879, 0.6f);
                // Unknown kinds play nothing. Any failure is swallowed so a sound can't break the
                // frame.
                default -> null;
            };
            if (s != null) class_310.method_1551().method_1483().method_4873(s);
        } catch (Throwable ignored) {}
    }
}
