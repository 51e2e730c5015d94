/*
 * Defines a hammer that, when it hits a maid, sets the target's f_19802_ field to 0 before the
 * inherited hit handling runs. Its tooltip line is shown in gold.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class InflatableHammerItem extends Item {
    public InflatableHammerItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (TouhouLittleMaidPersonality.isMaid(target)) {
            // Targets that are not maids keep their f_19802_ value, and the inherited m_7579_ runs
            // for every target either way.
            target.f_19802_ = 0;
        }

        return super.m_7579_(stack, target, attacker);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltipComponents, TooltipFlag flag) {
        tooltipComponents.add(Component.m_237115_("item.touhou_little_maid_personality.inflatable_hammer.tooltip")
                .m_130940_(net.minecraft.ChatFormatting.GOLD));
    }
}
