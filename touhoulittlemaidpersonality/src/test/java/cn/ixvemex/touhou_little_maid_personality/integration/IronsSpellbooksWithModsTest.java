/*
 * Exercises the features that rely on Iron's Spellbooks, with that mod loaded: the maid staffs as
 * spell staffs, the sakura book, hidden-personality spell bonuses, the jade spear and the rubber
 * baton. The staff bonuses follow the maid's stats, and the sakura book adds power per school and
 * raises spell levels. Spells are bare AbstractSpell subclasses whose third constructor argument
 * is the mana cost that the spear test adds up, and books are filled through ISpellContainer.
 * Attribute results come back through value and are compared with expected multipliers to 1e-6.
 * Maids get a chosen first roll and a second roll of 0; the tests name rolls 50, 51 and 53 witch,
 * saint and nature.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.StartedGame;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidEffects;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;
import cn.ixvemex.touhou_little_maid_personality.jadespear.SpearCombat;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.item.weapons.StaffItem;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs that need Iron's Spellbooks, in a game started with it present. */
class IronsSpellbooksWithModsTest extends StartedGame {
    /**
     * Fire spell costing 20 mana; together with FIRE_BREATH's 30 it makes the 50 that the jade
     * spear halves to 25.
     */
    private static final AbstractSpell FIREBALL = new AbstractSpell("irons_spellbooks:fireball", "fire", 20, 100, 0) {
    };
    private static final AbstractSpell FIRE_BREATH = new AbstractSpell("irons_spellbooks:fire_breath", "fire", 30, 100, 0) {
    };
    /**
     * The one ice spell, which stays out of the fire count in the sakura book test.
     */
    private static final AbstractSpell ICICLE = new AbstractSpell("irons_spellbooks:icicle", "ice", 10, 100, 0) {
    };
    /**
     * Never put into a book, so it shows that the level boost only reaches spells the book holds.
     */
    private static final AbstractSpell BLINK = new AbstractSpell("irons_spellbooks:blink", "ender", 10, 20, 0) {
    };

