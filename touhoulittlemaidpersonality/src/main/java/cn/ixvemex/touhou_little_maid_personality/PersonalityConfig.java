/*
 * Defines and exposes the mod's NeoForge configuration: personality spawn weights, AI prompt
 * injection, maid return distance, altar, vow, carry, emotion, identity, dialogue and Hoyi
 * settings. The static initializer opens each TOML section with builder.push and closes it with
 * builder.pop, registers every value in that fixed order, and only then builds SPEC from the
 * finished builder. The static helpers at the end read or write single values. Except for weight,
 * they return the same defaults as the spec when SPEC is not loaded yet. The getters and setters
 * wrapped in try/catch also fall back silently when the config access throws.
 */
package cn.ixvemex.touhou_little_maid_personality;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds only static state and helpers, and the private constructor at the end keeps it from being
 * instantiated. All values are assigned once, when the class is first initialised.
 */
public final class PersonalityConfig {
    /**
     * Upper bound that defineInRange gives every personality weight. The lower bound is 0 and each
     * weight defaults to 1, so with every weight left at 1 each pooled personality is equally
     * likely.
     */
    public static final int MAX_WEIGHT = 20;
    /**
     * Assigned last in the static block, after every value has been defined on the same builder.
     * Values defined after build() would not belong to this spec.
     */
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue NATURAL_YANDERE;
    public static final ModConfigSpec.BooleanValue START_SOUL_MAID_NO_PERSONALITY;
    public static final ModConfigSpec.BooleanValue AI_PROMPT_INJECT;
    public static final ModConfigSpec.IntValue MAID_RETURN_DISTANCE;

    public static final ModConfigSpec.BooleanValue VOW_BLOCK_NEW_MAID_TAME;
    public static final ModConfigSpec.BooleanValue VOW_LOCK_UUID;
    public static final ModConfigSpec.BooleanValue IMPRISON_PEACE;
    public static final ModConfigSpec.BooleanValue IMPRISON;
    /**
     * Stored under dialogue.autoDialogue through defineEnum with NORMAL as default. The config
     * file accepts only these constant names.
     */
    public enum AutoDialogue { OFF, NORMAL, FREQUENT }

    /**
     * Stored under identity.identityPolicy through defineEnum, and OFF is the default, so
     * verification has no effect unless an operator switches it.
     */
    public enum IdentityPolicy { OFF, STRICT }

    /**
     * Read through carryFileLocation(), which falls back to GAME_DIR, the same as the defineEnum
     * default.
     */
    public enum CompanionFileLocation { GAME_DIR, USER_HOME }

    public static final ModConfigSpec.EnumValue<AutoDialogue> AUTO_DIALOGUE;

    public static final ModConfigSpec.EnumValue<IdentityPolicy> IDENTITY_POLICY;
    public static final ModConfigSpec.BooleanValue IDENTITY_TOFU;

    public static final ModConfigSpec.BooleanValue REPLACE_STARTER_MAID;
    public static final ModConfigSpec.EnumValue<CompanionFileLocation> CARRY_FILE_LOCATION;
    public static final ModConfigSpec.BooleanValue CARRY_EXTENDED_SEARCH;

    public static final ModConfigSpec.BooleanValue ACCEPT_CARRIED_VOW_MAID;
    public static final ModConfigSpec.BooleanValue ALTAR_SUMMON_NO_PERSONALITY;
    /**
     * Used both as the spec default and as the fallback in hoyiOfferCount() before the config is
     * loaded, so both paths agree on 6.
     */
    public static final int DEFAULT_HOYI_OFFER_COUNT = 6;
    /**
     * Upper bound of offerCount. It is concatenated into the comment text, so the written help
     * text follows this constant.
     */
    public static final int MAX_HOYI_OFFER_COUNT = 26;
    public static final ModConfigSpec.IntValue HOYI_OFFER_COUNT;

