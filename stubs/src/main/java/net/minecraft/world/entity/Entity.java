// Stand-in for Minecraft's entity: id, UUID, type, level, position, rotation, motion, pose, riding, persistent
// data, data attachments, saving and loading, and removal. Obfuscated twins of readable members share one body; fields with two names are kept equal
// by the setters and by tick().
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Entity implements IAttachmentHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final EntityType<?> type;
    private final List<Entity> passengers = new ArrayList<>();
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Pose pose = Pose.STANDING;
    private Entity vehicle;
    private CompoundTag persistentData;
    private Component customName;
    private RemovalReason removalReason;
    private boolean onGround;
    private boolean invisible;
    private boolean invulnerable;
    private boolean silent;
    private boolean noGravity;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private int airSupply = 300;
    private float maxUpStep = 0.6F;
    protected final RandomSource random = RandomSource.create();
    public final RandomSource f_19796_ = random;
    public int tickCount;
    public int f_19797_;
    public int invulnerableTime;
    public int f_19802_;
    public float fallDistance;
    public float f_19789_;
    public float yRotO;
    public float f_19859_;
    public boolean noPhysics;
    public boolean f_19794_;
    public boolean hurtMarked;
    public boolean f_19812_;
    public double xOld;
    public double yOld;
    public double zOld;

    /** The entity's synced values, under the readable and the obfuscated name. */
    protected final net.minecraft.network.syncher.SynchedEntityData entityData = new net.minecraft.network.syncher.SynchedEntityData();
    protected final net.minecraft.network.syncher.SynchedEntityData f_19804_ = entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        defineSynchedData(new net.minecraft.network.syncher.SynchedEntityData.Builder(entityData));
    }

    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        m_8097_();
    }

    protected void m_8097_() {
    }

    public EntityType<?> getType() {
        return type;
    }

    public EntityType<?> m_6095_() {
        return getType();
    }

    public int getId() {
        return id;
    }

    public int m_19879_() {
        return getId();
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public UUID m_20148_() {
        return getUUID();
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public void m_20084_(UUID uuid) {
        setUUID(uuid);
    }

    public Level level() {
        return level;
    }

    public Level m_9236_() {
        return level();
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public MinecraftServer m_20194_() {
        return getServer();
    }

    public RandomSource getRandom() {
        return random;
    }

    public double getX() {
        return x;
    }

    public double m_20185_() {
        return getX();
    }

    public double getY() {
        return y;
    }

    public double m_20186_() {
        return getY();
    }

    public double getZ() {
        return z;
    }

    public double m_20189_() {
        return getZ();
    }

    public double getEyeY() {
        return y + getBbHeight() * 0.85D;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public Vec3 m_20182_() {
        return position();
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public BlockPos m_20183_() {
        return blockPosition();
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /** Moves to the position in the level, which may be another level. */
    public boolean teleportTo(net.minecraft.server.level.ServerLevel to, double x, double y, double z,
                              java.util.Set<?> relative, float yRot, float xRot) {
        if (to != level) {
            if (level != null) {
                level.removeEntity(this);
            }
            to.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
        return true;
    }

    public float getYRot() {
        return yRot;
    }

    public float m_146908_() {
        return getYRot();
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void m_146922_(float yRot) {
        setYRot(yRot);
    }

    public float getXRot() {
        return xRot;
    }

    public float m_146909_() {
        return getXRot();
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void m_146926_(float xRot) {
        setXRot(xRot);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public Vec3 m_20154_() {
        return getLookAngle();
    }

    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored and the current rotation is used; Minecraft interpolates between
        // the previous tick's rotation and the current one.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 m_20252_(float partialTick) {
        return getViewVector(partialTick);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public Vec3 m_20184_() {
        return getDeltaMovement();
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20256_(Vec3 motion) {
        setDeltaMovement(motion);
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    public void m_20334_(double dx, double dy, double dz) {
        setDeltaMovement(dx, dy, dz);
    }

    public void push(double dx, double dy, double dz) {
        setDeltaMovement(deltaMovement.add(dx, dy, dz));
        f_19812_ = true;
    }

    public void m_5997_(double dx, double dy, double dz) {
        push(dx, dy, dz);
    }

    /** Moves by the given amount (no collision is simulated). */
    public void move(MoverType type, Vec3 by) {
        // onGround and fallDistance stay as they were; Minecraft's move sets them from the
        // collisions it resolves.
        setPos(x + by.x, y + by.y, z + by.z);
    }

    public void m_6478_(MoverType type, Vec3 by) {
        move(type, by);
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public double m_20205_() {
        return getBbWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public double m_20206_() {
        return getBbHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public AABB m_20191_() {
        return getBoundingBox();
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox;
        double dy = y - oy;
        double dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double m_20280_(Entity other) {
        return distanceToSqr(other);
    }

    public double distanceToSqr(Vec3 point) {
        return distanceToSqr(point.x, point.y, point.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public float m_20270_(Entity other) {
        return distanceTo(other);
    }

    public Pose getPose() {
        return pose;
    }

    public Pose m_20089_() {
        return getPose();
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public void m_20124_(Pose pose) {
        setPose(pose);
    }

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean m_20096_() {
        return onGround();
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isInWater() {
        // Always false in this stub; Minecraft reports whether the entity is touching water.
        return false;
    }

    public boolean m_20069_() {
        return isInWater();
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean m_20142_() {
        return isSprinting();
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean m_20145_() {
        return isInvisible();
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public void igniteForSeconds(float seconds) {
        setRemainingFireTicks(Math.max(remainingFireTicks, (int) (seconds * 20)));
    }

    public void m_20254_(int seconds) {
        igniteForSeconds(seconds);
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public float maxUpStep() {
        return maxUpStep;
    }

    public float m_274421_() {
        return maxUpStep();
    }

    public void setMaxUpStep(float step) {
        this.maxUpStep = step;
    }

    public void m_274367_(float step) {
        setMaxUpStep(step);
    }

    /** Mod data kept with the entity across saves. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault());
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public Component getName() {
        return customName != null ? customName : Component.translatable(type.getDescriptionId());
    }

    public Component m_7755_() {
        return getName();
    }

    public Component getDisplayName() {
        // Returns the bare name here; Minecraft also applies team formatting, a hover event
        // showing the entity and the UUID as insertion text.
        return getName();
    }

    public Component m_5446_() {
        return getDisplayName();
    }

    public boolean isAlliedTo(Entity other) {
        // Always false here; Minecraft compares the teams of the two entities.
        return false;
    }

    public boolean m_7307_(Entity other) {
        return isAlliedTo(other);
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean m_5833_() {
        return isSpectator();
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean m_6084_() {
        return isAlive();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public boolean m_213877_() {
        return isRemoved();
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public RemovalReason m_146911_() {
        return getRemovalReason();
    }

    public void remove(RemovalReason reason) {
        this.removalReason = reason;
        ejectPassengers();
        stopRiding();
        if (level != null) {
            level.removeEntity(this);
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void m_146870_() {
        discard();
    }

    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (!silent && level != null) {
            level.playSound(null, x, y, z, sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
        }
    }

    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        playSound(sound, volume, pitch);
    }

    /** Drops the stack as an item entity where this entity stands. */
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty() || level == null || level.isClientSide()) {
            return null;
        }
        // The item gets no pick-up delay here, unlike Minecraft, which gives a dropped item its
        // default delay before it can be collected.
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, x, y, z, stack);
        level.addFreshEntity(item);
        return item;
    }

    public net.minecraft.world.entity.item.ItemEntity m_19983_(net.minecraft.world.item.ItemStack stack) {
        return spawnAtLocation(stack);
    }

    /**
     * Returns an empty packet; Minecraft builds a packet that tells clients to add this entity.
     */
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() {
        return new net.minecraft.network.protocol.Packet<>() {
        };
    }

    /** A player's use of a hand on this entity; a plain entity does nothing. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player,
                                                          net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Damages this entity; a plain entity takes no damage. */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return hurt(source, amount);
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public DamageSources m_269291_() {
        return damageSources();
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity m_20202_() {
        return getVehicle();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean m_20159_() {
        return isPassenger();
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean m_20160_() {
        return isVehicle();
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean m_20363_(Entity entity) {
        return hasPassenger(entity);
    }

    /**
     * The force flag is ignored and no ride checks are made; Minecraft, unless forced, refuses a
     * vehicle that this entity cannot ride or that cannot take this passenger.
     */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this || this.vehicle == vehicle) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this, Entity::setPos);
        return true;
    }

    public boolean m_7998_(Entity vehicle, boolean force) {
        return startRiding(vehicle, force);
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void m_8127_() {
        stopRiding();
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) {
            passenger.stopRiding();
        }
    }

    /** Places a passenger on this vehicle. */
    protected void positionRider(Entity passenger, MoveFunction move) {
        m_19956_(passenger, move);
    }

    protected void m_19956_(Entity passenger, MoveFunction move) {
        move.accept(passenger, x, y + getPassengersRidingOffset() + passenger.getMyRidingOffset(), z);
    }

    public double getPassengersRidingOffset() {
        return getBbHeight() * 0.75D;
    }

    public double m_6048_() {
        return getPassengersRidingOffset();
    }

    public double getMyRidingOffset() {
        return m_6049_();
    }

    public double m_6049_() {
        return 0.0D;
    }

    /** Writes the entity's state, as a save would. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Writes X, Y, Z, Yaw and Pitch as single values; Minecraft stores position and rotation
        // as the lists Pos and Rotation and also saves motion, fire, air and many flags, none of
        // which are kept here.
        tag.putUUID("UUID", uuid);
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        if (customName != null) {
            tag.putString("CustomName", Component.Serializer.toJson(customName, RegistryAccess.EMPTY));
        }
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        CompoundTag saved = serializeAttachments(RegistryAccess.EMPTY);
        if (!saved.isEmpty()) {
            tag.put("neoforge:attachments", saved);
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    public CompoundTag m_20240_(CompoundTag tag) {
        return saveWithoutId(tag);
    }

    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        // Reads the single-value keys written by saveWithoutId, not Minecraft's Pos and Rotation
        // lists.
        setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        yRot = tag.getFloat("Yaw");
        xRot = tag.getFloat("Pitch");
        if (tag.contains("CustomName", 8)) {
            setCustomName(Component.Serializer.fromJson(tag.getString("CustomName"), RegistryAccess.EMPTY));
        }
        persistentData = tag.contains("NeoForgeData", 10) ? tag.getCompound("NeoForgeData").copy() : null;
        CompoundTag saved = tag.getCompound("neoforge:attachments");
        for (String key : saved.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<?> type = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            Object data = type == null ? null : type.read(this, saved.get(key), RegistryAccess.EMPTY);
            if (data != null) {
                attachments.put(type, data);
            }
        }
        readAdditionalSaveData(tag);
    }

    public void m_20258_(CompoundTag tag) {
        load(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
        m_7380_(tag);
    }

    protected void m_7380_(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
        m_7378_(tag);
    }

    protected void m_7378_(CompoundTag tag) {
    }

    /** One game tick of this entity. */
    public void tick() {
        m_8119_();
    }

    public void m_8119_() {
        xOld = x;
        yOld = y;
        zOld = z;
        yRotO = yRot;
        f_19859_ = yRotO;
        tickCount++;
        f_19797_ = tickCount;
        invulnerableTime = Math.max(0, Math.min(invulnerableTime, f_19802_) - 1);
        f_19802_ = invulnerableTime;
        // Fire only counts down in this stub; in Minecraft a burning entity also takes fire damage
        // once every 20 ticks.
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    public enum RemovalReason {
        /**
         * Minecraft has more reasons, such as CHANGED_DIMENSION and UNLOADED_TO_CHUNK.
         */
        KILLED, DISCARDED
    }

    /** Places a passenger at a position. */
    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);

        default void m_20372_(Entity entity, double x, double y, double z) {
            accept(entity, x, y, z);
        }
    }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public RandomSource m_217043_() {
        return getRandom();
    }

    public RegistryAccess registryAccess() {
        return level == null ? RegistryAccess.EMPTY : level.registryAccess();
    }

    /** The saved form of the entity's saved attachments, keyed by type id. */
    @SuppressWarnings("unchecked")
    public CompoundTag serializeAttachments(net.minecraft.core.HolderLookup.Provider provider) {
        CompoundTag saved = new CompoundTag();
        attachments.forEach((type, data) -> {
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            Tag written = ((AttachmentType<Object>) type).write(data, provider);
            if (id != null && written != null) {
                saved.put(id.toString(), written);
            }
        });
        return saved;
    }

    /** Drops the entity's data of the type; returns what it held, or null. */
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        return (T) attachments.remove(type);
    }

    /** Twin of hurtMarked (the velocity changed and is to be sent); nothing reads either here. */
    public boolean f_19864_;

    public void m_6034_(double x, double y, double z) {
        setPos(x, y, z);
    }

    public boolean m_6060_() {
        return isOnFire();
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
    }
}
