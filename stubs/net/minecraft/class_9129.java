// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import io.netty.buffer.ByteBuf;

/** RegistryFriendlyByteBuf. */
public class class_9129 extends class_2540 {
    public class_9129(ByteBuf buf) {
        super(buf);
    }

    public class_9129() {
        super();
    }
}
