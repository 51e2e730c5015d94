// Stand-in for Minecraft's recipe ingredient: the items that satisfy it, read from JSON or a packet.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());
    public static final Ingredient f_43901_ = EMPTY;
    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(java.util.Arrays.stream(items).map(ItemLike::asItem).toList());
    }

    public static Ingredient m_43929_(ItemLike... items) {
        return of(items);
    }

    @Override
    public boolean test(ItemStack stack) {
        // An empty ingredient matches nothing here, unlike Minecraft 1.20, where it matches an
        // empty stack.
        return stack != null && items.contains(stack.getItem());
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean m_43947_() {
        return isEmpty();
    }

    /** Reads {"item": id} or an array of such objects. */
    public static Ingredient fromJson(JsonElement json) {
        List<Item> items = new ArrayList<>();
        // Reads only "item" entries and takes an empty array as an empty ingredient, unlike
        // Minecraft, which also reads "tag" entries and rejects an empty array.
        for (JsonElement e : json.isJsonArray() ? json.getAsJsonArray().asList() : List.of(json)) {
            ResourceLocation id = ResourceLocation.parse(e.getAsJsonObject().get("item").getAsString());
            if (!BuiltInRegistries.ITEM.containsKey(id)) {
                throw new JsonSyntaxException("Unknown item '" + id + "'");
            }
            items.add(BuiltInRegistries.ITEM.get(id));
        }
        return new Ingredient(items);
    }

    public static Ingredient m_43917_(JsonElement json) {
        return fromJson(json);
    }

    public void toNetwork(FriendlyByteBuf buf) {
        buf.writeVarInt(items.size());
        items.forEach(item -> buf.writeUtf(BuiltInRegistries.ITEM.getKey(item).toString()));
    }

    public void m_43923_(FriendlyByteBuf buf) {
        toNetwork(buf);
    }

    public static Ingredient fromNetwork(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf())));
        }
        return new Ingredient(items);
    }

    public static Ingredient m_43940_(FriendlyByteBuf buf) {
        return fromNetwork(buf);
    }
}
