// Stand-in for Iron's Spellbooks' magic data of a caster: its mana (a change is posted as ChangeManaEvent, whose
// listeners may alter the new value), its cooldowns and whether it is casting.
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.events.ChangeManaEvent;
import io.redspace.ironsspellbooks.capabilities.magic.PlayerCooldowns;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;

import java.util.Map;
import java.util.WeakHashMap;

public final class MagicData {
    static {
        IronsSpellbooks.requireLoaded(MagicData.class);
    }

    private static final Map<LivingEntity, MagicData> DATA = new WeakHashMap<>();
    private final LivingEntity owner;
    private final PlayerCooldowns cooldowns = new PlayerCooldowns();
    private float mana;
    private int castTicksLeft;

    private MagicData(LivingEntity owner) {
        this.owner = owner;
    }

    public static synchronized MagicData getPlayerMagicData(LivingEntity entity) {
        return DATA.computeIfAbsent(entity, MagicData::new);
    }

    public float getMana() {
        return mana;
    }

    public void setMana(float newMana) {
        if (newMana == mana) {
            return;
        }
        if (owner instanceof Player player) {
            newMana = NeoForge.EVENT_BUS.post(new ChangeManaEvent(player, mana, newMana)).getNewMana();
        }
        mana = newMana;
    }

    public void addMana(float amount) {
        setMana(mana + amount);
    }

    public PlayerCooldowns getPlayerCooldowns() {
        return cooldowns;
    }

    public boolean isCasting() {
        return castTicksLeft > 0;
    }

    public void startCasting(int ticks) {
        castTicksLeft = ticks;
    }

    /** Each tick of the caster: the cast and the cooldowns go on. */
    public void tick() {
        if (castTicksLeft > 0) {
            castTicksLeft--;
        }
        cooldowns.tick();
    }
}
