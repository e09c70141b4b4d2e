/*
 * Decides how a mon's body moves when it uses a move, as a wind-up pose followed by a release
 * pose. A static block fills three tables once: release poses by move id, release poses by look,
 * and the wind-up that leads into each release. `of` picks the release from the first table that
 * answers (id, then look, then the move's shape) and then the wind-up. Ultimate moves always wind
 * up with ULT. All other moves wind up with a limb pose if their look is a physical one, or else
 * with the pose that the WIND table gives.
 */
package com.ralverix.townextend.client.xmasbattle.client.fx;

import com.ralverix.townextend.client.xmasbattle.moves.Move;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Maps every move to a choreography: how the mon physically performs it before it fires.
 * Named moves are listed explicitly; the rest fall back to the move's look, then its shape.
 * No projectile / element / art concerns here: that is {@link Arch}'s job only.
 */
@Environment(EnvType.CLIENT)
final class Choreo {
    private Choreo() {}

    /** Wind-up pose, then the release pose. */
    @Environment(EnvType.CLIENT)
    record Steps(Puppet.K wind, Puppet.K rel) {}

    /**
     * Release pose by move id, filled by `ids`. A `put` overwrites any earlier entry, so when an
     * id is registered twice the later call decides its pose.
     */
    private static final Map<String, Puppet.K> BY_ID = new HashMap<>();
    /**
     * Release pose by the move's look. `of` reads it only for ids with no entry in BY_ID. Looks
     * that are not listed here fall through to the shape switch.
     */
    private static final Map<String, Puppet.K> BY_STYLE = new HashMap<>();
    /** rel -> the wind-up that flows into it. */
    private static final Map<Puppet.K, Puppet.K> WIND = new EnumMap<>(Puppet.K.class);

