// Stand-in for Minecraft's creative inventory tab: an icon and the items it lists.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class CreativeModeTab {
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    /**
     * The display name is dropped, so unlike Minecraft this tab has no display name to read back.
     */
    private CreativeModeTab(Component displayName, Supplier<ItemStack> icon, DisplayItemsGenerator generator) {
        this.icon = icon;
        this.generator = generator;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ItemStack getIconItem() {
        return icon.get();
    }

    /** The stacks the tab lists, as its generator gives them. */
    public List<ItemStack> getDisplayItems() {
        // Rebuilds the list on every call, running the generator and then the Forge hook;
        // Minecraft instead returns contents it built once.
        List<ItemStack> items = new ArrayList<>();
        Output output = new Output() {
            @Override
            public void accept(ItemStack stack) {
                items.add(stack);
            }
        };
        generator.accept(new ItemDisplayParameters(), output);
        net.minecraftforge.common.ForgeHooks.onBuildCreativeTabContents(this, output);
        return items;
    }

    public record ItemDisplayParameters() {
    }

    public interface Output {
        void accept(ItemStack stack);

        default void accept(ItemLike item) {
            accept(new ItemStack(item));
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (p, o) -> {
        };

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(title, icon, generator);
        }
    }
}
