// Stand-in for Minecraft's unbreakable item component: a stack that has it takes no wear.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {
}
