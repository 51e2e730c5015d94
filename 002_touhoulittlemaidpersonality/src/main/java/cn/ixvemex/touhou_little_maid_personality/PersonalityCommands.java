/*
 * Registers an operator command that makes a maid say a line right away. Its three branches are
 * bare, with a player, and with a player plus a maid name, and each one calls talk with null for
 * any missing argument. talk first settles on a player, which is the given target or else the
 * player running the command. It then picks a maid, either the nearest one the player owns within
 * 32 blocks or an owned maid whose name matches exactly within 128 blocks, and passes her to
 * MaidDialogueSensor.forceSpeak. Ownership is always checked by the owner UUID, never by name, and
 * the command returns 1 on success and 0 on every failure.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.dialogue.MaidDialogueSensor;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 调试/触发指令（权限等级 2）：
 * <ul>
 *   <li>{@code /tlmp talk} —— 让玩家身边<b>最近的一个自己的女仆</b>立刻说一句台词。</li>
 *   <li>{@code /tlmp talk <玩家>} —— 让<b>该玩家</b>身边最近的一个自己的女仆说台词。</li>
 *   <li>{@code /tlmp talk <玩家> <女仆名>} —— 精确指定说话的女仆（女仆名即她的名牌）。</li>
 * </ul>
 * 说话直接复用 {@link MaidDialogueSensor#forceSpeak}。
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class PersonalityCommands {

    /** 「最近一个自己的女仆」的搜索半径（格）。 */
    private static final double SEARCH_RADIUS = 32.0;

    private PersonalityCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Forge fires this event when commands are (re)registered, so the tree is rebuilt each
        // time.
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The maid argument is a greedy string, so it must stay the last node; it takes the rest
        // of the input, spaces included.
        dispatcher.register(Commands.m_82127_("tlmp")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("talk")
                        // /tlmp talk  →  玩家自己身边最近的女仆
                        .executes(ctx -> talk(ctx, null, null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                // /tlmp talk <玩家>  →  该玩家身边最近的女仆
                                .executes(ctx -> talk(ctx,
                                        EntityArgument.m_91474_(ctx, "player"), null))
                                // /tlmp talk <玩家> <女仆名>  →  该玩家名下、指定名的女仆
                                .then(Commands.m_82129_("maid", StringArgumentType.greedyString())
                                        .executes(ctx -> talk(ctx,
                                                EntityArgument.m_91474_(ctx, "player"),
                                                StringArgumentType.getString(ctx, "maid")))))));
    }

    /**
     * 解析目标玩家 + 女仆，让其开口。
     *
     * @param target 目标玩家；为 {@code null} 时退化为执行者自己
     * @param maidName 女仆名（名牌）；为 {@code null} 时按最近者挑
     */
    private static int talk(CommandContext<CommandSourceStack> ctx,
                            Player target, String maidName) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // 无指定目标 → 退化为执行者自己（必须是玩家）
        Player player;
        // An explicit target wins; only without one does the command fall back to the source
        // entity, and a non-player source such as the console gets an error.
        if (target != null) {
            player = target;
        } else if (src.m_81373_() instanceof Player p) {
            player = p;
        } else {
            src.m_81352_(Component.m_237113_("该指令需要玩家执行，或用 /tlmp talk <玩家名> 指定目标"));
            return 0;
        }
        // Returns 0 with no message when the player's level is not a ServerLevel, because the
        // entity search below needs one.
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return 0;
        }

        EntityMaid maid;
        // A blank or whitespace-only name is treated like no name and falls back to the
        // nearest-maid search.
        if (maidName == null || maidName.isBlank()) {
            maid = nearestOwnedMaid(level, player);
            if (maid == null) {
                src.m_81352_(Component.m_237113_(player.m_7755_().getString() + " 身边 "
                        + (int) SEARCH_RADIUS + " 格内没有自己的女仆"));
                return 0;
            }
        } else {
            // Only leading and trailing spaces are trimmed; the match is an exact, case-sensitive
            // comparison with the maid's displayed name.
            String wanted = maidName.trim();
            // 严格按该玩家名下 + 指定名找；不跨主人 fallback
            List<EntityMaid> hits = level.m_6443_(EntityMaid.class,
                    player.m_20191_().m_82400_(128.0),
                    m -> isOwnedBy(m, player.m_20148_())
                            && wanted.equals(m.m_7755_().getString()));
            // The search box is a cube grown by 128 in each direction around the player, so a
            // corner hit can be farther than 128 blocks in a straight line.
            if (hits.isEmpty()) {
                src.m_81352_(Component.m_237113_("附近 128 格内没有名叫「" + wanted
                        + "」的、属于 " + player.m_7755_().getString() + " 的女仆"));
                return 0;
            }
            // If several owned maids share the name, the first one the level returns is used, not
            // the nearest one.
            maid = hits.get(0);
        }

        // 强制开口：直接复用 Sensor 的产出
        if (MaidDialogueSensor.forceSpeak(maid)) {
            src.m_288197_(() -> Component.m_237113_("已让 " + maid.m_7755_().getString() + " 开口说话"), false);
        } else {
            src.m_81352_(Component.m_237113_(maid.m_7755_().getString()
                    + " 当前没有可说的台词（未设性格或该性格缺台词库）"));
            return 0;
        }
        // 1 is the success count reported back to Brigadier.
        return 1;
    }

    /** 女仆是否属于该玩家（按 UUID 比对，不用显示名，与「自己的女仆」语义一致）。 */
    private static boolean isOwnedBy(EntityMaid maid, UUID ownerUuid) {
        // An untamed maid has no owner UUID, so null gives false instead of a match.
        UUID tamed = maid.m_21805_();
        return tamed != null && tamed.equals(ownerUuid);
    }

    /** 玩家身边（平方距离最小、且不超出搜索半径）的自己的女仆；无则 {@code null}。 */
    private static EntityMaid nearestOwnedMaid(ServerLevel level, Player player) {
        // The 32-block box is a cube, so it can hold maids beyond 32 blocks in a straight line;
        // the final check below filters them out.
        List<EntityMaid> maids = level.m_6443_(EntityMaid.class,
                player.m_20191_().m_82400_(SEARCH_RADIUS),
                m -> isOwnedBy(m, player.m_20148_()));
        EntityMaid best = null;
        double bestDist = Double.MAX_VALUE;
        for (EntityMaid m : maids) {
            // Squared distance, which is compared against 32² = 1024, not against 32.
            double d = m.m_20280_(player);
            if (d < bestDist) {
                bestDist = d;
                best = m;
            }
        }
        // If no owned maid is found, bestDist stays MAX_VALUE and the result is null; a lone maid
        // at offset (30, 0, 30) has d = 1800 > 1024 and is also rejected.
        return bestDist <= SEARCH_RADIUS * SEARCH_RADIUS ? best : null;
    }
}