    /**
     * Maps a personality id to its weight value, filled once in the static block with one entry
     * per id yielded by PersonalityLogic.PERSONALITY_POOL. LinkedHashMap keeps that pool iteration
     * order when the map is iterated. Ids not present here are read as weight 0 by weight(int).
     */
    public static final Map<Integer, ModConfigSpec.IntValue> WEIGHTS = new LinkedHashMap<>();

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Each push opens a nested TOML section that the matching pop closes. The push/pop pairs
        // must stay balanced and in order, or later keys land in the wrong section.
        builder.push("personality");
        NATURAL_YANDERE = builder
                .comment("Whether naturally spawned yandere maids are allowed")
                .define("naturalYandere", false);
        START_SOUL_MAID_NO_PERSONALITY = builder
                .comment("Soul-slab maid starts with no personality: when enabled, the first maid a "
                        + "player tames is fixed to \"no personality\" (the soul slab is the only "
                        + "thing in the normal flow that hands a player an already-tamed maid, so the "
                        + "first tamed maid being personality-less is enough to reach this).")
                .define("startSoulMaidNoPersonality", true);
        // Nested inside "personality", so these keys end up under personality.weights. That is why
        // two pops follow the loop.
        builder.push("weights");
        // Each id gets its own key, named by PersonalityLogic.configName, with range 0 to
        // MAX_WEIGHT and default 1.
        for (int personality : PersonalityLogic.PERSONALITY_POOL) {
            WEIGHTS.put(personality, builder
                    .comment("Personality pool weight; 0 means this personality will not spawn")
                    .defineInRange(PersonalityLogic.configName(personality), 1, 0, MAX_WEIGHT));
        }
        // The first pop closes "weights" and the second closes "personality". Dropping either
        // would push the ai section into the wrong parent.
        builder.pop();
        builder.pop();
        builder.push("ai");
        AI_PROMPT_INJECT = builder
                .comment("Whether the AI prefix built from personality and emotion is automatically written into the hidden section of the maid chat settings")
                .define("promptInject", true);
        builder.pop();
        builder.push("maid");

        // Default 14 blocks, accepted range 3 to 128. Values outside the range are handled by the
        // spec's range check, not by this class.
        MAID_RETURN_DISTANCE = builder.comment("Maid \"follow / go home\" decision distance: while not in Home "
                + "(following) mode, the maid is only considered to need to return to her owner once the "
                + "distance exceeds this value.The base mod uses about 7 blocks; this overrides it with a "
                + "larger value for a better experience.")
                .defineInRange("maidReturnDistance", 14, 3, 128);
        builder.pop();

        builder.push("altar");
        ALTAR_SUMMON_NO_PERSONALITY = builder
                .comment("Altar-summoned maids start with no personality (server side).When enabled, a maid "
                        + "freshly spawned by a Touhou Little Maid altar recipe (the recipes whose output entity "
                        + "is a maid,including the box recipe) is fixed to \"no personality\" instead of receiving "
                        + "a random one.Only that one path is affected: soul slabs, structure presets, taming and "
                        + "every other route keep their behaviour.Default off.")
                .define("altarSummonNoPersonality", false);
        builder.pop();

        builder.push("vow");
        // Defaults to true, so blocking new taming stays on unless disabled.
        VOW_BLOCK_NEW_MAID_TAME = builder
                .comment("After an Eternal Vow is sealed, can the owner no longer tame new maids: "
                        + "when enabled, right-clicking a stray maid while you own a vow maid is blocked "
                        + "(the original behaviour);when disabled the block is gone and new maids can still "
                        + "be tamed as usual.")
                .define("blockNewMaidTame", true);
        // Defaults to false, so without a change in the config the entity UUID is never rewritten
        // from the archive.
        VOW_LOCK_UUID = builder
                .comment("Vow UUID lock: when enabled, the vow maid's entity is back-filled with the UUID "
                        + "recorded in the archive when she enters the world,so that her entity UUID never "
                        + "changes for the rest of her life.Note: cross-dimension teleporting, soul-slab "
                        + "storage and battle-device storage all go through a saveWithoutId -> load NBT round "
                        + "trip,so the UUID is carried along with it anyway (Entity#saveWithoutId writes \"UUID\", "
                        + "Entity#load reads it back),and this switch normally makes no extra difference for those "
                        + "paths;the case where \"normally\" does not hold is \"the EntityUuid recorded in the "
                        + "archive differs from the entity's current entity UUID\"(old save / externally edited "
                        + "save / record not refreshed yet) - there this switch rewrites the new entity's entity UUID to"
                        + "the value recorded in the archive (it does not rewrite when the record and the entity already agree)."
                        + "One more distinction: a maid walking through a portal never changes dimension at all "
                        + "(the base mod rewrites EntityMaid#changeDimension and makes it always return null), "
                        + "so the only paths that truly cross dimensions are of the Entity#teleportTo(ServerLevel, ...) kind"
                        + "(this mod's cross-dimension follow / vanilla tp / third-party teleport mods)."
                        + "What this switch really affects is"
                        + "\"an entity newly created by a rebuild path that explicitly strips \"UUID\"\" "
                        + "(this mod's guard / patrol rebuild)and \"an entity revived through readAdditionalSaveData "
                        + "(altar, or film resurrection)\".Identity continuity itself is guaranteed by the vow "
                        + "archive ID / binding token,and this switch only affects the lifetime of the "
                        + "\"UUID-type identity anchor\" (the EntityUuid record in the archive).Default off,"
                        + " keeping vanilla's behaviour of \"a new entity keeps a vanilla random UUID\".")
                .define("lockMaidUuid", false);
        builder.pop();

