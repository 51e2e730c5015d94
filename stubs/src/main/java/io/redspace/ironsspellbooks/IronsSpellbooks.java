// Stand-in for Iron's Spellbooks' own start: when the loader has it present, it registers its spell attributes,
// the damage types of its spells and its lightning bottle, and ticks each player's magic data. Its classes that
// other mods reach by name refuse to load while it is absent, so that it is absent by class as by id.
package io.redspace.ironsspellbooks;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class IronsSpellbooks {
    public static final String MOD_ID = "irons_spellbooks";

    private IronsSpellbooks() {
    }

    /** Called from the static initializer of each class reached by name: without the mod it does not load. */
    public static boolean requireLoaded(Class<?> type) {
        if (!ModList.get().isLoaded(MOD_ID)) {
            throw new NoClassDefFoundError(type.getName() + " (" + MOD_ID + " is not loaded)");
        }
        return true;
    }

    /** The loader's call at registration time, the mod being present. */
    public static void register() {
        for (String attribute : new String[]{"spell_power", "cast_time_reduction", "cooldown_reduction", "spell_resist",
                "holy_spell_power", "ender_spell_power"}) {
            Registry.register(BuiltInRegistries.ATTRIBUTE, id(attribute),
                    new RangedAttribute("attribute." + MOD_ID + "." + attribute, 1.0D, 0.0D, 1024.0D));
        }
        for (String damageType : new String[]{"holy_magic", "ender_magic"}) {
            Registry.register(DamageTypes.REGISTRY, id(damageType), new DamageType(damageType));
        }
        Registry.register(BuiltInRegistries.ITEM, id("lightning_bottle"), new Item(new Item.Properties()));
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, event -> MagicData.getPlayerMagicData(event.getEntity()).tick());
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
