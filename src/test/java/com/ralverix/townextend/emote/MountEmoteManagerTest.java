package com.ralverix.townextend.emote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MountEmoteManagerTest {

    private final MinecraftServer server = new MinecraftServer();
    private final List<String> chat = new ArrayList<>();
    private final class_3222 player = new class_3222(server, server.method_30002(), new GameProfile(UUID.randomUUID(), "Ash"));
    private final class_2168 source = new class_2168(server, player, 0, false);

    @BeforeAll
    static void init() {
        MountEmoteManager.init();
    }

    MountEmoteManagerTest() {
        server.method_3760().method_14571().add(player);
        server.method_30002().method_8649(player);
        server.chatListener = (p, m) -> chat.add(m.getString());
    }

    @Test
    void ridesASpawnedPokemonUntilItsTimeIsUp() {
        assertTrue(MountEmoteManager.start(player, "lapras", 2f, source));

        PokemonEntity mount = assertInstanceOf(PokemonEntity.class, player.method_5854());
        assertEquals("Lapras", mount.getPokemon().getSpecies().getName());
        assertTrue(server.method_30002().entities().contains(mount));

        for (int i = 0; i < 39; i++) ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        assertSame(mount, player.method_5854());

        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        assertFalse(player.method_5765());
        assertTrue(mount.method_31481());
        assertFalse(server.method_30002().entities().contains(mount));
    }

    @Test
    void unknownSpeciesIsRefused() {
        assertFalse(MountEmoteManager.start(player, "agumon", null, source));
        assertFalse(player.method_5765());
        assertEquals(List.of("No existe el pokémon 'agumon'."), chat);
    }
}
