// Stand-in for Minecraft's block state: a block and the values of its properties.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.HashMap;
import java.util.Map;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean m_60713_(Block other) {
        return is(other);
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.isInTag(tag, block);
    }

    public net.minecraft.world.level.material.FluidState getFluidState() {
        return new net.minecraft.world.level.material.FluidState(block == net.minecraft.world.level.block.Blocks.WATER);
    }

    public boolean isSolid() {
        return block.isSolid();
    }

    public boolean isAir() {
        return block.isAir();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + block);
        }
        return (T) values.get(property);
    }

    /**
     * Minecraft also rejects a value the property does not allow; this stub accepts any, such as
     * level 20 on a light block, and returns a new state compared by value rather than a shared
     * instance.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + block);
        }
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    public float getDestroySpeed(Level level, BlockPos pos) {
        return block.getDestroyTime();
    }

    public int getLightEmission() {
        return block.lightEmission(this);
    }

    /** Whether the face is a full solid face: any non-air block that is not a plant or fluid. */
    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) {
        // Minecraft tests the shape of the given face; this stub ignores level, position and face
        // and uses only the block's solidity.
        return block.isSolid();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }

    public Block m_60734_() {
        return getBlock();
    }

    /** Whether the face is a full solid face (see the Level form). */
    public boolean m_60783_(net.minecraft.world.level.BlockGetter level, BlockPos pos, Direction face) {
        return block.isSolid();
    }

    /** A solid block collides as a full block; anything else not at all. */
    public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        return block.isSolid() ? net.minecraft.world.phys.shapes.VoxelShape.BLOCK : net.minecraft.world.phys.shapes.VoxelShape.EMPTY;
    }

    public net.minecraft.world.phys.shapes.VoxelShape m_60812_(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos);
    }
}
