// Stand-in for Forge's own attributes: step height, block and entity reach.
package net.minecraftforge.common;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers straight into the vanilla attribute registry when the class loads; Forge registers
 * these through a deferred register and marks them syncable.
 */
public final class ForgeMod {
    public static final RegistryObject<Attribute> STEP_HEIGHT_ADDITION = register("step_height_addition", 0.0D, -512.0D, 512.0D);
    public static final RegistryObject<Attribute> BLOCK_REACH = register("block_reach", 4.5D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> ENTITY_REACH = register("entity_reach", 3.0D, 0.0D, 1024.0D);

    private ForgeMod() {
    }

    private static RegistryObject<Attribute> register(String path, double defaultValue, double min, double max) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("forge", path);
        Registry.register(BuiltInRegistries.ATTRIBUTE, id, new RangedAttribute("forge." + path, defaultValue, min, max));
        return RegistryObject.create(id, BuiltInRegistries.ATTRIBUTE);
    }
}
