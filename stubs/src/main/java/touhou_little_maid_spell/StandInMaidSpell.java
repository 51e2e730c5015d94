// Stand-in for the optional maid-spell mod (id "touhou_little_maid_spell"): no class of it is reached, only the
// registry entries the mod looks up by id. With the mod named present the loader lets it register them: its four
// structures, its flowers, compass, hat and dagger, its stellar witch (a trader that sells the hat) and a level for
// its dimension the_retreat in each server.
package touhou_little_maid_spell;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import java.util.List;

public final class StandInMaidSpell {
    public static final String MOD_ID = "touhou_little_maid_spell";
    public static final ResourceKey<Level> THE_RETREAT = ResourceKey.create(Registries.DIMENSION, id("the_retreat"));

    private StandInMaidSpell() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    public static void register() {
        for (String structure : List.of("hidden_retreat", "relic_sanctum", "fallen_sanctum", "elven_realm")) {
            Registry.register(BuiltInRegistries.STRUCTURE, id(structure), new Structure());
        }
        for (String item : List.of("jingxu_youlan", "yue_linglan", "scarlet_zhuhua", "star_glow_flower_cluster",
                "starwatch_compass", "star_witch_hat", "starglint_dagger")) {
            Registry.register(BuiltInRegistries.ITEM, id(item), new Item(new Item.Properties()));
        }
        Registry.register(BuiltInRegistries.ENTITY_TYPE, id("stellar_witch"),
                new EntityType<>(StellarWitch::new, MobCategory.CREATURE));
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent event) -> event.getServer().addLevel(THE_RETREAT));
    }

    /** The mod's trader: she sells her hat for an emerald. */
    public static class StellarWitch extends AbstractVillager {
        StellarWitch(EntityType<? extends StellarWitch> type, Level level) {
            super(type, level);
        }

        @Override
        protected void m_7604_() {
            m_6616_().add(new MerchantOffer(new ItemStack(Items.EMERALD), ItemStack.EMPTY,
                    new ItemStack(BuiltInRegistries.ITEM.get(id("star_witch_hat"))), 0, 4, 0, 0.0F));
        }

        @Override
        protected void m_8058_(MerchantOffer offer) {
        }

        @Override
        public AgeableMob m_142606_(ServerLevel level, AgeableMob other) {
            return null;
        }
    }
}
