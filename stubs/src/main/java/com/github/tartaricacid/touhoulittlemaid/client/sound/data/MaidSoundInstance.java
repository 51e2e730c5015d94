// Stand-in for the maid mod's sound played by a maid.
package com.github.tartaricacid.touhoulittlemaid.client.sound.data;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import net.minecraft.client.resources.sounds.SoundInstance;

public class MaidSoundInstance implements SoundInstance {
    private final EntityMaid maid;

    public MaidSoundInstance(EntityMaid maid) {
        this.maid = maid;
    }

    public EntityMaid getMaid() {
        return maid;
    }
}
