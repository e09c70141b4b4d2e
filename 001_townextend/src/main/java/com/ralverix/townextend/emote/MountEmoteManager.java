package com.ralverix.townextend.emote;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /emote montura}: a Cobblemon Pokémon of the species appears beside the player, who rides
 * it for the given seconds. Crouching while it is in the air gets off early, {@code /emote stop}
 * and leaving the server end it too; when the ride ends the Pokémon goes away.
 */
public final class MountEmoteManager {

    /** Seconds of a ride when the command gives none. */
    private static final float DEFAULT_SECONDS = 10f;
    /** Cobblemon's default level for a new Pokémon. */
    private static final int LEVEL = 10;
    /** How far to the player's right the Pokémon appears, in blocks. */
    private static final double SIDE = 1.5;

    /** Active rides by player UUID. Only touched on the server thread. */
    private static final Map<UUID, Ride> RIDES = new HashMap<>();

    private static final class Ride {
        final PokemonEntity mount;
        int ticksLeft;

        Ride(PokemonEntity mount, int ticksLeft) {
            this.mount = mount;
            this.ticksLeft = ticksLeft;
        }
    }

    private MountEmoteManager() {
    }

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(MountEmoteManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                cancel(handler.method_32311().method_5667()));
    }

    /**
     * Spawns the Pokémon and seats the player on it, replacing any ride the player already had.
     * On false the reason has been sent to source.
     */
    public static boolean start(class_3222 player, String speciesLowercase,
                                @Nullable Float seconds, class_2168 source) {
        Species species = PokemonSpecies.getByName(speciesLowercase);
        if (species == null) {
            source.method_9213(class_2561.method_43470("No existe el pokémon '" + speciesLowercase + "'."));
            return false;
        }
        cancel(player.method_5667());

        class_3218 world = player.method_51469();
        PokemonEntity mount = new PokemonEntity(world, species.create(LEVEL), CobblemonEntities.POKEMON);
        // The player's right-hand side, from the yaw (yaw 0 faces +z, so the right is -x).
        double yaw = Math.toRadians(player.method_36454());
        mount.method_5814(player.method_23317() - Math.cos(yaw) * SIDE,
                player.method_23318(),
                player.method_23321() - Math.sin(yaw) * SIDE);
        mount.method_36456(player.method_36454());
        world.method_8649(mount);

        if (!player.method_5873(mount, true)) {
            mount.method_31472();
            source.method_9213(class_2561.method_43470("No puedes montar ahora: bájate primero de donde estés."));
            return false;
        }
        float secs = seconds != null ? seconds : DEFAULT_SECONDS;
        RIDES.put(player.method_5667(), new Ride(mount, Math.max(1, Math.round(secs * 20))));
        return true;
    }

    /** Ends the player's ride, if any: the player gets off and the Pokémon goes away. */
    public static void cancel(UUID playerId) {
        Ride ride = RIDES.remove(playerId);
        if (ride != null) {
            dismiss(ride.mount);
        }
    }

    private static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Ride>> it = RIDES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Ride> entry = it.next();
            Ride ride = entry.getValue();
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            // Ends when the time is up, when the player crouches while the Pokémon is off the
            // ground, or when the player is gone or no longer on it.
            boolean over = --ride.ticksLeft <= 0
                    || player == null
                    || ride.mount.method_31481()
                    || player.method_5854() != ride.mount
                    || (player.method_5715() && !ride.mount.method_24828());
            if (over) {
                it.remove();
                dismiss(ride.mount);
            }
        }
    }

    private static void dismiss(PokemonEntity mount) {
        mount.method_5772();
        mount.method_31472();
    }
}
