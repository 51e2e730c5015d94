// Stand-in for Minecraft's attribute modifier. 1.20 callers name a modifier by UUID (with a display name),
// 1.21 callers by a ResourceLocation; the key is whichever was given.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

import java.util.UUID;

public class AttributeModifier {
    private final UUID uuid;
    private final ResourceLocation id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID uuid, String name, double amount, Operation operation) {
        this.uuid = uuid;
        this.id = null;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public AttributeModifier(ResourceLocation id, double amount, Operation operation) {
        this.uuid = null;
        this.id = id;
        this.name = id.toString();
        this.amount = amount;
        this.operation = operation;
    }

    /** What the modifier is known by in an attribute instance. */
    Object key() {
        return uuid != null ? uuid : id;
    }

    public ResourceLocation id() {
        return id;
    }

    public UUID m_22209_() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public double amount() {
        return amount;
    }

    public double m_22218_() {
        return amount();
    }

    public Operation operation() {
        return operation;
    }

    /** The modifier as saved: its UUID, name, amount and operation. */
    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putString("Name", name);
        tag.putDouble("Amount", amount);
        tag.putInt("Operation", operation.id());
        if (uuid != null) {
            tag.putUUID("UUID", uuid);
        } else {
            // A ResourceLocation modifier still gets the 1.20 keys here; Minecraft 1.21 saves only
            // its id, amount and operation name.
            tag.putString("id", id.toString());
        }
        return tag;
    }

    public net.minecraft.nbt.CompoundTag m_22219_() {
        return save();
    }

    public Operation m_22217_() {
        return operation();
    }

    /** How a modifier's amount is applied. The 1.20 and 1.21 names of the same operation are the same object. */
    public static final class Operation {
        public static final Operation ADD_VALUE = new Operation(0, "add_value");
        public static final Operation ADD_MULTIPLIED_BASE = new Operation(1, "add_multiplied_base");
        public static final Operation ADD_MULTIPLIED_TOTAL = new Operation(2, "add_multiplied_total");
        public static final Operation ADDITION = ADD_VALUE;
        public static final Operation MULTIPLY_BASE = ADD_MULTIPLIED_BASE;
        public static final Operation MULTIPLY_TOTAL = ADD_MULTIPLIED_TOTAL;
        private final int id;
        private final String name;

        private Operation(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int id() {
            return id;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
