// Stand-in for Minecraft's vanilla sound events.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent BOTTLE_FILL = sound("item.bottle.fill");
    public static final SoundEvent BOOK_PAGE_TURN = sound("item.book.page_turn");
    public static final SoundEvent f_11713_ = BOOK_PAGE_TURN;

    private SoundEvents() {
    }

    private static SoundEvent sound(String id) {
        return new SoundEvent(ResourceLocation.withDefaultNamespace(id));
    }
}
