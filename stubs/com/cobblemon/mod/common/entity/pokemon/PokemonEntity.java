// Stand-in for Cobblemon (a whole mod that cannot be had), written for this project's build: plain data, no game.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.client.entity.PokemonClientDelegate;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_6025;

/**
 * The entity of a Pokémon in the world: the Pokémon it holds and the state that keeps it from
 * interacting (battle id, busy locks, battle clone, uncatchable, tethering, beam mode).
 */
public class PokemonEntity extends class_1308 implements class_6025 {
    /** Its synched data slots (Kotlin companion). */
    public static final Companion Companion = new Companion();

    private final Pokemon pokemon;
    private UUID battleId;
    private final List<Object> busyLocks = new ArrayList<>();
    private Object delegate;
    private boolean poseTypeRecalculation = true;

    public PokemonEntity(class_1937 level, Pokemon pokemon, class_1299<? extends PokemonEntity> type) {
        super(type, level);
        this.pokemon = pokemon;
    }

    public Pokemon getPokemon() { return pokemon; }

    /** Its side delegate: on a client level the client one (model state), else none. */
    public Object getDelegate() {
        if (delegate == null && method_37908() != null && method_37908().method_8608()) delegate = new PokemonClientDelegate();
        return delegate;
    }

    /** Whether the pose follows what the entity does (off: the pose set in its data stays). */
    public void setEnablePoseTypeRecalculation(boolean enabled) { this.poseTypeRecalculation = enabled; }

    public UUID getBattleId() { return battleId; }
    public void setBattleId(UUID battleId) { this.battleId = battleId; }

    /** The live list. */
    public List<Object> getBusyLocks() { return busyLocks; }

    public boolean isBattleClone() { return false; }

    public boolean isUncatchable() { return false; }

    /** The pasture it is tethered to; never in the stand-in. */
    public Object getTethering() { return null; }

    public int getBeamMode() { return 0; }

    /** Saves the Pokémon with the entity. */
    @Override
    public class_2487 method_5647(class_2487 tag) {
        super.method_5647(tag);
        tag.method_10582("Species", pokemon.getSpecies() == null ? "" : pokemon.getSpecies().getName());
        tag.method_10569("Level", pokemon.getLevel());
        return tag;
    }

    public static final class Companion {
        private static final class_2940<Set<String>> ASPECTS = new class_2940<>(100);
        private static final class_2940<PoseType> POSE_TYPE = new class_2940<>(101);

        private Companion() {}

        public class_2940<Set<String>> getASPECTS() { return ASPECTS; }

        public class_2940<PoseType> getPOSE_TYPE() { return POSE_TYPE; }
    }

    /** Its owner: the owner of the Pokémon it holds. */
    @Override
    public UUID method_6139() { return pokemon.getOwnerUUID(); }

    /** Its name: its species' name, as Cobblemon names it. */
    @Override
    public class_2561 method_5477() {
        return pokemon.getSpecies() == null ? super.method_5477() : class_2561.method_43470(pokemon.getSpecies().getName());
    }

    /** In a battle while it has a battle id. */
    public boolean isBattling() { return battleId != null; }

    /** Its cry: a sound, which the stand-in does not play. */
    public void cry() {}
}
