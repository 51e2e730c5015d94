// Stand-in for Minecraft's vanilla sound events (only those the mod names), under readable and, for 1.20
// callers, obfuscated names. Nothing is played.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent BOTTLE_FILL = sound("item.bottle.fill");
    public static final SoundEvent BOOK_PAGE_TURN = sound("item.book.page_turn");
    public static final SoundEvent ARROW_SHOOT = sound("entity.arrow.shoot");
    public static final SoundEvent CHORUS_FRUIT_TELEPORT = sound("item.chorus_fruit.teleport");
    public static final SoundEvent CREEPER_PRIMED = sound("entity.creeper.primed");
    public static final SoundEvent ENDERMAN_TELEPORT = sound("entity.enderman.teleport");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = sound("entity.experience_orb.pickup");
    public static final SoundEvent ITEM_BREAK = sound("entity.item.break");
    public static final SoundEvent SPIDER_AMBIENT = sound("entity.spider.ambient");
    public static final SoundEvent ZOMBIE_AMBIENT = sound("entity.zombie.ambient");
    public static final SoundEvent GENERIC_EXPLODE = sound("entity.generic.explode");
    public static final SoundEvent BRUSH_GENERIC = sound("item.brush.brushing.generic");
    public static final SoundEvent PLAYER_LEVELUP = sound("entity.player.levelup");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = sound("block.amethyst_block.chime");
    public static final SoundEvent GENERIC_DRINK = sound("entity.generic.drink");
    public static final SoundEvent WANDERING_TRADER_AMBIENT = sound("entity.wandering_trader.ambient");
    public static final SoundEvent WANDERING_TRADER_NO = sound("entity.wandering_trader.no");
    public static final SoundEvent WANDERING_TRADER_YES = sound("entity.wandering_trader.yes");
    public static final SoundEvent WANDERING_TRADER_TRADE = sound("entity.wandering_trader.trade");
    public static final SoundEvent WANDERING_TRADER_DEATH = sound("entity.wandering_trader.death");
    public static final SoundEvent WANDERING_TRADER_HURT = sound("entity.wandering_trader.hurt");
    public static final SoundEvent WANDERING_TRADER_DISAPPEARED = sound("entity.wandering_trader.disappeared");
    public static final SoundEvent WANDERING_TRADER_REAPPEARED = sound("entity.wandering_trader.reappeared");
    public static final SoundEvent WANDERING_TRADER_DRINK_MILK = sound("entity.wandering_trader.drink_milk");
    public static final SoundEvent WANDERING_TRADER_DRINK_POTION = sound("entity.wandering_trader.drink_potion");
    public static final SoundEvent ITEM_PICKUP = sound("entity.item.pickup");
    public static final SoundEvent ANVIL_USE = sound("block.anvil.use");
    /**
     * The note block sounds are wrapped with Holder.direct here, where the game hands out
     * registered reference holders for them.
     */
    public static final Holder<SoundEvent> NOTE_BLOCK_HARP = Holder.direct(sound("block.note_block.harp"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = Holder.direct(sound("block.note_block.bass"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = Holder.direct(sound("block.note_block.bell"));
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = Holder.direct(sound("block.note_block.chime"));
    public static final Holder<SoundEvent> NOTE_BLOCK_FLUTE = Holder.direct(sound("block.note_block.flute"));
    public static final Holder<SoundEvent> NOTE_BLOCK_GUITAR = Holder.direct(sound("block.note_block.guitar"));
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(sound("block.note_block.pling"));
    public static final Holder<SoundEvent> NOTE_BLOCK_XYLOPHONE = Holder.direct(sound("block.note_block.xylophone"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = Holder.direct(sound("block.note_block.bit"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BANJO = Holder.direct(sound("block.note_block.banjo"));
    public static final SoundEvent f_11713_ = BOOK_PAGE_TURN;
    public static final SoundEvent f_11913_ = GENERIC_EXPLODE;
    public static final SoundEvent f_12344_ = BRUSH_GENERIC;
    public static final SoundEvent f_11749_ = AMETHYST_BLOCK_CHIME;
    public static final SoundEvent f_144243_ = PLAYER_LEVELUP;
    public static final SoundEvent f_11687_ = ANVIL_USE;
    public static final SoundEvent f_11852_ = ITEM_PICKUP;
    public static final SoundEvent f_12538_ = WANDERING_TRADER_TRADE;
    public static final SoundEvent f_12582_ = WANDERING_TRADER_AMBIENT;
    public static final SoundEvent f_12583_ = WANDERING_TRADER_DEATH;
    public static final SoundEvent f_12587_ = WANDERING_TRADER_HURT;
    public static final SoundEvent f_12588_ = WANDERING_TRADER_YES;
    public static final SoundEvent f_12539_ = WANDERING_TRADER_NO;
    public static final SoundEvent f_12584_ = WANDERING_TRADER_DISAPPEARED;
    public static final SoundEvent f_12589_ = WANDERING_TRADER_REAPPEARED;
    public static final SoundEvent f_12585_ = WANDERING_TRADER_DRINK_MILK;
    public static final SoundEvent f_12586_ = WANDERING_TRADER_DRINK_POTION;
    public static final Holder<SoundEvent> f_12208_ = NOTE_BLOCK_HARP;
    public static final Holder<SoundEvent> f_12209_ = NOTE_BLOCK_BASS;
    public static final Holder<SoundEvent> f_12210_ = NOTE_BLOCK_BELL;
    public static final Holder<SoundEvent> f_12211_ = NOTE_BLOCK_CHIME;
    public static final Holder<SoundEvent> f_12212_ = NOTE_BLOCK_FLUTE;
    public static final Holder<SoundEvent> f_12213_ = NOTE_BLOCK_GUITAR;
    public static final Holder<SoundEvent> f_12214_ = NOTE_BLOCK_PLING;
    public static final Holder<SoundEvent> f_12216_ = NOTE_BLOCK_XYLOPHONE;
    public static final Holder<SoundEvent> f_12218_ = NOTE_BLOCK_BIT;
    public static final Holder<SoundEvent> f_12167_ = NOTE_BLOCK_BANJO;

    private SoundEvents() {
    }

    /**
     * This makes an event that is in no registry, while the game registers each of its sound
     * events in the sound event registry.
     */
    private static SoundEvent sound(String id) {
        return new SoundEvent(ResourceLocation.withDefaultNamespace(id));
    }
}
