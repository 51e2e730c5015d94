// Stand-in for Minecraft's arrow: flies with gravity, hits the first entity in its path for its base damage
// times its speed, or sticks in a solid block.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    /** Whether it may be picked up; the readable and obfuscated names are kept equal by the arrow. */
    public Pickup pickup = Pickup.DISALLOWED;
    public Pickup f_36705_ = Pickup.DISALLOWED;
    protected boolean inGround;
    private double baseDamage = 2.0D;
    private ItemStack pickupItem = ItemStack.EMPTY;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
                            ItemStack pickupItem, ItemStack firedFromWeapon) {
        this(type, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1D, owner.getZ());
        this.pickupItem = pickupItem.copy();
        this.pickup = owner instanceof net.minecraft.world.entity.player.Player ? Pickup.ALLOWED : Pickup.DISALLOWED;
        this.f_36705_ = pickup;
    }

    protected ItemStack getPickupItem() {
        return pickupItem.copy();
    }

    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(net.minecraft.world.item.Items.ARROW);
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public void setBaseDamage(double damage) {
        this.baseDamage = damage;
    }

    @Override
    public void tick() {
        super.tick();
        if (f_36705_ != pickup) {
            pickup = f_36705_;
        }
        f_36705_ = pickup;
        if (inGround || isRemoved()) {
            return;
        }
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        if (!level().isClientSide()) {
            AABB path = new AABB(from, to).inflate(0.3D);
            // Entities are sought over the whole step before blocks, so unlike Minecraft an arrow
            // can hit something behind a wall.
            Entity hit = level().getEntities(this, path, this::canHitEntity).stream()
                    .min(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(from))).orElse(null);
            if (hit != null) {
                hitTargetOrDeflect(new EntityHitResult(hit));
                return;
            }
            // Only the block at the step's end is tested, unlike Minecraft's trace along the path,
            // so a fast arrow may pass a thin block.
            BlockPos at = BlockPos.containing(to.x, to.y, to.z);
            if (level().getBlockState(at).isSolid()) {
                hitTargetOrDeflect(new BlockHitResult(to, Direction.UP, at, false));
                return;
            }
        }
        setPos(to.x, to.y, to.z);
        // The 0.99 drag holds in water too; Minecraft slows arrows far more there.
        setDeltaMovement(getDeltaMovement().scale(0.99D).add(0.0D, isNoGravity() ? 0.0D : -0.05D, 0.0D));
    }

    /** The hit itself, under its obfuscated name so arrows that override it and call up get the damage. */
    @Override
    protected void m_5790_(EntityHitResult result) {
        Entity target = result.getEntity();
        // Speed times base damage, rounded up: speed 3 and base 2 give 6; no random critical
        // bonus, unlike Minecraft.
        int damage = (int) Math.ceil(Math.max(getDeltaMovement().length() * baseDamage, 0.0D));
        Entity owner = getOwner();
        DamageSource source = new DamageSource(DamageTypes.REGISTRY.holderFor(DamageTypes.ARROW.location()), this,
                owner == null ? this : owner);
        if (target.hurt(source, damage)) {
            if (knockback > 0 && target instanceof LivingEntity) {
                Vec3 push = new Vec3(getDeltaMovement().x, 0.0D, getDeltaMovement().z).normalize().scale(knockback * 0.6D);
                target.push(push.x, 0.1D, push.z);
            }
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1D));
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        inGround = true;
        f_36703_ = true;
        setPos(result.getLocation().x, result.getLocation().y, result.getLocation().z);
        setDeltaMovement(Vec3.ZERO);
    }

    public enum Pickup {
        DISALLOWED, ALLOWED
    }

    /** Twin of inGround, set together with it. */
    protected boolean f_36703_;
    private int knockback;

    /** The older form: shot by the owner, from its eyes, with nothing to pick up. */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level) {
        this(type, owner, level, ItemStack.EMPTY, null);
    }

    protected ItemStack m_7941_() {
        return getPickupItem();
    }

    public void m_36781_(double damage) {
        setBaseDamage(damage);
    }

    public double m_36789_() {
        return getBaseDamage();
    }

    /** How hard a hit pushes the target away (Punch). */
    public void setKnockback(int knockback) {
        this.knockback = knockback;
    }

    public void m_36735_(int knockback) {
        setKnockback(knockback);
    }

    public int getKnockback() {
        return knockback;
    }

    public int m_150123_() {
        return getKnockback();
    }
}
