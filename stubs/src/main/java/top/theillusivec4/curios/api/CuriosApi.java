// Stand-in for the API of the optional mod Curios (id "curios"): its helper finds an item worn in an entity's curio
// slots. Without the mod named present (net.neoforged.fml.ModList) the class refuses to load, as a missing mod's would.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

public final class CuriosApi {
    static {
        if (!ModList.get().isLoaded("curios")) {
            throw new NoClassDefFoundError("top/theillusivec4/curios/api/CuriosApi (curios is not loaded)");
        }
    }

    private static final CuriosHelper HELPER = new CuriosHelper();

    private CuriosApi() {
    }

    public static CuriosHelper getCuriosHelper() {
        return HELPER;
    }

    /** The curio slots of each living entity: what it wears there, in the order it was put on. */
    public static final class CuriosHelper {
        /**
         * Worn curios live only in this weak map and are never saved, unlike Curios, which stores
         * an entity's curio inventory with the entity.
         */
        private final Map<LivingEntity, List<ItemStack>> worn = new WeakHashMap<>();

        /** The slots of the entity, to put curios on and take them off (the player's part, in the curio screen). */
        public List<ItemStack> curios(LivingEntity entity) {
            return worn.computeIfAbsent(entity, e -> new ArrayList<>());
        }

        /** The first curio of the item the entity wears. */
        public Optional<SlotResult> findEquippedCurio(Item item, LivingEntity entity) {
            return curios(entity).stream().filter(stack -> stack.is(item)).findFirst().map(SlotResult::new);
        }
    }

    /** A curio found worn; its stack is the right-hand part. */
    public static final class SlotResult {
        private final ItemStack stack;

        SlotResult(ItemStack stack) {
            this.stack = stack;
        }

        public ItemStack getRight() {
            return stack;
        }
    }
}
