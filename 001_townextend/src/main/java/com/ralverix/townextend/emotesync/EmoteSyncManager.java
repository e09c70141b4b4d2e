package com.ralverix.townextend.emotesync;

import com.ralverix.townextend.emote.EmoteAnimation;
import com.ralverix.townextend.emote.EmoteRegistry;
import com.ralverix.townextend.emote.EmoteServerManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Cada {@code checkEveryTicks} ticks recorre los jugadores y decide que
 * animacion poner a cada uno segun como se mueve y lo que lleva puesto.
 */
public final class EmoteSyncManager {

    private EmoteSyncManager() {
    }

    private static final class State {
        double x;
        double y;
        double z;
        boolean onGround;
        boolean primed;          // ya hay una pasada anterior con la que comparar
        String entryId;          // regla que esta activa (si alguna)
        long lastFireTick;       // cuando se reprodujo por ultima vez
        long busyUntilTick;      // hasta cuando no conviene interrumpirlo
    }

    /**
     * Per-player state keyed by UUID, pruned to online players after each pass and cleared on
     * reload.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Rule ids already warned about a missing animation, so each is logged once until reload.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
    private static int tickCounter = 0;

    public static void init() {
        EmoteSyncConfig.load();
        ServerTickEvents.END_SERVER_TICK.register(EmoteSyncManager::tick);
    }

    /** Recarga el json y olvida el estado de todos. Devuelve reglas cargadas. */
    public static int reload() {
        int count = EmoteSyncConfig.load();
        STATES.clear();
        WARNED.clear();
        return count;
    }

