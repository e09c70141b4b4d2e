// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.concurrent.CompletableFuture;

/** SkinManager: skins are not downloaded here, so a profile has the default skin of its id at once. */
public class class_1071 {
    public CompletableFuture<class_8685> method_52863(GameProfile profile) {
        return CompletableFuture.completedFuture(class_1068.method_4648(profile.getId()));
    }
}
