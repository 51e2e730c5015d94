// Stand-in for Minecraft's tameable animal: an owner UUID, a tame flag and a sit order, kept in its save.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import java.util.UUID;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID ownerUUID;
    private boolean tame;
    private boolean orderedToSit;
    private boolean inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return tame;
    }

    public boolean m_21824_() {
        return isTame();
    }

    /**
     * The second argument is ignored here; in Minecraft it decides whether taming side effects
     * such as attribute changes apply.
     */
    public void setTame(boolean tame, boolean applySideEffects) {
        setTame(tame);
    }

    public boolean isOrderedToSit() {
        return orderedToSit;
    }

    public boolean m_21827_() {
        return isOrderedToSit();
    }

    public void setOrderedToSit(boolean sit) {
        this.orderedToSit = sit;
    }

    public boolean isInSittingPose() {
        return inSittingPose;
    }

    public void setInSittingPose(boolean sitting) {
        this.inSittingPose = sitting;
        setPose(sitting ? Pose.SITTING : Pose.STANDING);
    }

    public void setTame(boolean tame) {
        this.tame = tame;
    }

    @Override
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public UUID m_21805_() {
        return getOwnerUUID();
    }

    public void setOwnerUUID(UUID owner) {
        this.ownerUUID = owner;
    }

    /** A tame animal is allied to its owner. */
    @Override
    public boolean isAlliedTo(Entity other) {
        return isTame() && other.getUUID().equals(ownerUUID) || super.isAlliedTo(other);
    }

    public void tame(Player player) {
        setTame(true);
        setOwnerUUID(player.getUUID());
    }

    /** The save holds the owner and the sit order. */
    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }
        tag.putBoolean("Sitting", orderedToSit);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) {
            setTame(true);
            setOwnerUUID(tag.getUUID("Owner"));
        }
        // Unlike Minecraft, loading leaves the sitting pose unset; Minecraft also applies the
        // loaded sit order to the pose.
        orderedToSit = tag.getBoolean("Sitting");
    }
}