        builder.push("carry");
        REPLACE_STARTER_MAID = builder
                .comment("Carry the bound vow maid to other worlds (client side).When enabled, the first "
                        + "soul-slab maid a player obtains in a world is replaced by the vow maid recorded "
                        + "in the local companion file (see carry.fileLocation), instead of becoming a fresh "
                        + "starter maid.The maid herself is carried over (name / personality / model / affection "
                        + "/ emotions / vow archive id + binding token),but her inventory, equipment and items "
                        + "are NOT.Default off: the starter maid behaves exactly as before.")
                .define("replaceStarterMaid", false);
        // Defaults to GAME_DIR. Changes from code go through setCarryFileLocation.
        CARRY_FILE_LOCATION = builder
                .comment("Where this mod stores its local data files (client side): the companion archive "
                        + "(vow_companion.json, vow_selected.json) and the local identity key pair "
                        + "(identity.json). GAME_DIR = the root of the game directory of this instance "
                        + "(the default): <game dir>/vow_companion.json, <game dir>/vow_selected.json, "
                        + "<game dir>/identity.json. This is the default because a mod that writes into the "
                        + "user profile (%USERPROFILE%) can be flagged as a virus by CurseForge review and by "
                        + "some antivirus tools. USER_HOME = the legacy location on the C: drive: "
                        + "%USERPROFILE%/.tlmp/vow_companion.json, %USERPROFILE%/.tlmp/vow_selected.json, "
                        + "%USERPROFILE%/.tlmp/identity/identity.json. Switching this never migrates, copies "
                        + "or deletes any file: files that are already at the other location simply stay there. "
                        + "Reading follows this setting: the companion archive only looks at the configured "
                        + "location (turn on carry.extendedSearch to also look at the old C: drive location), "
                        + "while the identity file always falls back to the old location so that an existing "
                        + "verified identity is never lost.")
                .defineEnum("fileLocation", CompanionFileLocation.GAME_DIR);
        // Defaults to false. It can be changed and saved from code through
        // setCarryExtendedSearchAndSave.
        CARRY_EXTENDED_SEARCH = builder
                .comment("Extended search (client side): when enabled, the companion archive list also reads "
                        + "%USERPROFILE%/.tlmp/vow_companion.json and %USERPROFILE%/.tlmp/vow_selected.json "
                        + "(the old C: drive location), in addition to the location chosen by carry.fileLocation. "
                        + "Default off: after upgrading, archives that are already in the user profile are "
                        + "intentionally invisible until the player turns this on; nothing is migrated and no "
                        + "old file is ever deleted or modified. Writing is not affected: a new record always "
                        + "goes to the configured location only. The local identity file is not affected either: "
                        + "it always falls back to the old location regardless of this switch.")
                .define("extendedSearch", false);
        // Defaults to true. The rejection rules in the help text are applied by the code that
        // reads this flag, not by this class.
        ACCEPT_CARRIED_VOW_MAID = builder
                .comment("Whether the server accepts a player bringing a carried vow maid into this world (server side)."
                        + "The server is the only authority: the client only displays what the server reports."
                        + "Even when enabled, the import is rejected when the player already has a vow maid in this world"
                        + "(otherwise the existing twin-maid cleanup would strip one of them), and when the recorded personality is a"
                        + "spell-mod linked personality (50-54) while touhou_little_maid_spell and/or irons_spellbooks are missing."
                        + "Every rejection silently falls back to a normal starter soul-slab maid.")
                .define("acceptCarriedVowMaid", true);

