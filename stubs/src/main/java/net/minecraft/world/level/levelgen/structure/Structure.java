// Stand-in for Minecraft's structure type (data-driven in the game; no world generation runs here).
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
