/*
 * Defines a sword-based spear item. Held in the main hand, it adds 2.0 entity reach and, when the
 * matching Iron's Spellbooks attributes resolve from the registry, multiply-base bonuses to spell
 * power, cast time reduction and spell resist. Combat behaviour is delegated to SpearCombat: melee
 * hits trigger its weakness and normal-hit hooks, m_7203_ forwards a right press on the server,
 * and m_5551_ queues random book spells once its tick difference reaches 10. The tooltip reads the
 * loaded spell through SpearCombat and shows a short or a full move list depending on whether Alt
 * is held. Resolved attributes are cached in one static concurrent map shared by every instance.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.client.SpearTooltipKeys;
import cn.ixvemex.touhou_little_maid_personality.integration.IronSpellsBridge;
import cn.ixvemex.touhou_little_maid_personality.jadespear.SpearCombat;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;

/**
 * 玉矛：主手持有时增加实体触及距离，并附加 Iron's Spellbooks 的法术属性加成。
 * 各招式由 SpearCombat 实现，说明见物品提示。
 */
public class JadeSpearItem extends SwordItem
{
    /** 实体触及距离增幅 */
    private static final UUID ENTITY_REACH_MODIFIER_ID = UUID.fromString("7b2f1c9d-5a4e-4f60-9d3b-8c21ae4f70d6");
    /**
     * The constant UUID and name mean every map returned by getAttributeModifiers carries this
     * same modifier, and ADDITION adds a flat 2.0 to the entity reach value.
     */
    private static final AttributeModifier ENTITY_REACH_MODIFIER = new AttributeModifier(
            ENTITY_REACH_MODIFIER_ID, "jade_spear_reach", 2.0D, AttributeModifier.Operation.ADDITION);

    /** Iron's Spellbooks 属性加成（仅主手生效） */
    private static final UUID SPELL_POWER_MODIFIER_ID = UUID.fromString("3a5b7c91-8d2e-4f60-a1b3-5c7e9f021345");
    /**
     * Each spellbook bonus has its own constant UUID, paired with its attribute path in
     * getAttributeModifiers.
     */
    private static final UUID CAST_TIME_MODIFIER_ID = UUID.fromString("4b6c8d02-9e3f-4a71-b2c4-6d8f0a132456");
    private static final UUID SPELL_RESIST_MODIFIER_ID = UUID.fromString("5c7d9e13-0f4a-4b82-c3d5-7e0a1b243567");

    /** Iron's Spellbooks 属性查找缓存 */
    private static final Map<String, Attribute> ISB_ATTRIBUTES = new ConcurrentHashMap<>();

    /** 玉矛工具材质。 */
    private static final Tier JADE_TIER = new Tier() {
        // The tier returns only fixed constants and is handed to the SwordItem constructor below.
        @Override public int m_6609_() { return 3000; }
        @Override public float m_6624_() { return 6.0F; }
        @Override public float m_6631_() { return 3.0F; }
        @Override public int m_6604_() { return 3; }
        @Override public int m_6601_() { return 15; }
        @Override public Ingredient m_6282_() { return Ingredient.f_43901_; }
    };

    /**
     * Looks up the attribute under the irons_spellbooks namespace in the attribute registry,
     * memoised by path. If the lookup yields null, computeIfAbsent stores nothing, so the next
     * call for that path queries the registry again.
     */
    private static Attribute isbAttribute(String path)
    {
        return ISB_ATTRIBUTES.computeIfAbsent(path,
                p -> (Attribute) BuiltInRegistries.f_256951_.m_7745_(
                        ResourceLocation.fromNamespaceAndPath("irons_spellbooks", p)));
    }

    /**
     * A null lookup skips the entry, so the builder only receives bonuses whose attribute exists.
     * MULTIPLY_BASE scales from the base value: with a base spell power of 1.0, an amount of 0.20
     * adds 0.2.
     */
    private static void putIsbModifier(ImmutableMultimap.Builder<Attribute, AttributeModifier> builder,
                                       String attributePath, UUID uuid, String name, double amount)
    {
        Attribute a = isbAttribute(attributePath);
        if (a != null)
        {
            builder.put(a, new AttributeModifier(uuid, name, amount,
                    AttributeModifier.Operation.MULTIPLY_BASE));
        }
    }

