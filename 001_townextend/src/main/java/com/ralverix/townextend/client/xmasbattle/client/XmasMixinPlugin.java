package com.ralverix.townextend.client.xmasbattle.client;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Plugin of the battle client's mixin config: with HubExtend installed that mod runs the battle
 * and the Christmas event itself, so none of these hooks is applied. It runs before Minecraft's
 * classes load and touches none of them.
 */
public final class XmasMixinPlugin implements IMixinConfigPlugin {
    private static final String PACKAGE = "com.ralverix.townextend.client.xmasbattle.client.mixin.";

    /** Asked once; the loaded mods do not change while the game runs. */
    private static Boolean hub;

    /** True when the HubExtend mod is loaded. */
    public static boolean hubExtendPresent() {
        if (hub == null) hub = FabricLoader.getInstance().isModLoaded("hubextend");
        return hub;
    }

    @Override
    public void onLoad(String mixinPackage) {}

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return !mixinClassName.startsWith(PACKAGE) || !hubExtendPresent();
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