        // Closes "carry", which holds replaceStarterMaid, fileLocation, extendedSearch and
        // acceptCarriedVowMaid.
        builder.pop();

        builder.push("emotion");
        IMPRISON_PEACE = builder
                .comment("Imprisonment peace: when a player triggers the imprisonment event at 100 "
                        + "obsession, should the game difficulty be temporarily switched to Peaceful"
                        + " (restored automatically when the event ends);when disabled the global "
                        + "difficulty is no longer touched for the duration of the imprisonment.")
                .define("imprisonPeace", true);
        // Defaults to false. Code reads it through imprisonEnabled(), which also returns false
        // before loading or on error.
        IMPRISON = builder
                .comment("Imprisonment effect (server side): whether the 100-obsession confinement event applies its "
                        + "Imprisonment effect to the player. Default false (it was true before 1.4.4). When disabled, "
                        + "the confinement event itself still runs exactly as before (room, obsession -30, difficulty "
                        + "restore, ...): only the effect is no longer applied, and a player who still carries it loses "
                        + "it (it is simply removed on the next tick). Note that this effect is also what keeps the player "
                        + "in Survival mode and blocks every command while it lasts (see MaidEvents#tickPlayer and "
                        + "MaidEvents#onCommand), so turning this off also drops those two behaviours. This is NOT the "
                        + "same switch as emotion.imprisonPeace, which only switches the server difficulty to Peaceful "
                        + "during the event.")
                .define("imprison", false);
        builder.pop();

        builder.push("identity");
        // defineEnum only accepts OFF and STRICT. The default OFF keeps verification results
        // without effect.
        IDENTITY_POLICY = builder
                .comment("Identity verification policy (only meaningful on offline-mode servers, where the "
                        + "player UUID is derived from the name so two players with the same name share one "
                        + "UUID and can impersonate each other).OFF = completely ignore the verification "
                        + "result, i.e. exactly the behaviour of previous versions (default, compatibility "
                        + "red line);STRICT = a player who has not been verified by the Ed25519 "
                        + "challenge-response handshake is not treated as the maid's owner, so he cannot "
                        + "gift items to her, recall the vow maid into a soul slab, open/modify her "
                        + "settings, ...;he is never kicked and can always play normally (his own maids "
                        + "are unaffected).Switching this to STRICT requires the players to run a client "
                        + "with this mod so they can answer the challenge.")
                .defineEnum("identityPolicy", IdentityPolicy.OFF);
        // Defaults to true, so first-time players are registered automatically unless an operator
        // turns this off.
        IDENTITY_TOFU = builder
                .comment("Trust on first use: when a player UUID connects for the very first time, "
                        + "accept and register the public key it presents, and mark that player as "
                        + "verified immediately.This leaves a small window on the very first connection "
                        + "(nothing can prove who was first on an offline-mode server);afterwards the "
                        + "same UUID is only accepted when it presents exactly the same public key, so "
                        + "impersonation is rejected.When disabled, an unregistered player is never "
                        + "registered automatically and stays unverified,so an operator has to prepare "
                        + "the registry (or leave the policy OFF).")
                .define("identityTofu", true);
        builder.pop();

        builder.push("dialogue");
        AUTO_DIALOGUE = builder
                .comment("Automatic dialogue: the maid says one ambient line on her own every so often "
                        + "(chat bubble).OFF = off, never speaks on her own; NORMAL = once every 5-10 "
                        + "minutes (the original rate); FREQUENT = once every 3-6 minutes.The /tlmp talk "
                        + "test command is unaffected by this switch and can always be triggered manually.")
                .defineEnum("autoDialogue", AutoDialogue.NORMAL);
        builder.pop();

