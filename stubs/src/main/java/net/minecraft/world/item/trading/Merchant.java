// Stand-in for Minecraft's trader: something that has trade offers.
package net.minecraft.world.item.trading;

public interface Merchant {
    MerchantOffers m_6616_();
}