    /**
     * Passes the jade tier, an attack damage value of 3 and an attack speed value of -2.0F to
     * SwordItem.
     */
    public JadeSpearItem(Item.Properties properties) {
        super(JADE_TIER, 3, -2.0F, properties);
    }

    /**
     * Any slot other than the main hand gets super's map unchanged. For the main hand, a new
     * immutable map is built on every call from super's entries, the reach modifier, and whichever
     * spellbook modifiers resolve.
     */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> mods = super.getAttributeModifiers(slot, stack);
        if (slot != EquipmentSlot.MAINHAND) return mods;

        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        // Copying super's entries first keeps the sword's own modifiers in the result alongside
        // the extras.
        builder.putAll(mods);
        builder.put(ForgeMod.ENTITY_REACH.get(), ENTITY_REACH_MODIFIER);

        // 手持时获得法术增益（仅当 Iron's Spellbooks 的属性存在时）
        putIsbModifier(builder, "spell_power", SPELL_POWER_MODIFIER_ID,
                "jade_spear_spell_power", 0.20d);
        putIsbModifier(builder, "cast_time_reduction", CAST_TIME_MODIFIER_ID,
                "jade_spear_cast_time_reduction", 0.20d);
        putIsbModifier(builder, "spell_resist", SPELL_RESIST_MODIFIER_ID,
                "jade_spear_spell_resist", 0.25d);

        return builder.build();
    }

    /**
     * Runs the SpearCombat hooks on the target first, then returns whatever super returns.
     */
    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        SpearCombat.applyWeakness(target);
        SpearCombat.onNormalHit(target);
        return super.m_7579_(stack, target, attacker);
    }

    /**
     * The press is forwarded with the held stack only when f_46443_ is false and the player is a
     * ServerPlayer.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            SpearCombat.onRightPress(sp, player.m_21120_(hand));
        }
        // Called on every path, whether or not the press was forwarded above.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.SPYGLASS;
    }

    /**
     * Acts only when f_46443_ is false and the entity is a ServerPlayer. Spells are queued when
     * m_41779_ minus count is at least 10. If m_41779_ gave 72000, a count of 71995 leaves 5 and
     * nothing happens, while 71990 leaves 10 and triggers queueing.
     */
    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int count) {
        if (level.f_46443_) return;
        if (!(entity instanceof ServerPlayer sp)) return;
        // count 为剩余 use duration
        if (stack.m_41779_() - count >= 10) {
            SpearCombat.queueRandomBookSpells(sp);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // A null result means no spell is recorded on the stack, and the aqua line is omitted.
        String spell = SpearCombat.loadedSpell(stack);
        if (spell != null) {
            tooltip.add(Component.m_237113_("已记录法术：").m_7220_(IronSpellsBridge.nameComponent(spell))
                    .m_130940_(ChatFormatting.AQUA));
        }
        // Without Alt, the tooltip shows a hint and the translated witch line, and the early
        // return skips the move list. With Alt, it shows nine move lines, the mana line and the
        // same witch line.
        if (!SpearTooltipKeys.isAltDown()) {
            tooltip.add(Component.m_237113_("按住 Alt 查看完整招式").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.jade_spear.tooltip.witch")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        tooltip.add(Component.m_237113_("式1 直接攻击敌人附加虚弱效果").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("式2 连续点击鼠标左键横扫大范围敌人").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("式3 疾跑过程中点按鼠标左键向前冲刺").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("式4 冲刺过程中点按鼠标左键释放冻结冲击波").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("式5 点按鼠标右键装填随机法术").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("式6 长按鼠标右键连续施放3种法术").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("式7 先点按鼠标右键再点按鼠标左键，攻击并施放法术").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("式8 疾跑过程中先点按鼠标右键再点按鼠标左键，冲锋并施放法术").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("式9 疾跑过程中连续点按鼠标右键施放法术反制").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("持握时法力值消耗-50%").m_130940_(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.m_237115_("item.touhou_little_maid_personality.jade_spear.tooltip.witch")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
    }
}