    static {
        // fallback by Arch look, only for moves with no explicit line
        BY_STYLE.put("breath", Puppet.K.BREATH);
        BY_STYLE.put("drain", Puppet.K.PUSH);
        BY_STYLE.put("beam", Puppet.K.PUSH);
        BY_STYLE.put("ball", Puppet.K.PUSH);
        BY_STYLE.put("bullet", Puppet.K.THROW);
        BY_STYLE.put("throw", Puppet.K.THROW);
        BY_STYLE.put("bolt", Puppet.K.ZAP);
        BY_STYLE.put("mind", Puppet.K.PSY);
        BY_STYLE.put("heal", Puppet.K.PRAY);
        BY_STYLE.put("statusfoe", Puppet.K.PSY);
        BY_STYLE.put("debuff", Puppet.K.GLARE);
        BY_STYLE.put("buff", Puppet.K.FLEX);
        BY_STYLE.put("protect", Puppet.K.GUARD);
        BY_STYLE.put("screen", Puppet.K.PUSH);
        BY_STYLE.put("field", Puppet.K.SUMMON);
        BY_STYLE.put("storm", Puppet.K.SUMMON);
        BY_STYLE.put("rain", Puppet.K.SUMMON);
        BY_STYLE.put("wind", Puppet.K.GUST);
        BY_STYLE.put("sound", Puppet.K.ROAR);
        BY_STYLE.put("nova", Puppet.K.NOVA);
        BY_STYLE.put("explode", Puppet.K.NOVA);
        BY_STYLE.put("quake", Puppet.K.STOMP);
        BY_STYLE.put("spikes", Puppet.K.STOMP);
        BY_STYLE.put("hazard", Puppet.K.THROW);
        BY_STYLE.put("misc", Puppet.K.SUMMON);
        BY_STYLE.put("dance", Puppet.K.DANCE);
        BY_STYLE.put("switch", Puppet.K.THROW);
        BY_STYLE.put("substitute", Puppet.K.CROUCH);

    // named moves, grouped by the action they read as
    ids(Puppet.K.BREATH,
        "hyperbeam aurorabeam bubblebeam icebeam acidspray aeroblast dynamaxcannon freezedry hydrosteam moongeistbeam\n"
            + "originpulse ficklebeam fireblast dragonpulse sludgebomb mudbomb blizzard heatwave powdersnow glaciate coreenforcer\n"
            + "icywind strangesteam haze smokescreen poisongas toxic corrosivegas stringshot spiderweb toxicthread venomdrench\n"
            + "soak gastroacid bouncybubble oblivionwing stickyweb overheat blastburn hydrocannon frenzyplant eruption waterspout\n"
            + "dragonbreath flamethrower inferno firespin ember flameburst mysticalfire burningjealousy lavaplume searingshot\n"
            + "watergun hydropump bubble scald octazooka muddywater mudshot sludge clearsmog smog acid belch spitup gunkshot\n"
            + "dragonenergy dynamaxcannon eternabeam");
    // "trickortreat" is registered here and again under CUTE further down. The CUTE call runs
    // later and overwrites this entry, so the move releases as CUTE.
    ids(Puppet.K.GLARE,
        "leer scaryface meanlook block glare taunt torment spite embargo quash disable foresight odorsleuth miracleeye\n"
            + "lockon mindreader healblock octolock tarshot freezingglare bittermalice nightshade curse memento nightmare\n"
            + "trickortreat tearfullook");
    ids(Puppet.K.ROAR, "growl roar nobleroar screech metalsound snarl partingshot hypervoice boomburst uproar echoedvoice overdrive\nsupersonic dragoncheer clangoroussoul");
    ids(Puppet.K.HOWL, "howl yawn perishsong");
    ids(Puppet.K.SING, "sing grasswhistle relicsong sparklingaria round alluringvoice torchsong chatter healbell aromatherapy lullaby\n");
    // These registrations run after the GLARE group above, so "trickortreat" ends up as CUTE. An
    // id has one entry in BY_ID, whichever `ids` call reached it last.
    ids(Puppet.K.CUTE,
        "tailwhip charm babydolleyes faketears captivate playnice tickle sweetkiss attract flatter swagger lovelykiss\n"
            + "drainingkiss disarmingvoice trickortreat decorate celebrate holdhands followme helpinghand happyhour afteryou\n"
            + "confide metronome copycat assist bestow");
    ids(Puppet.K.SHAKE, "sandattack sweetscent powder magicpowder cottonspore poisonpowder sleeppowder stunspore spore ragepowder\nworryseed infestation strugglebug clangingscales bugbuzz flash kinesis");
    ids(Puppet.K.PSY,
        "telekinesis psychup psychoshift skillswap roleplay entrainment simplebeam reflecttype powersplit guardsplit\n"
            + "powerswap guardswap heartswap speedswap painsplit topsyturvy trick switcheroo instruct mefirst mirrormove mimic\n"
            + "sketch doodle imprison magiccoat snatch destinybond grudge hypnosis confuseray darkvoid willowisp teleport\n"
            + "trickroom magicroom wonderroom dreameater psybeam hex storedpower infernalparade psychicnoise eeriespell\n"
            + "allyswitch spotlight conversion conversion2 transform recycle");
    ids(Puppet.K.ZAP, "thunderwave electrify eerieimpulse chargebeam paraboliccharge discharge magnetrise magneticflux iondeluge\nelectricterrain");
    ids(Puppet.K.GUST, "whirlwind defog tailwind featherdance hurricane twister bleakwindstorm springtidestorm petalblizzard\n");
    ids(Puppet.K.FOCUS, "calmmind nastyplot meditate focusenergy amnesia laserfocus takeheart stuffcheeks teatime acupressure aquaring\ningrain swallow sleeptalk");
    ids(Puppet.K.FLEX, "bulkup workup coil shiftgear shellsmash bellydrum noretreat sharpen honeclaws gearup powertrick powershift\nfilletaway endure");
    ids(Puppet.K.GUARD,
        "harden defensecurl withdraw irondefense acidarmor barrier cottonguard defendorder shelter stockpile flowershield\n"
            + "mirrorcoat reflect lightscreen auroraveil safeguard mist luckychant");
    ids(Puppet.K.DASH, "agility rockpolish autotomize");
    // "batonpass" is registered again by the THROW call below, which runs later. Its final release
    // pose is therefore THROW, not SPIN.
    ids(Puppet.K.SPIN, "doubleteam minimize shedtail camouflage tidyup courtchange batonpass");
    ids(Puppet.K.DANCE, "swordsdance dragondance quiverdance victorydance teeterdance lunardance revelationdance");
    ids(Puppet.K.SUMMON,
        "sunnyday raindance sandstorm hail snowscape grassyterrain mistyterrain psychicterrain gravity mudsport\n"
            + "watersport fairylock chillyreception growth geomancy cosmicpower moonlight morningsun synthesis wish healingwish\n"
            + "revivalblessing futuresight doomdesire ancientpower judgment fusionflare photongeyser thunder wildboltstorm\n"
            + "sandsearstorm magmastorm fierywrath whirlpool rockslide rocktomb diamondstorm iciclecrash surf splishysplash\n"
            + "naturesmadness ruination moonblast tailglow");
    ids(Puppet.K.REST, "rest snore");
    ids(Puppet.K.ROOST, "roost");
    ids(Puppet.K.PRAY,
        "recover slackoff softboiled milkdrink shoreup healorder purify lifedew junglehealing lunarblessing lastrespects");
    ids(Puppet.K.PUSH, "healpulse floralhealing absorb megadrain gigadrain strengthsap flashcannon powergem signalbeam triattack mirrorshot lusterpurge freezyfrost terablast");
    // This line runs after the SPIN group, so "batonpass" resolves to THROW here.
    ids(Puppet.K.THROW, "fling batonpass spiritshackle sandtomb swift saltcure electroweb snipeshot weatherball pollenpuff syrupbomb trumpcard electroball appleacid matchagotcha spicyextract");
    ids(Puppet.K.STOMP, "rototiller grassknot earthpower stoneedge thousandarrows");
    ids(Puppet.K.NOVA, "dazzlinggleam sludgewave mindblown explosion selfdestruct mistyexplosion finalgambit nightdaze");
    ids(Puppet.K.JUMP, "splash");

    // single remaining moves, listed explicitly
    ids(Puppet.K.SHAKE, "aromaticmist");
    ids(Puppet.K.FLEX, "coaching");
    ids(Puppet.K.CUTE, "encore");
    ids(Puppet.K.SUMMON, "naturepower");
    ids(Puppet.K.THROW, "leechseed");
    // This matches the "substitute" look entry in BY_STYLE. The move gets CROUCH whether it is
    // resolved by id or by look.
    ids(Puppet.K.CROUCH, "substitute");

        // the wind-up that flows into each action
        WIND.put(Puppet.K.BREATH, Puppet.K.INHALE);
        // `of` reads this table only for non-ultimate moves whose look is not one of the physical
        // looks. A release pose with no entry here, such as CHARGE from the shape fallback, winds
        // up with CHARGE.
        WIND.put(Puppet.K.ROAR, Puppet.K.INHALE);
        WIND.put(Puppet.K.HOWL, Puppet.K.INHALE);
        WIND.put(Puppet.K.SING, Puppet.K.INHALE);
        WIND.put(Puppet.K.NOD, Puppet.K.INHALE);
        WIND.put(Puppet.K.MOUTH, Puppet.K.INHALE);
        WIND.put(Puppet.K.PUSH, Puppet.K.CHARGE);
        WIND.put(Puppet.K.SUMMON, Puppet.K.CHARGE);
        WIND.put(Puppet.K.THROW, Puppet.K.WIND_THROW);
        WIND.put(Puppet.K.ZAP, Puppet.K.ZAP_W);
        WIND.put(Puppet.K.PSY, Puppet.K.PSY_W);
        WIND.put(Puppet.K.GUST, Puppet.K.GUST_W);
        // body-driven actions gather with a crouch
        WIND.put(Puppet.K.GLARE, Puppet.K.CROUCH);
        WIND.put(Puppet.K.SHAKE, Puppet.K.CROUCH);
        WIND.put(Puppet.K.NOVA, Puppet.K.CROUCH);
        WIND.put(Puppet.K.STOMP, Puppet.K.CROUCH);
        WIND.put(Puppet.K.FLEX, Puppet.K.CROUCH);
        WIND.put(Puppet.K.GUARD, Puppet.K.CROUCH);
        WIND.put(Puppet.K.SPIN, Puppet.K.CROUCH);
        WIND.put(Puppet.K.DASH, Puppet.K.CROUCH);
        WIND.put(Puppet.K.JUMP, Puppet.K.CROUCH);
        WIND.put(Puppet.K.REST, Puppet.K.CROUCH);
        WIND.put(Puppet.K.ROOST, Puppet.K.CROUCH);
        // These self-mappings make the wind-up the same pose as the release. For CROUCH, CUTE,
        // FOCUS, PRAY and DANCE the gather and the release are drawn with one pose.
        WIND.put(Puppet.K.CROUCH, Puppet.K.CROUCH);
        WIND.put(Puppet.K.CUTE, Puppet.K.CUTE);
        WIND.put(Puppet.K.FOCUS, Puppet.K.FOCUS);
        WIND.put(Puppet.K.PRAY, Puppet.K.PRAY);
        WIND.put(Puppet.K.DANCE, Puppet.K.DANCE);
    }

