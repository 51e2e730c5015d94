/*
 * On each server tick of a stellar witch merchant, adds a single-use jade spear trade and keeps it
 * sold out after the sale. The trade is only added when the offers include the star witch hat, no
 * spear offer exists yet and the dagger item is registered. A sale is detected once the spear
 * offer's uses reach its maximum, which sets SALE_STAMP in persistent data; from then on the offer
 * is forced back to sold out whenever its uses drop below the maximum.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 给星之魔女的交易表追加一次性的玉枪交易；售出后该交易保持售罄。
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StellarWitchTradeFeature {
    private static final String SPELL_MOD_ID = "touhou_little_maid_spell";
    private static final ResourceLocation STELLAR_WITCH =
            ResourceLocation.fromNamespaceAndPath(SPELL_MOD_ID, "stellar_witch");
    private static final ResourceLocation STAR_WITCH_HAT =
            ResourceLocation.fromNamespaceAndPath(SPELL_MOD_ID, "star_witch_hat");
    private static final ResourceLocation STARGLINT_DAGGER =
            ResourceLocation.fromNamespaceAndPath(SPELL_MOD_ID, "starglint_dagger");
    private static final String SALE_STAMP = "TlmStellarWitchSpearSold";

    private StellarWitchTradeFeature() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        if (!(entity instanceof Merchant merchant)) {
            return;
        }
        // Compares the entity type's registry id, so only that one merchant type is affected.
        if (!STELLAR_WITCH.equals(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()))) {
            return;
        }


        MerchantOffers offers = merchant.m_6616_();
        if (offers == null || offers.isEmpty()) {
            return;
        }

        boolean hasStarWitchHat = false;
        MerchantOffer jadeSpearOffer = null;
        // A single pass notes whether the hat is offered and remembers the spear offer, the last
        // one found if there are several.
        for (MerchantOffer offer : offers) {
            Item result = offer.m_45368_().m_41720_();
            if (STAR_WITCH_HAT.equals(BuiltInRegistries.f_257033_.m_7981_(result))) {
                hasStarWitchHat = true;
            } else if (result == TouhouLittleMaidPersonality.JADE_SPEAR.get()) {
                jadeSpearOffer = offer;
            }
        }

        // The hat offer acts as the marker that this is the witch's own trade list.
        if (!hasStarWitchHat) {
            return;
        }
        if (entity.getPersistentData().m_128471_(SALE_STAMP)) {
            // 已售出过：交易被刷新后重新设为售罄
            if (jadeSpearOffer != null && jadeSpearOffer.m_45371_() < jadeSpearOffer.m_45373_()) {
                jadeSpearOffer.m_45374_();
            }
            return;
        }

        if (jadeSpearOffer != null) {
            // uses >= maxUses means the one allowed sale happened, e.g. 1 >= 1, so it is stamped
            // permanently.
            if (jadeSpearOffer.m_45371_() >= jadeSpearOffer.m_45373_()) {
                entity.getPersistentData().m_128379_(SALE_STAMP, true);
            }
            return;
        }

        Item dagger = BuiltInRegistries.f_257033_.m_7745_(STARGLINT_DAGGER);
        // An unregistered id looks up as air, and then no trade is added.
        if (dagger == Items.f_41852_) {
            return;
        }
        // Costs one of Items.f_42502_ plus one dagger, starts at 0 uses with a maximum of 1, and
        // gives 0 xp with a 0 price multiplier, so one sale exhausts it.
        offers.add(new MerchantOffer(
                new ItemStack(Items.f_42502_, 1),
                new ItemStack(dagger, 1),
                new ItemStack(TouhouLittleMaidPersonality.JADE_SPEAR.get(), 1),
                0, 1, 0, 0.0f));
    }
}