    private static void tick(MinecraftServer server) {
        if (!EmoteSyncConfig.enabled() || EmoteSyncConfig.entries().isEmpty()) {
            return;
        }
        int every = EmoteSyncConfig.checkEveryTicks();
        // One pass every `every` ticks: with 5, ticks 1 to 4 return and the fifth resets the
        // counter; 1 or less runs every tick.
        if (++tickCounter < every) {
            return;
        }
        tickCounter = 0;

        Set<UUID> online = new HashSet<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            online.add(player.method_5667());
            // A failure for one player is logged and the rest still update; the UUID is already
            // recorded, so that player's state survives.
            try {
                update(player, every);
            } catch (Exception e) {
                EmoteSyncConfig.LOGGER.warn("[TownExtend] emotes-sync fallo con {}: {}",
                        player.method_7334().getName(), e.toString());
            }
        }
        // Players who left lose their state, so a rejoin starts with an unprimed pass.
        STATES.keySet().retainAll(online);
    }

    private static void update(class_3222 player, int ticksSince) {
        State state = STATES.computeIfAbsent(player.method_5667(), id -> new State());

        // Deltas must be taken before the stored position is overwritten below.
        double dx = player.method_23317() - state.x;
        double dy = player.method_23318() - state.y;
        double dz = player.method_23321() - state.z;
        boolean wasOnGround = state.onGround;
        boolean primed = state.primed;

        state.x = player.method_23317();
        state.y = player.method_23318();
        state.z = player.method_23321();
        state.onGround = player.method_24828();
        state.primed = true;

        // Without a previous pass the stored position is the zero default, so the delta would be
        // meaningless.
        if (!primed) {
            return; // primera pasada: solo se anotan las coordenadas
        }

        long now = player.method_51469().method_8510();
        EmoteSyncAction moveAction = EmoteSyncAction.detect(player, dx, dy, dz, ticksSince, wasOnGround);
        EmoteSyncEntry want = moveAction == null ? null : findEntry(player, moveAction);

        if (want == null) {
            releaseIfNeeded(player, state, now);
            return;
        }

        // Ya esta poniendo exactamente este emote: solo se repite si toca.
        if (want.id().equals(state.entryId)) {
            if (want.action().isEvent()) {
                return; // un disparo unico no se vuelve a tocar
            }
            if (want.repeat() <= 0) {
                return; // una vez por entrada en el gatillo
            }
            // repeat is in seconds at 20 ticks each: 1.5 gives 30 ticks, never below 1. Checks run
            // once per pass, so the real spacing rounds up to the pass interval.
            long period = Math.max(1, Math.round(want.repeat() * 20));
            if (now - state.lastFireTick >= period) {
                fire(player, want, state, now);
            }
            return;
        }

        // Un evento aun en curso solo lo interrumpe una regla de prioridad mayor.
        if (state.entryId != null && now < state.busyUntilTick) {
            EmoteSyncEntry current = byId(state.entryId);
            if (current != null && current.action().isEvent()
                    && want.priority() <= current.priority()) {
                return;
            }
        }

        fire(player, want, state, now);
    }

    /** El gatillo se fue: corta la animacion atada a el, si tenia autorizado cortarla. */
    private static void releaseIfNeeded(class_3222 player, State state, long now) {
        if (state.entryId == null) {
            return;
        }
        EmoteSyncEntry current = byId(state.entryId);
        // Order matters: a running event is kept even when stopOnExit is set.
        if (current != null && current.action().isEvent() && now < state.busyUntilTick) {
            return; // un evento se deja acabar
        }
        if (current != null && current.stopOnExit() && now < state.busyUntilTick) {
            EmoteServerManager.stop(player);
            if (EmoteSyncConfig.debug()) {
                EmoteSyncConfig.LOGGER.info("[emotes-sync] {} <- corta '{}'",
                        player.method_7334().getName(), current.id());
            }
        }
        // Cleared even when nothing was stopped, so the same rule fires again on the next entry
        // into its trigger.
        state.entryId = null;
        state.busyUntilTick = 0;
    }

    private static void fire(class_3222 player, EmoteSyncEntry entry, State state, long now) {
        EmoteAnimation anim = EmoteRegistry.get(entry.animation());
        // A missing animation leaves state untouched, so the rule is tried again on every pass.
        if (anim == null) {
            if (WARNED.add(entry.id())) {
                EmoteSyncConfig.LOGGER.warn("[TownExtend] emotes-sync '{}': la animacion '{}' no existe en {}. Comprueba el nombre con /emote list.",
                        entry.id(), entry.animation(), EmoteRegistry.emoteDir());
            }
            return;
        }

        Float duration = entry.durationSeconds();
        int sent = EmoteServerManager.start(player, anim, duration);

        state.entryId = entry.id();
        state.lastFireTick = now;

        // Looping animations without a set duration count as at least 6 s. Busy time is at least
        // 10 ticks: a 0.3 s clip gives 6 ticks, raised to 10.
        float shown = EmoteServerManager.seconds(anim, duration);
        state.busyUntilTick = now + Math.max(10, Math.round(shown * 20));

        if (EmoteSyncConfig.debug()) {
            EmoteSyncConfig.LOGGER.info("[emotes-sync] {} -> '{}' ({} / {}) durante {}s, {} clientes",
                    player.method_7334().getName(), entry.id(), entry.action().id(),
                    entry.animation(), shown, sent);
        }
    }

    /** Primera regla habilitada que el jugador cumple para un gatillo dado. */
    public static EmoteSyncEntry findEntry(class_3222 player, EmoteSyncAction action) {
        // Config order decides: the first enabled match wins and priority is not consulted here.
        for (EmoteSyncEntry entry : EmoteSyncConfig.entries()) {
            if (!entry.enabled() || entry.action() != action) {
                continue;
            }
            if (entry.matchesEquipment(player)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * null when no loaded rule has this id; with duplicate ids the first is returned.
     */
    private static EmoteSyncEntry byId(String id) {
        for (EmoteSyncEntry entry : EmoteSyncConfig.entries()) {
            if (entry.id().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /** Accion que el jugador esta haciendo en este instante. */
    public static EmoteSyncAction currentAction(class_3222 player) {
        State state = STATES.get(player.method_5667());
        if (state == null || !state.primed) {
            return null;
        }
        // Deltas are measured from the last pass, with the current checkEveryTicks passed as the
        // interval.
        return EmoteSyncAction.detect(player,
                player.method_23317() - state.x,
                player.method_23318() - state.y,
                player.method_23321() - state.z,
                EmoteSyncConfig.checkEveryTicks(),
                state.onGround);
    }

    public static String currentEntryId(class_3222 player) {
        State state = STATES.get(player.method_5667());
        return state == null ? null : state.entryId;
    }
}