    /**
     * Resolves the irons_spellbooks attribute whose path is given and passes it to the entity; the
     * number returned is what the tests compare with multipliers such as 1.5.
     */
    private static double value(LivingEntity entity, String attribute) {
        return entity.m_21133_(BuiltInRegistries.ATTRIBUTE.get(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", attribute)));
    }

    /**
     * Each spell goes in at level 1, so any higher level seen later comes from the book's own
     * boost.
     */
    private static ItemStack bookWith(AbstractSpell... spells) {
        ItemStack book = new ItemStack(TouhouLittleMaidPersonality.SAKURA_BOOK.get());
        for (AbstractSpell spell : spells) {
            ISpellContainer.get(book).addSpell(spell, 1);
        }
        return book;
    }

    private EntityMaid maidWith(ServerPlayer owner, int personality) {
        EntityMaid maid = spawnMaid(owner, 0, 64, 1);
        PersonalityCapabilities.orNull(maid).setRolls(personality, 0);
        return maid;
    }

    @Test
    void theStaffsAreSpellStaffsThatGiveTheirHolderSpellBonuses() {
        ServerPlayer player = game.login("Player");
        EntityMaid maid = maidWith(player, 0);
        MaidStats stats = MaidStatsStore.get(maid);
        // Loyalty and closeness at 100 with no resentment are saved back through MaidStatsStore;
        // the staff then stamps a Power of 50 for this maid's owner.
        stats.loyalty = 100;
        stats.closeness = 100;
        stats.resentment = 0;
        MaidStatsStore.save(maid, stats);
        ItemStack staff = new ItemStack(TouhouLittleMaidPersonality.COMBAT_MAID_STAFF.get());
        assertInstanceOf(StaffItem.class, staff.getItem());
        player.setItemInHand(InteractionHand.MAIN_HAND, staff);
        // The first 40 ticks let the staff write its bonus into the stack tag under TAG_BONUS. One
        // more tick applies it to the holder, giving spell power 1.5 and cooldown reduction 1.2,
        // although the stack was never re-selected.
        game.tick(40);
        assertEquals(50, TouhouLittleMaidPersonality.tagOf(staff).getCompound(CombatMaidStaffFeature.TAG_BONUS).getInt("Power"));
        game.tick(1);
        assertEquals(1.5, value(player, "spell_power"), 1.0E-6, "the stamp's bonus applies while held, not re-selected");
        assertEquals(1.2, value(player, "cooldown_reduction"), 1.0E-6);

        // Swapping in the Yi staff replaces the stamped bonus with that staff's fixed 1.25.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TouhouLittleMaidPersonality.YI_ZHI_ZHANG.get()));
        game.tick(1);
        assertEquals(1.25, value(player, "spell_power"), 1.0E-6, "the Yi staff's fixed bonus");
    }

    @Test
    void aMaidHoldingTheSakuraBookGainsPowerPerSpellOfOneSchoolAndLevelsFromHerObsession() {
        EntityMaid maid = maidWith(null, 0);
        MaidStats stats = MaidStatsStore.get(maid);
        // Obsession 100 is what gives the book the level of 2 read below.
        stats.obsession = 100;
        MaidStatsStore.save(maid, stats);
        // Two fire spells and one ice spell: only the fire pair counts, giving 1 + 2 × 0.04 = 1.08
        // spell power.
        ItemStack book = bookWith(FIREBALL, FIRE_BREATH, ICICLE);
        maid.setItemInHand(InteractionHand.MAIN_HAND, book);
        game.tick(20);
        assertEquals(1.08, value(maid, "spell_power"), 1.0E-6, "4% for each of the two fire spells");
        assertEquals(1.5, value(maid, "spell_resist"), 1.0E-6);
        // The level stored under tlmp_sakura_level raises casts of the book's spells, so FIREBALL
        // asked for at level 1 comes back at 1 + 2 = 3.
        assertEquals(2, TouhouLittleMaidPersonality.tagOf(book).getCompound("tlmp_sakura_level").getInt("Level"));

        assertEquals(3, FIREBALL.getLevelFor(1, maid), "a spell of her book is cast two levels higher");
        assertEquals(1, BLINK.getLevelFor(1, maid), "a spell outside the book is not");
    }

    @Test
    void hiddenPersonalitiesGiveTheirSpellBonusesAndSpellDamageIsNotRaisedByNature() {
        EntityMaid saint = maidWith(null, 51);
        EntityMaid witch = maidWith(null, 50);
        // Ten ticks let the personality bonuses apply before holy power 1.25 is read on the saint
        // and ender power 1.35 on the witch.
        game.tick(10);
        assertEquals(1.25, value(saint, "holy_spell_power"), 1.0E-6);
        assertEquals(1.35, value(witch, "ender_spell_power"), 1.0E-6);

        EntityMaid nature = maidWith(null, 53);
        Zombie target = EntityType.ZOMBIE.create(level);
        level.addFreshEntity(target);
        // The arrow is the direct cause and the nature maid the owner of a holy_magic hit of 4.
        // The zombie must lose exactly 4, unlike the 1.5 times that a plain arrow from a nature
        // maid deals in MaidCombatFeaturesTest.
        Arrow spellProjectile = new Arrow(level, nature, new ItemStack(Items.ARROW), ItemStack.EMPTY);
        target.hurt(new DamageSource(DamageTypes.REGISTRY.holderFor(
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "holy_magic")), spellProjectile, nature), 4);
        assertEquals(4, target.getMaxHealth() - target.getHealth(), "a spell's hit keeps its damage");
    }

    @Test
    void theJadeSpearLoadsAndCastsBookSpellsAtHalfTheManaAndTheCommandmentRestoresMana() {
        ServerPlayer player = game.login("Player");
        MagicData magic = MagicData.getPlayerMagicData(player);
        magic.setMana(100);
        // The book sits in inventory slot 1, not in a hand, when the spear is used.
        player.getInventory().items.set(1, bookWith(FIREBALL, FIRE_BREATH));
        ItemStack spear = new ItemStack(TouhouLittleMaidPersonality.JADE_SPEAR.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, spear);
        // The right click loads one of the book's fire spells. Holding for 12 ticks and then
        // releasing casts, and two more ticks let the casts go through.
        player.useItem(InteractionHand.MAIN_HAND);
        assertTrue(SpearCombat.loadedSpell(spear).startsWith("irons_spellbooks:fire"), "a right click loads one");
        game.tick(12);
        player.releaseUsingItem();
        game.tick(2);
        assertTrue(magic.getPlayerCooldowns().isOnCooldown(FIREBALL) && magic.getPlayerCooldowns().isOnCooldown(FIRE_BREATH),
                "both spells of the book are cast");
        // Mana 100 minus half of 20 + 30 leaves 75.
        assertEquals(75, magic.getMana(), 1.0E-4, "they cost half of 20 + 30");

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With COMMANDMENT active and an empty hand, a melee hit must restore 30% of the damage
        // dealt as mana, measured from the zombie's lost health.
        player.addEffect(new MobEffectInstance(MaidEffects.COMMANDMENT.get(), 100));
        Zombie zombie = EntityType.ZOMBIE.create(level);
        level.addFreshEntity(zombie);
        player.attack(zombie);
        assertEquals(75 + 0.3F * (zombie.getMaxHealth() - zombie.getHealth()), magic.getMana(), 1.0E-4);
    }

    @Test
    void theRubberBatonMakesALightningBottleAndCreepersDropIt() {
        ServerPlayer player = game.login("Player");
        // With wool in the off hand and a glass bottle in slot 1, using the baton must turn the
        // main-hand item into a lightning bottle and empty slot 1.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.WHITE_WOOL));
        player.getInventory().items.set(1, new ItemStack(Items.GLASS_BOTTLE));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TouhouLittleMaidPersonality.RUBBER_BATON.get()));
        player.useItem(InteractionHand.MAIN_HAND);
        assertEquals(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "lightning_bottle"),
                BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()));
        assertTrue(player.getInventory().items.get(1).isEmpty());

        // 200 creepers are killed outright, and every baton lying in the level is counted. At one
        // in ten about 20 are expected, and the bounds of 1 to 59 leave room for chance.
        int batons = 0;
        for (int i = 0; i < 200; i++) {
            Creeper creeper = EntityType.CREEPER.create(level);
            level.addFreshEntity(creeper);
            creeper.hurt(level.damageSources().genericKill(), Float.MAX_VALUE);
        }
        for (var entity : level.getAllEntities()) {
            if (entity instanceof ItemEntity drop && drop.getItem().is(TouhouLittleMaidPersonality.RUBBER_BATON.get())) {
                batons++;
            }
        }
        assertTrue(batons > 0 && batons < 60, "about one creeper in ten drops a baton: " + batons);
    }
}
