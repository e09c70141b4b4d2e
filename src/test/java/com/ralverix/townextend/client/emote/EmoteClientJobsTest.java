/*
 * Exercises the emote client through the Game host. At boot an animation file is written to the
 * config folder and loaded with /emote reload, so the server can play vaiven; the tests then start
 * and stop it by command or by packets sent with Launch.toClient, and read what ClientEmoteManager
 * holds. Further tests cover prop models that arrive as gzip-compressed JSON, the /emotesignos
 * settings saved to a text file, posing another player's model with a bent arm, and keyframe
 * sampling.
 */
package com.ralverix.townextend.client.emote;

import static com.ralverix.townextend.Game.run;
import static com.ralverix.townextend.Game.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralverix.townextend.Game;
import com.ralverix.townextend.emote.EmoteAnimation;
import com.ralverix.townextend.packets.emote.EmoteModelPacket;
import com.ralverix.townextend.packets.emote.EmoteStopScopePacket;
import host.Launch;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;
import net.minecraft.class_310;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_746;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The emote client's jobs, driven from the server's /emote and the client's /emotesignos in the host. */
class EmoteClientJobsTest {

    @BeforeAll
    static void boot() throws Exception {
        Game.boot();
        Path dir = Game.dir.resolve("config/townextend/emotes");
        Files.createDirectories(dir);
        // The animation's key ends in vaiven, which is the name /emote plays and playing()
        // reports; right_arm swings to -120 on x at 0.5 and back to 0 at 1.0.
        Files.writeString(dir.resolve("cliente.animation.json"), """
                {"format_version":"1.8.0","animations":{"animation.player.vaiven":{"loop":true,"animation_length":1.0,
                 "bones":{"right_arm":{"rotation":{"0.0":[0,0,0],"0.5":[-120,0,0],"1.0":[0,0,0]}}}}}}
                """);
        assertTrue(saw(run("/emote reload"), "Emotes recargados"));
    }

    private static class_746 me() {
        return class_310.method_1551().field_1724;
    }

    @Test
    void serverEmoteIsHeldAndSampledThenStopped() {
        // Each test first runs /emote stop, so an emote left by another test cannot already be
        // running.
        run("/emote stop", "/emote vaiven");
        EmoteAnimation playing = ClientEmoteManager.playing(me(), 0f);
        assertNotNull(playing);
        assertEquals("vaiven", playing.name());
        assertNotNull(ClientEmoteManager.firstPersonEmote());
        float[] out = new float[3];
        // At 0.5 the channel sits exactly on a keyframe, so x reads -120 with no blending.
        assertTrue(playing.sampleChannel(playing.track("right_arm").rotation, 0.5f, out));
        assertEquals(-120f, out[0], 1e-3);

        run("/emote stop");
        assertNull(ClientEmoteManager.playing(me(), 0f));
        assertNull(ClientEmoteManager.firstPersonEmote());
    }

    @Test
    void stopScopePayloadEndsOnlyThatScope() {
        run("/emote stop", "/emote vaiven");
        // With firstPerson true only the first-person emote is cleared; the same packet with false
        // then clears the emote that playing() reports.
        run("s2c EmoteStopScopePacket {\"playerId\":\"" + me().method_5667() + "\",\"firstPerson\":true}");
        assertNull(ClientEmoteManager.firstPersonEmote());
        assertNotNull(ClientEmoteManager.playing(me(), 0f));
        Launch.toClient(Launch.player, new EmoteStopScopePacket(me().method_5667(), false));
        assertNull(ClientEmoteManager.playing(me(), 0f));
    }

    @Test
    void loopingEmoteSentAgainGoesOn() {
        run("/emote stop", "/emote vaiven", "tick 10");
        ClientEmoteManager.ActiveEmote first = ClientEmoteManager.activeEmotes().get(me().method_5667());
        // After 10 ticks elapsed reads 10, and sending vaiven again while it loops keeps that time
        // instead of restarting at 0.
        assertEquals(10f, first.elapsed(class_310.method_1551().field_1687, 0f), 1e-3);
        run("/emote vaiven");
        ClientEmoteManager.ActiveEmote again = ClientEmoteManager.activeEmotes().get(me().method_5667());
        assertEquals(10f, again.elapsed(class_310.method_1551().field_1687, 0f), 1e-3);
        run("/emote stop");
    }

