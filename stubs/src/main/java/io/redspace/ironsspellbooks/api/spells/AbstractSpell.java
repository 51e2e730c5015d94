// Stand-in for Iron's Spellbooks' spell: an id, a school, and what a cast costs (mana), locks (cooldown) and takes
// (cast time). The level a caster casts at is asked through ModifySpellLevelEvent; a cast spends the mana, starts
// the cooldown and the casting.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.events.ModifySpellLevelEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

public abstract class AbstractSpell {
    static {
        IronsSpellbooks.requireLoaded(AbstractSpell.class);
    }

    private final String spellId;
    private final String school;
    private final int manaCost;
    private final int cooldownTicks;
    private final int castTicks;

    protected AbstractSpell(String spellId, String school, int manaCost, int cooldownTicks, int castTicks) {
        this.spellId = spellId;
        this.school = school.intern();
        this.manaCost = manaCost;
        this.cooldownTicks = cooldownTicks;
        this.castTicks = castTicks;
    }

    public String getSpellId() {
        return spellId;
    }

    /** The school, one object per school. */
    public Object getSchoolType() {
        return school;
    }

    public int getLevelFor(int level, LivingEntity caster) {
        return NeoForge.EVENT_BUS.post(new ModifySpellLevelEvent(this, caster, level)).getLevel();
    }

    public boolean attemptInitiateCast(ItemStack stack, int spellLevel, Level level, Player player, CastSource source,
                                       boolean triggerCooldown, String castingEquipmentSlot) {
        MagicData magic = MagicData.getPlayerMagicData(player);
        if (magic.isCasting() || magic.getPlayerCooldowns().isOnCooldown(this) || magic.getMana() < manaCost) {
            return false;
        }
        magic.setMana(magic.getMana() - manaCost);
        if (triggerCooldown) {
            magic.getPlayerCooldowns().addCooldown(this, cooldownTicks);
        }
        magic.startCasting(castTicks);
        return true;
    }
}
