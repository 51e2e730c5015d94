// Stand-in for Minecraft's 3D vector.
package net.minecraft.world.phys;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public static final Vec3 f_82478_ = ZERO;
    /** The readable and obfuscated names of the same coordinates. */
    public final double x;
    public final double y;
    public final double z;
    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
    }

    public static Vec3 atCenterOf(net.minecraft.core.BlockPos pos) {
        return new Vec3(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
    }

    public Vec3 add(Vec3 o) {
        return add(o.x, o.y, o.z);
    }

    public Vec3 subtract(Vec3 o) {
        return add(-o.x, -o.y, -o.z);
    }

    public Vec3 scale(double factor) {
        return new Vec3(x * factor, y * factor, z * factor);
    }

    public Vec3 m_82490_(double factor) {
        return scale(factor);
    }

    public static Vec3 m_82512_(net.minecraft.core.BlockPos pos) {
        return atCenterOf(pos);
    }

    public double m_82557_(Vec3 o) {
        return distanceToSqr(o);
    }

    public double dot(Vec3 o) {
        return x * o.x + y * o.y + z * o.z;
    }

    public double m_82526_(Vec3 o) {
        return dot(o);
    }

    public Vec3 cross(Vec3 o) {
        return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double lengthSqr() {
        return dot(this);
    }

    public double length() {
        return Math.sqrt(lengthSqr());
    }

    public Vec3 normalize() {
        double length = length();
        return length < 1.0E-4D ? ZERO : scale(1.0D / length);
    }

    public Vec3 lerp(Vec3 to, double delta) {
        return new Vec3(x + (to.x - x) * delta, y + (to.y - y) * delta, z + (to.z - z) * delta);
    }

    public double distanceTo(Vec3 o) {
        return Math.sqrt(distanceToSqr(o));
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public double distanceToSqr(Vec3 o) {
        double dx = x - o.x;
        double dy = y - o.y;
        double dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing with == makes 0.0 equal -0.0 and NaN unequal to itself, unlike Minecraft's
        // Vec3, which compares each coordinate with Double.compare.
        return o instanceof Vec3 v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }

    public double m_82553_() {
        return length();
    }

    public Vec3 m_82520_(double dx, double dy, double dz) {
        return add(dx, dy, dz);
    }

    public double m_82554_(Vec3 o) {
        return distanceTo(o);
    }

    public Vec3 m_82549_(Vec3 o) {
        return add(o);
    }

    public Vec3 m_82541_() {
        return normalize();
    }

    public Vec3 m_82546_(Vec3 o) {
        return subtract(o);
    }

    public Vec3 m_165921_(Vec3 to, double delta) {
        return lerp(to, delta);
    }

    public double m_82556_() {
        return lengthSqr();
    }
}
