// Stand-in for a sound the client is about to play.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
