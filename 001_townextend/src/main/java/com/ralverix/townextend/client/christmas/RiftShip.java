package com.ralverix.townextend.client.christmas;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Constants for the rift ship sprite. */
@Environment(EnvType.CLIENT)
final class RiftShip {
    private RiftShip() {}

    /** Sprite texture and emote data; the sprite is 358x270 pixels, drawn at
     *  8 pixels per unit. */
    static final String TEXTURE = "textures/rift/rift_ship.png";
    static final String EMOTES = "rift/rift_emotes.json";
    static final String EMOTE = "rift_buster";
    static final int WIDTH = 358;
    static final int HEIGHT = 270;
    /**
     * At 8 pixels per unit the 358x270 sprite spans 44.75 x 33.75 units.
     */
    static final float PIXELS_PER_UNIT = 8f;
    /** Anchor point in the texture, in pixels. */
    static final float ORIGIN_X = 179f;
    static final float ORIGIN_Y = 147f;
    /** Nozzle offset. */
    static final float NOZZLE_X = 4f;
    static final float NOZZLE_Y = -10.66f;
    /** Muzzle tip offset. */
    static final float MUZZLE_X = 4.02f;
    static final float MUZZLE_Y = 29.659f;

    /** Lean angle in radians. */
    static final float LEAN = (float) Math.toRadians(25.0);
}
