// Stand-in for Minecraft's block position.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int getX() {
        return x;
    }

    public int m_123341_() {
        return getX();
    }

    public int m_123342_() {
        return getY();
    }

    public int m_123343_() {
        return getZ();
    }

    public boolean closerToCenterThan(net.minecraft.world.phys.Vec3 point, double distance) {
        double dx = x + 0.5D - point.x;
        double dy = y + 0.5D - point.y;
        double dz = z + 0.5D - point.z;
        return dx * dx + dy * dy + dz * dz < distance * distance;
    }

    public net.minecraft.world.phys.Vec3 getCenter() {
        return net.minecraft.world.phys.Vec3.atCenterOf(this);
    }

    public BlockPos relative(Direction direction) {
        return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public BlockPos m_7495_() {
        return below();
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public long asLong() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public long m_121878_() {
        return asLong();
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed << 0 >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public static BlockPos m_122022_(long packed) {
        return of(packed);
    }

    public double distSqr(BlockPos other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Squared distance from the centre of this block to the point. */
    public double distToCenterSqr(Vec3 point) {
        double dx = x + 0.5D - point.x;
        double dy = y + 0.5D - point.y;
        double dz = z + 0.5D - point.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_203193_(Vec3 point) {
        return distToCenterSqr(point);
    }

    public double m_123331_(BlockPos other) {
        return distSqr(other);
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos m_7918_(int dx, int dy, int dz) {
        return offset(dx, dy, dz);
    }

    public BlockPos above() {
        return offset(0, 1, 0);
    }

    public BlockPos below() {
        return offset(0, -1, 0);
    }

    public BlockPos below(int n) {
        return offset(0, -n, 0);
    }

    public BlockPos immutable() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    /** Every position in the box between the two corners, both included. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        java.util.List<BlockPos> positions = new java.util.ArrayList<>();
        // Positions come out with z changing fastest and x slowest, each as a new object in a list
        // built up front; Minecraft's version steps lazily with x changing fastest and z slowest,
        // and hands back one mutable position that it moves on each step, so callers there must
        // call immutable() to keep one.
        for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++) {
            for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++) {
                for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++) {
                    positions.add(new BlockPos(x, y, z));
                }
            }
        }
        return positions;
    }

    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        return betweenClosed(a, b);
    }

}
