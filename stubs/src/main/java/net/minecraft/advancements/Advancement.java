// Stand-in for Minecraft's advancement: whether it has a display (shown in the advancement screen).
package net.minecraft.advancements;

import java.util.Optional;

public record Advancement(Optional<String> display) {
}
