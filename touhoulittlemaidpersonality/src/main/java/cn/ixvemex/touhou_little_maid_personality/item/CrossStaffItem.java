/*
 * Supplies the cross staff item. create returns the reflective ISB staff from CombatMaidStaffItem
 * when it is available, and otherwise an instance of this class carrying a holy flag. The flag
 * only selects the translation keys for three tooltip lines. On the ISB path the flag is not
 * passed on, so both variants get the same staff.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.integration.CombatMaidStaffFeature;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * ✿ 十字法杖 ✿
 *
 * <p>ISB 已安装：构造委托 {@link CombatMaidStaffItem#tryCreateIsbStaff()}。<br>
 * ISB 未安装或构造失败：使用本类，带 holy 标志与三行说明提示（见 {@link #appendCustomLines}）。
 */
public class CrossStaffItem extends Item {

    private final boolean holy;

    public CrossStaffItem(Properties properties, boolean holy) {
        super(properties);
        this.holy = holy;
    }

    /** 工厂：按 ISB 安装情况决定是否走 ISB 路径。 */
    public static Item create(boolean holy) {
        if (CombatMaidStaffFeature.isIronSpellbooksLoaded()) {
            Item isb = CombatMaidStaffItem.tryCreateIsbStaff();
            // null 时回落到自带 CrossStaffItem。
            if (isb != null) {
                return isb;
            }
        }
        return new CrossStaffItem(new Properties().m_41487_(1).m_41497_(Rarity.EPIC), holy);
    }

    /** 返回 holy 标志。 */
    public boolean isHoly() {
        return holy;
    }

    /**
     * 追加三行说明文本。
     * keys: <code>item.touhou_little_maid_personality.[ren_zhi_zhang|yi_zhi_zhang].tooltip.[grant|effect|master]</code>.
     */
    public static void appendCustomLines(List<Component> tips, boolean holy) {
        // Example: holy true builds the prefix
        // item.touhou_little_maid_personality.ren_zhi_zhang.tooltip. and appends grant, effect and
        // master; false uses yi_zhi_zhang instead. The method is static, so the tooltip override
        // below simply forwards the instance's flag.
        String key = "item.touhou_little_maid_personality." + (holy ? "ren_zhi_zhang" : "yi_zhi_zhang") + ".tooltip.";
        tips.add(Component.m_237115_(key + "grant").m_130940_(ChatFormatting.LIGHT_PURPLE));
        tips.add(Component.m_237115_(key + "effect").m_130940_(ChatFormatting.LIGHT_PURPLE));
        tips.add(Component.m_237115_(key + "master").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tips, TooltipFlag flag) {
        appendCustomLines(tips, holy);
    }
}