        builder.push("hoyi");
        // The range 0 to MAX_HOYI_OFFER_COUNT allows 0, which the help text describes as a Hoyi
        // with no offers at all.
        HOYI_OFFER_COUNT = builder
                .comment("How many trades a Hoyi (the calamity merchant) offers when her offer list is "
                        + "first rolled (server side).The trade table has at most " + MAX_HOYI_OFFER_COUNT
                        + " rows; a partial Fisher-Yates shuffle picks this many distinct rows,and the rolled "
                        + "offers are then stored in the entity NBT as they are (Hoyi that already exist keep "
                        + "their list).0 means she offers nothing at all: right-clicking such a Hoyi does not "
                        + "open the trading screen(HoyiEntity refuses to open it when the offer list is empty), "
                        + "so she simply cannot be traded with.Default " + DEFAULT_HOYI_OFFER_COUNT
                        + ", which is the original hard-coded behaviour.")
                .defineInRange("offerCount", DEFAULT_HOYI_OFFER_COUNT, 0, MAX_HOYI_OFFER_COUNT);
        builder.pop();

        // Called after the last pop, once every section is closed, so the spec holds every value
        // defined above.
        SPEC = builder.build();
    }

    /**
     * Prevents instances. Everything is static.
     */
    private PersonalityConfig() {}

    /**
     * Returns the weight of one personality id. An id with no entry in WEIGHTS returns 0, the same
     * as a configured 0 that stops it from spawning. For example, an id outside PERSONALITY_POOL
     * yields 0, and a pooled id left at default yields 1. Unlike the other helpers, this one
     * neither checks SPEC.isLoaded nor catches exceptions, so any exception thrown by value.get()
     * reaches the caller.
     */
    public static int weight(int personality) {
        ModConfigSpec.IntValue value = WEIGHTS.get(personality);
        // Math.max clamps to 0 or more, so callers that sum weights never see a negative term,
        // even though the spec range already starts at 0.
        return value == null ? 0 : Math.max(0, value.get());
    }

    /** Falls back to the default count while the config is not loaded yet. */
    public static int hoyiOfferCount() {
        // Before loading, the default 6 is returned instead of reading HOYI_OFFER_COUNT. There is
        // no try/catch, so an exception from get() after loading still propagates.
        if (!SPEC.isLoaded()) return DEFAULT_HOYI_OFFER_COUNT;
        // Clamps to 0 or more. A configured 0 reaches callers as 0, meaning no offers are rolled.
        return Math.max(0, HOYI_OFFER_COUNT.get());
    }

    /**
     * Reports whether the confinement event should apply its effect. Before the spec is loaded, or
     * when reading throws anything, it returns false, the same as the configured default. The
     * effect is therefore off rather than on whenever the value cannot be read.
     */
    public static boolean imprisonEnabled() {
        try {
            if (!SPEC.isLoaded()) return false;
            return IMPRISON.get();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns the configured storage location. It falls back to GAME_DIR both when SPEC is not
     * loaded and when reading throws, so callers always get a non-null location as long as the
     * config value itself is not null.
     */
    public static CompanionFileLocation carryFileLocation() {
        try {
            if (SPEC.isLoaded()) {
                return CARRY_FILE_LOCATION.get();
            }
        } catch (Throwable ignored) {
        }
        return CompanionFileLocation.GAME_DIR;
    }

    /**
     * Updates the location value in memory only when SPEC is loaded. A null argument is ignored,
     * so the setting never becomes null. Unlike setCarryExtendedSearchAndSave, this method does
     * not call SPEC.save(), and any exception is swallowed without telling the caller.
     */
    public static void setCarryFileLocation(CompanionFileLocation value) {
        if (value == null) {
            return;
        }
        try {
            if (SPEC.isLoaded()) {
                CARRY_FILE_LOCATION.set(value);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns false before loading or on any exception, the same as the default. Callers then read
     * only the configured location.
     */
    public static boolean carryExtendedSearch() {
        try {
            if (!SPEC.isLoaded()) return false;
            return CARRY_EXTENDED_SEARCH.get();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Does nothing at all while SPEC is not loaded. Otherwise it sets the flag and writes the
     * config file.
     */
    public static void setCarryExtendedSearchAndSave(boolean value) {
        try {
            if (!SPEC.isLoaded()) return;
            // The value has to be set before save() so that the file written by save() contains
            // it. A failure in either step is swallowed, so the caller cannot tell whether the
            // change was persisted.
            CARRY_EXTENDED_SEARCH.set(value);
            SPEC.save();
        } catch (Throwable ignored) {
        }
    }

}
