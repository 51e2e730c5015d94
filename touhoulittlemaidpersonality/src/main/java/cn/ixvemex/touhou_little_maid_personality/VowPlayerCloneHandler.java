/*
 * On each player clone, copies every key listed by EternalVow.carriedPlayerKeys() from the old
 * player's persistent data to the new player's, both at the top level and inside the
 * PlayerPersisted compound. A value at the old top level wins over one in the old PlayerPersisted
 * compound, and keys found in neither place are left as they are on the new player.
 */
package cn.ixvemex.touhou_little_maid_personality;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 玩家克隆（死亡重生等）时，把 {@link EternalVow#carriedPlayerKeys()} 列出的玩家数据键
 * 从旧实体复制到新实体的持久数据顶层及其 {@code PlayerPersisted} 子标签。
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class VowPlayerCloneHandler {

    private static final String PERSISTED = "PlayerPersisted";

    private VowPlayerCloneHandler() {
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData();
        CompoundTag oldPersisted = old.m_128469_(PERSISTED);
        CompoundTag fresh = event.getEntity().getPersistentData();
        CompoundTag freshPersisted = fresh.m_128469_(PERSISTED);

        for (String key : EternalVow.carriedPlayerKeys()) {
            // 顶层优先，其次取 PlayerPersisted 子标签中的值。
            boolean inTop = old.m_128441_(key);
            boolean inPersisted = oldPersisted.m_128441_(key);
            if (inTop || inPersisted) {
                // The top level and PlayerPersisted each get their own copy of the value, so a
                // later edit to one does not change the other or the old player's data.
                Tag value = (inTop ? old.m_128423_(key) : oldPersisted.m_128423_(key)).m_6426_();
                fresh.m_128365_(key, value);
                freshPersisted.m_128365_(key, value.m_6426_());
            }
        }

        // The nested compound is put back at the end so the copied keys land in the new player's
        // data even if PlayerPersisted was absent there before.
        fresh.m_128365_(PERSISTED, freshPersisted);
    }
}
