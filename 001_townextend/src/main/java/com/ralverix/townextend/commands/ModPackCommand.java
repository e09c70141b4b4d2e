/*
 * Registers /modpackreward and three server-wide listeners: right-clicking another player to ride
 * on their head, disconnect cleanup, and an end-of-tick reconciliation pass. Shared state lives in
 * two static maps: sittingMap (player UUID to seat entity) and headRidingMap (rider UUID to ridden
 * player UUID). A successful mount records the pair and rebroadcasts passengers. The tick pass,
 * throwOffRider and onPlayerLeave each drop the pair once the riding ends and rebroadcast so
 * clients see the change.
 */
package com.ralverix.townextend.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.ralverix.townextend.Main;
import com.ralverix.townextend.manager.ModpackRewardManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1531;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2743;
import net.minecraft.class_2752;
import net.minecraft.class_3222;
import net.minecraft.class_7157;

public class ModPackCommand {
    /**
     * Seat entity per seated player; the tick pass discards the seat once its player is gone, dead
     * or no longer riding it.
     */
    private static final Map<UUID, class_1531> sittingMap = new HashMap<>();
    /**
     * Rider UUID to ridden player UUID; a player can appear as a key only once, so each rider maps
     * to one mount.
     */
    private static final Map<UUID, UUID> headRidingMap = new HashMap<>();

