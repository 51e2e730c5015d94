/*
 * Supplies the maid staff item, choosing at creation time between an Iron's Spells 'n Spellbooks
 * staff built by reflection and this class as a fallback. create asks CombatMaidStaffFeature
 * whether that mod is loaded; tryCreateIsbStaff then tries two constructor shapes through
 * tryConstruct, and any failure yields null. Only the fallback uses this class's tooltip, which
 * passes the client's local player, or null on other sides, to
 * CombatMaidStaffFeature.appendCustomLines.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.client.CombatMaidStaffClient;
import cn.ixvemex.touhou_little_maid_personality.integration.CombatMaidStaffFeature;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * ✿ 女仆之杖（Maid Staff） ✿
 * <hr>
 * <p>装有 Iron's Spells 'n Spellbooks（ISB）时改用反射构造的 ISB 法杖；否则为本类的普通物品。
 * <hr>
 */
public final class CombatMaidStaffItem extends Item {

    /** 传给 ISB StaffItem 构造的攻击伤害。 */
    private static final double ATTACK_DAMAGE = 3.0;
    /** 传给 ISB StaffItem 构造的攻击速度。 */
    private static final double ATTACK_SPEED = -3.0;

    public CombatMaidStaffItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }

    /** 工厂：ISB 在则构造 ISB 法杖；否则注册占位 Item（CombatMaidStaffItem）。 */
    public static Item create() {
        // If the mod is loaded but neither constructor works, control falls through to the plain
        // item, so create never returns null.
        if (CombatMaidStaffFeature.isIronSpellbooksLoaded()) {
            Item isb = tryCreateIsbStaff();
            if (isb != null) {
                return isb;
            }
        }
        return new CombatMaidStaffItem();
    }

    /** 反射构造 ISB StaffItem，失败则试 CastingItem；都不行返回 null。 */
    public static Item tryCreateIsbStaff() {
        // The same Properties object goes to both attempts; CastingItem is tried only when
        // StaffItem returned null. CrossStaffItem.create reuses this method.
        Properties p = new Properties().m_41487_(1).m_41497_(Rarity.EPIC);
        Item it = tryConstruct(
            "io.redspace.ironsspellbooks.item.weapons.StaffItem",
            new Class<?>[]{Properties.class, double.class, double.class, Map.class},
            new Object[]{p, ATTACK_DAMAGE, ATTACK_SPEED, Collections.<String, Object>emptyMap()});
        if (it != null) return it;
        return tryConstruct(
            "io.redspace.ironsspellbooks.item.CastingItem",
            new Class<?>[]{Properties.class},
            new Object[]{p});
    }

    private static Item tryConstruct(String fqn, Class<?>[] sig, Object[] args) {
        // 类或构造子不存在、构造失败或链接失败时都返回 null，由调用方回落。
        try {
            Class<?> c = Class.forName(fqn);
            java.lang.reflect.Constructor<?> k = c.getConstructor(sig);
            Object o = k.newInstance(args);
            // A class that builds but is not an Item also yields null, as does any exception
            // thrown inside the constructor.
            return o instanceof Item ? (Item) o : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            /* 静默降级 */
        }
        return null;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tips, TooltipFlag flag) {
        // 仅在客户端取本地玩家；其它端为 null。
        Player localViewer = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> CombatMaidStaffClient::clientPlayerOrNull);
        CombatMaidStaffFeature.appendCustomLines(stack, tips, localViewer);
    }
}
