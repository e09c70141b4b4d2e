// Stand-in for Minecraft (intermediary names), written for this project's build: plain data, no game.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** PlayerInfo: a tab-list entry, with the profile's skin. */
public class class_640 {
    private final GameProfile profile;

    public class_640(GameProfile profile, boolean enforcesSecureChat) {
        this.profile = profile;
    }

    /** Skins are not downloaded here: the default skin of the profile's id. */
    public class_8685 method_52810() { return class_1068.method_4648(profile.getId()); }
}
