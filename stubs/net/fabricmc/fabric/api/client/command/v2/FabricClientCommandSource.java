// Stand-in for the Fabric API/loader, written for this project's build (host stand-in).
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

/** Who runs a client command: the local player; feedback goes to its chat. */
public interface FabricClientCommandSource {
    void sendFeedback(class_2561 message);

    void sendError(class_2561 message);

    class_310 getClient();

    class_746 getPlayer();
}