    public static void register() {
        CommandRegistrationCallback.EVENT.register((CommandDispatcher<class_2168> dispatcher, class_7157 registryAccess, class_2170.class_5364 environment) -> {
            // The base command needs "modpack.command", while reload and remove_reward
            // additionally require "modpack.admin".
            dispatcher.register(class_2170.method_9247("modpackreward")
                    .requires(ctx -> Permissions.check(ctx, "modpack.command"))
                    .executes(ctx -> {
                        class_3222 player = (class_3222) ctx.getSource().method_9228();
                        assert player != null;
                        UUID uuid = player.method_5667();
                        // Membership in Main.modPackPlayer decides the branch: listed players go
                        // through the reward claim, everyone else gets the commands-no-modpack
                        // list.
                        if (Main.modPackPlayer.containsKey(uuid)) {
                            ModpackRewardManager modpackRewardManager = Main.instance.modpackRewardManager;
                            // tryClaimAsync completes off the command call, so the continuation is
                            // posted back with minecraftServer.execute before touching the player
                            // or running commands.
                            modpackRewardManager.tryClaimAsync(uuid).thenAccept(firstTime ->
                                    Main.instance.minecraftServer.execute(() -> {
                                        if (player == null) {
                                            return;
                                        }
                                        if (firstTime) {
                                            // Each configured command has %player% replaced by the
                                            // sender's name and is run through a permission level
                                            // 4 source, so "give %player% diamond 1" for a player
                                            // named Alex becomes "give Alex diamond 1".
                                            List<String> rewardCommands = Main.instance.getConfig().getStringList("commands-reward");
                                            for (String command : rewardCommands) {
                                                command = command.replace("%player%", ctx.getSource().method_44023().method_5477().getString());
                                                Main.instance.minecraftServer.method_3734().method_44252(
                                                        Main.instance.minecraftServer.method_3739().method_9206(4), command);
                                            }
                                        } else {
                                            // A claim that is not the first only gets a message;
                                            // no commands run.
                                            player.method_43496(class_2561.method_43470("§7Thanks for using the modpack."));
                                        }
                                    })
                            );
                        } else {
                            // Non-modpack players get their commands right away, without the async
                            // claim.
                            List<String> noModpackCommands = Main.instance.getConfig().getStringList("commands-no-modpack");
                            for (String command : noModpackCommands) {
                                command = command.replace("%player%", ctx.getSource().method_44023().method_5477().getString());
                                Main.instance.minecraftServer.method_3734().method_44252(
                                        Main.instance.minecraftServer.method_3739().method_9206(4), command);
                            }

                        }
                        // The result is 1 for both branches, before the async claim has finished.
                        return 1;
                    })
                    .then(class_2170.method_9247("reload")
                            .requires(ctx -> Permissions.check(ctx, "modpack.admin"))
                            .executes(ctx -> {
                                // Reloads the config so the next run reads updated commands-reward
                                // and commands-no-modpack lists.
                                Main.instance.getConfig().load();
                                ctx.getSource().method_45068(class_2561.method_43470("§aReload Success"));
                                return 1;
                            })
                    )
                    .then(class_2170.method_9247("remove_reward")
                            .requires(ctx -> Permissions.check(ctx, "modpack.admin"))
                            .then(class_2170.method_9244("player", class_2186.method_9305())
                                    .executes(ctx -> {
                                        class_3222 player = class_2186.method_9315(ctx, "player");
                                        ModpackRewardManager modpackRewardManager = Main.instance.modpackRewardManager;
                                        // Clears the stored claim for the chosen player so their
                                        // next /modpackreward counts as a first time; no feedback
                                        // is sent.
                                        modpackRewardManager.resetClaim(player.method_5667());
                                        return 1;
                                    })
                            )
                    )
            );
        });

        // Only a server-side, main-hand click by one player on a different player is handled;
        // anything else passes through with field_5811. Checking one hand stops the per-hand
        // callback from mounting twice.
        UseEntityCallback.EVENT.register((user, world, hand, target, hitResult) -> {
            if (world.method_8608()) return class_1269.field_5811;

            if (user instanceof class_3222 clicker && target instanceof class_3222 mounted) {

                if (clicker.method_5667().equals(mounted.method_5667())) return class_1269.field_5811;

                if (hand != class_1268.field_5808) {
                    return class_1269.field_5811;
                }

                // A clicker who is already riding gets an error, and the click is consumed without
                // attempting a mount.
                if (clicker.method_5765()) {
                    clicker.method_43496(class_2561.method_43470("§cYou are already riding something."));
                    return class_1269.field_5812;
                }

                // The pair is recorded, broadcast and announced only if riding actually starts.
                boolean success = clicker.method_5873(mounted, true);

                if (success) {
                    headRidingMap.put(clicker.method_5667(), mounted.method_5667());
                    // Every online player is sent the mounted player's new passenger list so the
                    // rider shows up on clients.
                    broadcastPassengers(mounted);
                    clicker.method_43496(class_2561.method_43470("§7You are on §a" + mounted.method_5477().getString() + "§7's head. Press §6Shift §7to get off."));
                    mounted.method_43496(class_2561.method_43470("§a" + clicker.method_5477().getString() + " §7is now on your head."));
                }

                // The interaction is consumed whether or not mounting succeeded.
                return class_1269.field_5812;
            }

            return class_1269.field_5811;
            });

        // The handler's player is cleaned up on disconnect so no map entries outlive the session.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> onPlayerLeave(handler.field_14140));

        // Both loops iterate over Map.copyOf snapshots because they remove entries from the live
        // maps while iterating.
        ServerTickEvents.END_SERVER_TICK.register((server -> {
            for (Map.Entry<UUID, class_1531> entry : Map.copyOf(sittingMap).entrySet()) {

                UUID playerUUID = entry.getKey();
                class_1531 seat = entry.getValue();

                class_3222 player = server.method_3760().method_14602(playerUUID);

                // A seat is dropped when its player is offline or dead, or when the seat itself
                // has already been removed.
                if (player == null || !player.method_5805() || seat.method_31481()) {
                    removeSeat(playerUUID, seat);
                    continue;
                }

                // A player still riding the seat keeps it; otherwise the seat is discarded, the
                // entry removed and the player told they stood up.
                if (player.method_5854() != null && player.method_5854().equals(seat)) continue;
                if (!seat.method_31481()) seat.method_31472();
                sittingMap.remove(playerUUID);
                player.method_43496(class_2561.method_43470("§7You stood up."));
            }

            for (Map.Entry<UUID, UUID> entry : Map.copyOf(headRidingMap).entrySet()) {

                UUID clickerUUID = entry.getKey();
                UUID mountedUUID = entry.getValue();

                class_3222 clicker = server.method_3760().method_14602(clickerUUID);
                class_3222 mounted = server.method_3760().method_14602(mountedUUID);

                // If either side is offline the pair is dropped silently, since there may be
                // nobody to message.
                if (clicker == null || mounted == null) {
                    headRidingMap.remove(clickerUUID);
                    continue;
                }

                // The method_5765 check runs first so method_5854 is only compared when the
                // clicker is riding something. A rider no longer on this mount is unregistered,
                // and the mounted player is told.
                if (clicker.method_5765() && clicker.method_5854().equals(mounted)) continue;
                headRidingMap.remove(clickerUUID);
                broadcastPassengers(mounted);
                mounted.method_43496(class_2561.method_43470("§a" + clicker.method_5477().getString() + " §7got off your head."));
            }

        }));
    }

