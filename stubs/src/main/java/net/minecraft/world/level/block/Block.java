// Stand-in for Minecraft's block: its default state's properties, whether it is solid, the light it gives.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.LinkedHashMap;
import java.util.Map;

public class Block implements ItemLike {
    private final Properties properties;
    private final BlockState defaultState;

    public Block(Properties properties, Property<?>... stateProperties) {
        this.properties = properties;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : stateProperties) {
            values.put(property, property.defaultValue());
        }
        this.defaultState = new BlockState(this, values);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isAir() {
        return properties.air;
    }

    /** How long the block takes to break; negative: it cannot be broken. */
    public float getDestroyTime() {
        return properties.destroyTime;
    }

    public boolean isSolid() {
        return !properties.air && !properties.noCollision;
    }

    public int lightEmission(BlockState state) {
        return properties.lightLevel;
    }

    @Override
    public Item asItem() {
        return BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this));
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    public static class Properties {
        boolean air;
        boolean noCollision;
        int lightLevel;
        float destroyTime;

        public static Properties of() {
            return new Properties();
        }

        public Properties air() {
            this.air = true;
            return this;
        }

        public Properties noCollission() {
            this.noCollision = true;
            return this;
        }

        /**
         * Minecraft's strength also sets explosion resistance; this stub keeps only the destroy
         * time.
         */
        public Properties strength(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }
    }

    public float defaultDestroyTime() {
        return getDestroyTime();
    }

    /** What the block drops when broken: its item, if it has one. */
    public static java.util.List<net.minecraft.world.item.ItemStack> getDrops(BlockState state, net.minecraft.server.level.ServerLevel level,
                                                                             net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        Item item = state.getBlock().asItem();
        // Unlike Minecraft, which rolls the block's loot table, this stub ignores level, position
        // and block entity and drops one of the block's own item, or nothing if that item is air.
        return item == net.minecraft.world.item.Items.AIR ? java.util.List.of() : java.util.List.of(new net.minecraft.world.item.ItemStack(item));
    }
}
