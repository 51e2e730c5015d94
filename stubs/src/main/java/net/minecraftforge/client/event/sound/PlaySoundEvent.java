// Stand-in for Forge's client event posted before a sound plays; a null sound is not played.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.eventbus.api.Event;

public class PlaySoundEvent extends Event {
    private final SoundInstance originalSound;
    private SoundInstance sound;

    public PlaySoundEvent(SoundInstance sound) {
        this.originalSound = sound;
        this.sound = sound;
    }

    public SoundInstance getOriginalSound() {
        return originalSound;
    }

    public SoundInstance getSound() {
        return sound;
    }

    public void setSound(SoundInstance sound) {
        this.sound = sound;
    }
}