    /**
     * Dismounts every player passenger, unregisters them, and launches each along the mounted
     * player's horizontal facing. Non-player passengers are left in place.
     */
    public static void throwOffRider(class_3222 mounted) {
        if (mounted.method_5685().isEmpty()) return;

        // Dismounting changes the passenger list, so the loop walks a copy.
        for (class_1297 passenger : List.copyOf(mounted.method_5685())) {
            if (!(passenger instanceof class_3222 rider)) continue;

            rider.method_5848();
            headRidingMap.remove(rider.method_5667());

            // The look vector is flattened and renormalised. A look of (0.3, 0.9, 0.4) has
            // horizontal length 0.5, giving direction (0.6, 0.8) and velocity (1.2, 0.5, 1.6);
            // looking straight up or down gives length 0 and a purely vertical push of 0.5.
            class_243 look = mounted.method_5720();
            double hx = look.field_1352;
            double hz = look.field_1350;
            double len = Math.sqrt(hx * hx + hz * hz);
            if (len > 0) { hx /= len; hz /= len; }

            double horizontal = 2.0;
            double vertical = 0.5;

            class_243 velocity = new class_243(hx * horizontal, vertical, hz * horizontal);
            rider.method_18799(velocity);
            // After setting the velocity server-side, a class_2743 built from the rider is sent on
            // the rider's own connection.
            rider.field_6037 = true;
            rider.field_13987.method_14364(new class_2743(rider));
        }

        // The broadcast runs once after the loop, covering all passengers removed.
        broadcastPassengers(mounted);
    }

    /**
     * Builds one class_2752 from the vehicle and sends that same packet to every player returned
     * by the server's player list.
     */
    private static void broadcastPassengers(class_3222 vehicle) {
        class_2752 packet = new class_2752(vehicle);
        vehicle.method_51469().method_8503().method_3760()
                .method_14571()
                .forEach(p -> p.field_13987.method_14364(packet));
    }

    /**
     * The seat is discarded only if not already removed, then its map entry is dropped; the tick
     * pass and onPlayerLeave both rely on this.
     */
    private static void removeSeat(UUID playerUUID, class_1531 seat) {
        if (!seat.method_31481()) seat.method_31472();
        sittingMap.remove(playerUUID);
    }

    /**
     * Handles both roles a leaving player can have: rider of another player, mount for others, and
     * holder of a seat.
     */
    public static void onPlayerLeave(class_3222 player) {
        // A leaving rider is dismounted and unregistered, and the mount's new passenger list is
        // broadcast.
        if (player.method_5765() && player.method_5854() instanceof class_3222 mounted) {
            player.method_5848();
            headRidingMap.remove(player.method_5667());
            broadcastPassengers(mounted);
        }


        // Passenger mappings are cleared before method_5772 runs, while the passenger list is
        // still populated. Otherwise the riders could no longer be found from this player.
        if (!player.method_5685().isEmpty()) {
            player.method_5685().forEach(p -> {
                if (p instanceof class_3222 passenger) {
                    headRidingMap.remove(passenger.method_5667());
                }
            });
            player.method_5772();
            broadcastPassengers(player);
        }

        // Any seat held by the leaving player is removed now rather than waiting for the tick
        // pass.
        class_1531 seat = sittingMap.get(player.method_5667());
        if (seat != null) {
            removeSeat(player.method_5667(), seat);
        }
    }
}