    @Test
    void propModelPayloadIsDecodedAndCached() throws Exception {
        BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // The model is JSON with base64 PNG texture data and one quad of twenty numbers,
        // compressed with gzip; index 5 is the first number of the second group of five, which is
        // 1.
        String json = "{\"quads\":[[0,0,0,0,0, 1,0,0,1,0, 1,1,0,1,1, 0,1,0,0,1]],\"texture\":\""
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}";
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        Launch.toClient(Launch.player, new EmoteModelPacket("Antorcha", "h1", gz.toByteArray()));
        // The model is sent as 'Antorcha' and is found under 'antorcha'.
        ClientPropModels.Baked baked = ClientPropModels.get("antorcha");
        assertNotNull(baked);
        assertEquals(1, baked.quads().length);
        assertEquals(1f, baked.quads()[0][5]);

        // Bytes that are not gzip leave nothing cached under that name.
        Launch.toClient(Launch.player, new EmoteModelPacket("roto", "h1", new byte[]{1, 2, 3}));
        assertNull(ClientPropModels.get("roto"));
    }

    @Test
    void emotesignosAnswersAndSaves() throws Exception {
        Path file = Game.dir.resolve("config/townextend/emote_signos.txt");
        assertTrue(saw(run("/emotesignos"), "[Emotes] Signos actuales"));
        // Each sign takes a value from -1 to 1 and keeps only its sign: 1, -0.5 and 0 become 1, -1
        // and 1, so 0 counts as positive.
        assertTrue(saw(run("/emotesignos 1 -0.5 0"), "Signos = §eX=1 Y=-1 Z=1"));
        assertTrue(Files.readString(file).startsWith("1 -1 1 "));
        assertTrue(saw(run("/emotesignos fpv"), "Brazos 1a persona"));
        assertTrue(saw(run("/emotesignos fpv 0.5 -0.25 0 2"), "aplicado y guardado"));
        assertTrue(saw(run("/emotesignos fpvgiro 90"), "Giro del rig de 1a persona = §e90.0"));
        // The file is one line: the three signs, the four fpv numbers, then the fpvgiro angle.
        assertEquals("1 -1 1 0.5 -0.25 0.0 2.0 90.0", Files.readString(file));
        // fpvdebug and fpvposicion flip each time they run, so each runs twice to end as it began.
        assertTrue(saw(run("/emotesignos fpvdebug"), "ENCENDIDO"));
        assertTrue(saw(run("/emotesignos fpvdebug"), "apagado"));
        assertTrue(saw(run("/emotesignos fpvposicion"), "ACTIVADO"));
        run("/emotesignos fpvposicion");

        List<String> bad = run("/emotesignos 5 0 0");
        // An out-of-range argument is refused by the command's own argument check, and the file
        // keeps its last saved line.
        assertTrue(saw(bad, "Float must not be more than 1.0, found 5.0"), bad.toString());
        assertEquals("1 -1 1 0.5 -0.25 0.0 2.0 90.0", Files.readString(file));
        // Writes back fixed values so the file does not keep this test's settings.
        run("/emotesignos -1 -1 1", "/emotesignos fpv 0 -0.12 0 1", "/emotesignos fpvgiro 0");
    }

    @Test
    void thirdPersonPoseFollowsTheEmoteAndBendsTheArm() {
        run("join Bea");
        class_742 bea = new class_742(class_310.method_1551().field_1687, Launch.byName("Bea").method_7334());
        java.util.Map<String, EmoteAnimation.Track> bones = new java.util.LinkedHashMap<>();
        EmoteAnimation.Track arm = new EmoteAnimation.Track();
        arm.rotation.add(new EmoteAnimation.Keyframe(0f, -90f, 0f, 0f, 0));
        EmoteAnimation.Track bend = new EmoteAnimation.Track();
        bend.rotation.add(new EmoteAnimation.Keyframe(0f, 40f, 0f, 0f, 0));
        bones.put("right_arm", arm);
        bones.put("right_arm_bend", bend);
        // The emote is built in code with right_arm at -90 and right_arm_bend at 40, then sent as
        // wire text in a play packet the way the server does.
        String wire = new EmoteAnimation("doblar", 1f, true, bones).toWire();
        // As the server sends it to every client.
        Launch.toClient(Launch.player, new com.ralverix.townextend.packets.emote.EmotePlayPacket(bea.method_5667(), "doblar", wire, 100, false));
        run("tick 10");
        class_591<class_742> model = new class_591<>();
        // What the player-model mixin does after the vanilla pose: emote pose, then skin hiding.
        ClientEmoteManager.apply(bea, model, 10f);
        float posed = (float) Math.toRadians(90);
        // The keyframe's -90 shows on two of the model's parts as +90 degrees in radians, and
        // quaternions now exist for the bent right arm.
        assertEquals(posed, model.field_3401.field_3654, 1e-3);
        assertEquals(posed, model.field_3486.field_3654, 1e-3);
        assertNotNull(ClientEmoteBend.quatsFor(model, ClientEmoteBend.Limb.RIGHT_ARM));

        // The model render: the pose is put back, the bent arm is hidden for the render and shown after.
        model.field_3401.field_3654 = 0f;
        // reassert brings the emote pose back after the test set the arm to 0, as can happen
        // between pose and render.
        ClientEmoteManager.reassert(model);
        assertEquals(posed, model.field_3401.field_3654, 1e-3);
        // renderBefore hides the bent arm, and renderAfter shows it again.
        ClientEmoteBend.renderBefore(model);
        assertFalse(model.field_3401.field_3665);
        ClientEmoteBend.renderAfter(model, new net.minecraft.class_4587(), new net.minecraft.class_4597.class_4598().getBuffer(null), 0, 0, -1);
        assertTrue(model.field_3401.field_3665);

        ClientEmoteManager.stop(bea.method_5667());
        // Once stopped, the vanilla pose of the frame stays as it is.
        model.field_3401.field_3654 = 0.3f;
        ClientEmoteManager.apply(bea, model, 11f);
        assertEquals(0.3f, model.field_3401.field_3654, 1e-6);
        // Once the emote stops, the right arm has no bend quaternions.
        assertNull(ClientEmoteBend.quatsFor(model, ClientEmoteBend.Limb.RIGHT_ARM));
        run("quit Bea");
    }

    @Test
    void samplingHoldsEndsAndInterpolates() {
        List<EmoteAnimation.Keyframe> linear = List.of(new EmoteAnimation.Keyframe(0f, 0f, 0f, 0f, 0),
                new EmoteAnimation.Keyframe(1f, 10f, 20f, 30f, 0));
        EmoteAnimation anim = new EmoteAnimation("t", 1f, false, new java.util.HashMap<>());
        float[] out = new float[3];
        // An empty channel returns false; linear keys give 2.5 and 7.5 at 0.25, and times before
        // the first key or past the last take that key's value.
        assertFalse(anim.sampleChannel(List.of(), 0.5f, out));
        assertTrue(anim.sampleChannel(linear, 0.25f, out));
        assertEquals(2.5f, out[0], 1e-5);
        assertEquals(7.5f, out[2], 1e-5);
        anim.sampleChannel(linear, 5f, out);
        assertEquals(10f, out[0], 1e-5);
        anim.sampleChannel(linear, -1f, out);
        assertEquals(0f, out[0], 1e-5);

        List<EmoteAnimation.Keyframe> smooth = List.of(new EmoteAnimation.Keyframe(0f, 0f, 0f, 0f, 1),
                new EmoteAnimation.Keyframe(1f, 10f, 0f, 0f, 1), new EmoteAnimation.Keyframe(2f, 10f, 0f, 0f, 1));
        anim.sampleChannel(smooth, 0.25f, out);
        // Catmull-Rom over 0, 0, 10, 10 at a quarter: 0.5 * (10 * 0.25 + 30 * 0.0625 - 20 * 0.015625) = 2.03125,
        // where a straight line would give 2.5.
        assertEquals(2.03125f, out[0], 1e-4);
    }
}
