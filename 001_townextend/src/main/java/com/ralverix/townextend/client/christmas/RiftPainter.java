package com.ralverix.townextend.client.christmas;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The rift's drawing primitives, independent of any renderer. Coordinates are in metres.
 * {@code raise} moves the depth cursor: after it, the next primitive draws in front of everything drawn so far.
 */
@Environment(EnvType.CLIENT)
interface RiftPainter {

    /** A flat quad, corners (x0,y0)-(x1,y1). */
    void fill(float x0, float y0, float x1, float y1, int argb);

    /** A flat vertical-gradient quad. */
    void gradient(float x0, float y0, float x1, float y1, int top, int bottom);

    /**
     * One billboard sprite. The {@code add} flag selects additive (glow) over shaded blending.
     */
    void sprite(int id, int frame, float x, float y, float z, float size, float turn, int argb, boolean add);

    /** Text centred on (x,y). */
    void text(String text, float x, float y, float size, int argb, int align);

    /** Width of the text at the given size. */
    float textWidth(String text, float size);

    /** The ship. */
    void ship(float x, float y, float z, float bank, float breath);

    /** The avatar, for the ceremony: looping {@code emote} at {@code (x,y,z)}. */
    void avatar(float x, float y, float z, float size, float yaw, float emote);

    /** Everything after this in the current primitive list draws in FRONT of everything before it. */
    void raise();

    /** Lift the cursor by this many metres. */
    void raiseBy(float metres);
}
