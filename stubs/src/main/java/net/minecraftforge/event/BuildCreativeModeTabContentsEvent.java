// Stand-in for Forge's event (mod bus) posted when a creative tab's contents are built, so mods may add to any tab.
package net.minecraftforge.event;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

import java.util.function.Supplier;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final CreativeModeTab tab;
    private final CreativeModeTab.Output output;

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, CreativeModeTab.Output output) {
        this.tab = tab;
        this.output = output;
    }

    public CreativeModeTab getTab() {
        return tab;
    }

    public void accept(Supplier<? extends ItemLike> item) {
        output.accept(item.get());
    }
}