    /** Register whitespace-listed move IDs under an action. */
    private static void ids(Puppet.K k, String list) {
        // Trimming first and skipping empty tokens keeps leading or trailing whitespace and line
        // breaks in the lists from registering an empty id. An empty list registers nothing.
        for (String id : list.trim().split("\\s+")) if (!id.isEmpty()) BY_ID.put(id, k);
    }

    /**
     * Resolves the release pose in a fixed order: the explicit id entry, then the look entry, then
     * a pose chosen from `shape`. The wind-up is resolved after that. For example, an unlisted
     * move with look "punch" (not in BY_STYLE) and shape STRIKE gets release SUMMON and wind-up
     * WIND_PUNCH.
     */
    static Steps of(Arch.Info m) {
        Puppet.K rel = BY_ID.get(m.id());
        if (rel == null) rel = BY_STYLE.get(m.look());
        // Reached only when neither the id nor the look is listed. Any shape without its own case,
        // in the `default` branch, releases as CHARGE.
        if (rel == null)
            rel = switch (m.shape()) {
                case BEAM, CONE -> Puppet.K.BREATH;
                case NOVA -> Puppet.K.NOVA;
                case STRIKE -> Puppet.K.SUMMON; // overhead smash, arms up
                case WAVE -> Puppet.K.PUSH;
                case PROJ, MULTI, BOLT, SWITCH -> Puppet.K.THROW; // launching gesture
                case SELF -> Puppet.K.FLEX;
                default -> Puppet.K.CHARGE;
            };
        // Ultimate moves skip the look-based wind-up entirely and always start from ULT. Only
        // their release pose may change here.
        if (m.ult()) {
            // unnamed ultimate beams are fired either from the hands or from the mouth
            if (m.shape() == Move.Shape.BEAM && !BY_ID.containsKey(m.id()))
                rel = handBeam(m) ? Puppet.K.PUSH : Puppet.K.BREATH;
            // Only ultimate beams that have no id entry are re-chosen between hands and mouth. A
            // named ultimate beam keeps the pose it was listed with. An electric one becomes PUSH,
            // and a type outside the `handBeam` list becomes BREATH.
            return new Steps(Puppet.K.ULT, rel);
        }
        // physical looks wind up with their limb; everything else uses the action's wind-up
        Puppet.K wind = switch (m.look()) {
            // This switch reads the look, not the release pose. A named move with look "kick"
            // still winds up with WIND_KICK, even if its release came from BY_ID.
            case "punch" -> Puppet.K.WIND_PUNCH;
            case "kick" -> Puppet.K.WIND_KICK;
            case "slash" -> Puppet.K.WIND_SLASH;
            case "bite" -> Puppet.K.WIND_BITE;
            case "tackle",
                "head",
                "slam",
                "dive",
                "spin",
                "combo",
                "wing",
                "tail" -> Puppet.K.CROUCH; // the visible lunge already gathers
            // Reached for every look not listed above, including looks that had BY_STYLE entries.
            // For example, look "beam" gives release PUSH, which WIND maps to wind-up CHARGE.
            default -> WIND.getOrDefault(rel, Puppet.K.CHARGE);
        };
        // Both poses in the returned Steps are always non-null. Every branch above ends in a pose
        // constant, and the WIND lookup defaults to CHARGE.
        return new Steps(wind, rel);
    }

    /** Beams of these types are drawn as launched from the hand. */
    private static boolean handBeam(Arch.Info m) {
        // True when the move has any one of these seven types, as reported by `typed`. `of`
        // consults this only for unnamed ultimate beams.
        return m.typed("electric", "psychic", "fighting", "steel", "fairy", "grass", "bug");
    }

    /** Every move ID recognized by name. */
    static Set<String> named() {
        // Returns the map's live key view rather than a copy. Removing an element through it
        // removes that id's pose from BY_ID.
        return BY_ID.keySet();
    }
}
