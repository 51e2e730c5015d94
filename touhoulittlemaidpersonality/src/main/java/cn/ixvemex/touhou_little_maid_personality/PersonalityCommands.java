/*
 * Registers the operator-only /tlmp command tree and sends each branch to a handler. The talk
 * branch picks one of a player's owned maids, either by exact name or as the nearest one, and asks
 * the dialogue sensor to force a line. The vow branch reports or clears a player's eternal-vow
 * state, drawn from the player flag, the world ledger and the located maid. The identity branch
 * reads or resets a player's entry in the world identity ledger and tells the handshake about
 * resets. Handlers return 1 for success and 0 for failure as Brigadier results.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.dialogue.MaidDialogueSensor;
import cn.ixvemex.touhou_little_maid_personality.identity.IdentityCrypto;
import cn.ixvemex.touhou_little_maid_personality.identity.IdentityHandshake;
import cn.ixvemex.touhou_little_maid_personality.identity.IdentityLedger;
import cn.ixvemex.touhou_little_maid_personality.identity.MaidIdentity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /tlmp commands. Op-only: forces a maid bark via the dialogue sensor.
 *
 *   /tlmp talk                 — force the maid nearest the sending player to bark
 *   /tlmp talk <player>        — same, targeting <player>'s maid
 *   /tlmp talk <player> <name> — force the specific owned maid whose name is <name>
 *
 * No-ops (with a message) when there is no owned maid nearby or no lines available.
 */
@EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class PersonalityCommands {

    /**
     * Used both as the half-width of the box searched around the owner for the nearest maid and as
     * the radius shown in the no-maid message. The 1024 cap in nearestOwnedMaid equals 32 squared,
     * so the two agree only at this value.
     */
    private static final double SEARCH_RADIUS = 32.0;

    private PersonalityCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission-level-2 check sits on the root literal, so every subcommand inherits it.
        // The maid name is a greedy string so that names with spaces work, which is why it must be
        // the last argument. vow clear and identity reset have no self form and always need an
        // explicit player.
        dispatcher.register(Commands.literal("tlmp")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("talk")
                        .executes(ctx -> talk(ctx, null, null))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> talk(ctx, EntityArgument.getPlayer(ctx, "player"), null))
                                .then(Commands.argument("maid", StringArgumentType.greedyString())
                                        .executes(ctx -> talk(ctx,
                                                EntityArgument.getPlayer(ctx, "player"),
                                                StringArgumentType.getString(ctx, "maid"))))))
                // 永恒之约 management for operators.
                .then(Commands.literal("vow")
                        .then(Commands.literal("query")
                                .executes(ctx -> vowQuery(ctx, null))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> vowQuery(ctx,
                                                EntityArgument.getPlayer(ctx, "player")))))
                        .then(Commands.literal("clear")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> vowClear(ctx,
                                                EntityArgument.getPlayer(ctx, "player"))))))
                // 灵魂绑定 authentication for operators.
                .then(Commands.literal("identity")
                        .then(Commands.literal("query")
                                .executes(ctx -> identityQuery(ctx, null))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> identityQuery(ctx,
                                                EntityArgument.getPlayer(ctx, "player")))))
                        .then(Commands.literal("reset")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> identityReset(ctx,
                                                EntityArgument.getPlayer(ctx, "player"))))))
        );
    }

    /**
     * A null target means the command sender is used, and a null or blank maidName means the
     * nearest owned maid is picked.
     */
    private static int talk(CommandContext<CommandSourceStack> ctx, Player target, String maidName)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // A console or command-block source has no Player entity, so with no player argument the
        // owner is null and the command fails with a message.
        Player owner = target != null
                ? target
                : (src.getEntity() instanceof Player p ? p : null);
        if (owner == null) {
            src.sendFailure(Component.translatable("command.touhou_little_maid_personality.requires_player_target"));
            return 0;
        }

        // Returns 0 without sending any message if the owner is not in a server level.
        if (!(owner.level() instanceof ServerLevel level)) {
            return 0;
        }

        final EntityMaid maid;
        if (maidName != null && !maidName.isBlank()) {
            // Find the specific owned maid by its display name.
            String want = maidName.trim();
            // Searches a box inflated by 128 blocks, far wider than SEARCH_RADIUS. The trimmed
            // input must equal the display name exactly, so "  Maid Two " matches a maid shown as
            // "Maid Two" but not one shown as "maid two".
            List<EntityMaid> matches = level.getEntitiesOfClass(EntityMaid.class,
                    owner.getBoundingBox().inflate(128.0),
                    m -> isOwnedBy(m, owner.getUUID()) && want.equals(m.getName().getString()));
            if (matches.isEmpty()) {
                src.sendFailure(Component.translatable(
                        "command.touhou_little_maid_personality.no_maid_named_nearby",
                        want, owner.getName().getString()));
                return 0;
            }
            // If several owned maids share the name, the first one in the entity query's list is
            // used.
            maid = matches.get(0);
        } else {
            maid = nearestOwnedMaid(level, owner);
            if (maid == null) {
                src.sendFailure(Component.translatable(
                        "command.touhou_little_maid_personality.no_own_maid_nearby",
                        owner.getName().getString(), (int) SEARCH_RADIUS));
                return 0;
            }
        }

        // forceSpeak returning false is reported as "no lines available", and the command then
        // returns 0.
        if (MaidDialogueSensor.forceSpeak(maid)) {
            src.sendSuccess(() -> Component.translatable(
                    "command.touhou_little_maid_personality.made_maid_speak",
                    maid.getName().getString()), false);
            return 1;
        }
        src.sendFailure(Component.translatable(
                "command.touhou_little_maid_personality.no_lines_available",
                maid.getName().getString()));
        return 0;
    }

    /**
     * Maids with no owner UUID never match, whatever owner is passed in.
     */
    private static boolean isOwnedBy(EntityMaid maid, UUID owner) {
        UUID maidOwner = maid.getOwnerUUID();
        return maidOwner != null && maidOwner.equals(owner);
    }

    /**
     * The box query is an axis-aligned cube, so its corners reach well past 32 blocks. The loop
     * keeps the smallest squared distance, using a strict less-than so the earliest of tied maids
     * wins, and the result is returned only if it is within 1024 (32 blocks). For example, a maid
     * offset by 30 and 30 horizontally has d2 = 1800, so the method returns null even though she
     * is inside the box. An empty list leaves bestD2 at MAX_VALUE and also yields null.
     */
    private static EntityMaid nearestOwnedMaid(ServerLevel level, Player owner) {
        EntityMaid best = null;
        double bestD2 = Double.MAX_VALUE;
        double maxDistanceSq = 1024.0;
        List<EntityMaid> around = level.getEntitiesOfClass(EntityMaid.class,
                owner.getBoundingBox().inflate(SEARCH_RADIUS),
                candidate -> isOwnedBy(candidate, owner.getUUID()));
        for (EntityMaid m : around) {
            double d2 = m.distanceToSqr(owner);
            if (d2 < bestD2) { bestD2 = d2; best = m; }
        }
        return bestD2 <= maxDistanceSq ? best : null;
    }

    // ---------------------------------------------------------------- vow

    private static int vowQuery(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = target;
        // Falls back to the sender only when it is a ServerPlayer, so the console must name a
        // player.
        if (player == null && src.getEntity() instanceof ServerPlayer self) {
            player = self;
        }
        if (player == null) {
            src.sendFailure(Component.translatable("command.touhou_little_maid_personality.vow.needs_player"));
            return 0;
        }
        ServerPlayer subject = player;
        // The player flag, the world ledger and the located maid are read separately and printed
        // side by side, so an operator can compare them.
        boolean playerFlag = EternalVow.hasVow(subject);
        // When the player is not in a ServerLevel, the ledger is null and the ledger line shows
        // "unknown" rather than "no".
        EternalVowLedger ledger = subject.level() instanceof ServerLevel level ? EternalVowLedger.get(level) : null;
        // An empty token is displayed the same way as a missing one, as "none".
        String token = ledger == null ? null : ledger.maidTokenOf(subject.getUUID());
        // A null result is shown as an unknown maid instead of failing the query.
        LivingEntity maid = EternalVow.locatedVowMaid(subject);

        // Each fact is sent as its own line, and none of them are broadcast to other operators.
        src.sendSuccess(() -> Component.translatable(
                "command.touhou_little_maid_personality.vow.query.header", subject.getName().getString()), false);
        src.sendSuccess(() -> Component.translatable(
                "command.touhou_little_maid_personality.vow.query.player_flag", yesNo(playerFlag)), false);
        src.sendSuccess(() -> Component.translatable(
                "command.touhou_little_maid_personality.vow.query.ledger",
                ledger == null
                        ? Component.translatable("command.touhou_little_maid_personality.vow.unknown")
                        : yesNo(ledger.hasVow(subject.getUUID()))), false);
        src.sendSuccess(() -> Component.translatable(
                "command.touhou_little_maid_personality.vow.query.token",
                token == null || token.isEmpty()
                        ? Component.translatable("command.touhou_little_maid_personality.vow.none")
                        : Component.literal(token)), false);
        src.sendSuccess(() -> Component.translatable(
                "command.touhou_little_maid_personality.vow.query.maid",
                maid == null
                        ? Component.translatable("command.touhou_little_maid_personality.vow.query.maid_unknown")
                        : Component.translatable("command.touhou_little_maid_personality.vow.query.maid_entry",
                                maid.getName().getString(), maid.getUUID().toString())), false);
        // Once a subject is resolved, the query returns 1 even if every source is empty or
        // unknown.
        return 1;
    }

    private static int vowClear(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        CommandSourceStack src = ctx.getSource();
        // Returns true only when a registry entry existed. Both outcomes count as success and
        // return 1, and the true argument broadcasts the result to other operators.
        boolean clearedLedger = EternalVow.clearVowRegistry(target);
        if (clearedLedger) {
            src.sendSuccess(() -> Component.translatable(
                    "command.touhou_little_maid_personality.vow.clear.done", target.getName().getString()), true);
            return 1;
        }
        src.sendSuccess(() -> Component.translatable(
                "command.touhou_little_maid_personality.vow.clear.absent", target.getName().getString()), true);
        return 1;
    }

    /**
     * Shared by the vow and identity queries so that both print the same yes and no texts.
     */
    private static Component yesNo(boolean value) {
        return Component.translatable(value ? "command.touhou_little_maid_personality.vow.yes"
                : "command.touhou_little_maid_personality.vow.no");
    }

    // -------------------------------------------------------- identity

    private static int identityQuery(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = target;
        if (player == null && src.getEntity() instanceof ServerPlayer self) {
            player = self;
        }
        if (player == null) {
            src.sendFailure(Component.translatable("command.touhou_little_maid_personality.identity.needs_player"));
            return 0;
        }
        ServerPlayer subject = player;
        UUID id = subject.getUUID();
        // The ledger is looked up per level, and it is null when the player is not in a
        // ServerLevel.
        IdentityLedger ledger = subject.level() instanceof ServerLevel level ? IdentityLedger.get(level) : null;
        String publicKey = ledger == null ? null : ledger.publicKeyOf(id);
        // The value 0 used for a missing ledger is never displayed, because the timestamp line is
        // only filled in when publicKey is non-null, which needs a ledger.
        long firstSeen = ledger == null ? 0 : ledger.firstSeenMillisOf(id);

        src.sendSuccess(() -> Component.translatable(
                "command.touhou_little_maid_personality.identity.query.header", subject.getName().getString()), false);
        src.sendSuccess(() -> Component.translatable(
                "command.touhou_little_maid_personality.identity.query.registered",
                ledger == null
                        ? Component.translatable("command.touhou_little_maid_personality.identity.query.ledger_unknown")
                        : yesNo(publicKey != null)), false);
        // Verification comes from MaidIdentity's state keyed by UUID, not from the ledger, so this
        // line is filled in even when the ledger is unknown.
        src.sendSuccess(() -> Component.translatable(
                "command.touhou_little_maid_personality.identity.query.verified",
                yesNo(MaidIdentity.isVerified(id))), false);
        // Instant.toString renders the millisecond timestamp as ISO-8601 text in UTC.
        src.sendSuccess(() -> Component.translatable(
                "command.touhou_little_maid_personality.identity.query.registered_at",
                publicKey == null
                        ? Component.translatable("command.touhou_little_maid_personality.identity.query.none")
                        : Component.literal(Instant.ofEpochMilli(firstSeen).toString())), false);
        // Shows a fingerprint derived from the stored public key by IdentityCrypto rather than the
        // raw key.
        src.sendSuccess(() -> Component.translatable(
                "command.touhou_little_maid_personality.identity.query.fingerprint",
                publicKey == null
                        ? Component.translatable("command.touhou_little_maid_personality.identity.query.none")
                        : Component.literal(IdentityCrypto.fingerprint(publicKey))), false);
        src.sendSuccess(() -> Component.translatable(
                "command.touhou_little_maid_personality.identity.query.policy",
                IdentityPolicyText.current()), false);
        return 1;
    }

    private static int identityReset(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        CommandSourceStack src = ctx.getSource();
        UUID id = target.getUUID();
        IdentityLedger ledger = target.level() instanceof ServerLevel level ? IdentityLedger.get(level) : null;
        // The && short-circuits, so reset is only called when a ledger exists; with no ledger,
        // cleared is false.
        boolean cleared = ledger != null && ledger.reset(id);
        // Let the handshake know the registration was reset, even if the ledger had nothing.
        IdentityHandshake.onRegistrationReset(id);

        // Both outcomes return 1 and are broadcast to operators; only the message tells whether an
        // entry was removed.
        if (cleared) {
            src.sendSuccess(() -> Component.translatable(
                    "command.touhou_little_maid_personality.identity.reset.done",
                    target.getName().getString()), true);
            return 1;
        }
        src.sendSuccess(() -> Component.translatable(
                "command.touhou_little_maid_personality.identity.reset.absent",
                target.getName().getString()), true);
        return 1;
    }

    /** Renders the configured identity policy as text, falling back to "off" if it can't be read. */
    private static final class IdentityPolicyText {
        /**
         * Only the STRICT value reads "strict" and every other policy value reads "off". Any
         * Throwable raised while reading the config entry, such as one from a config that is not
         * loaded, also yields "off", so the query line always has a value.
         */
        static Component current() {
            String policy;
            try {
                policy = PersonalityConfig.IDENTITY_POLICY.get() == PersonalityConfig.IdentityPolicy.STRICT
                        ? "strict" : "off";
            } catch (Throwable t) {
                policy = "off";
            }
            return Component.literal(policy);
        }
    }
}
