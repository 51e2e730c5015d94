// Stand-in for Minecraft's trading mob: offers rolled on first use, the player trading with it, and a trade that
// pays for an offer.
package net.minecraft.world.entity.npc;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob implements net.minecraft.world.item.trading.Merchant {
    private MerchantOffers offers;
    private Player tradingPlayer;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades();
        }
        return offers;
    }

    public MerchantOffers m_6616_() {
        return getOffers();
    }

    protected void updateTrades() {
        m_7604_();
    }

    protected abstract void m_7604_();

    protected abstract void m_8058_(MerchantOffer offer);

    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    public void setTradingPlayer(Player player) {
        this.tradingPlayer = player;
    }

    public void m_7189_(Player player) {
        setTradingPlayer(player);
    }

    public boolean isTrading() {
        return tradingPlayer != null;
    }

    public boolean m_35306_() {
        return isTrading();
    }

    /** Shows the offers to the player (no screen here: the player trades through {@link #trade}). */
    public void openTradingScreen(Player player, Component name, int level) {
        // The player's containerMenu is left as it was; Minecraft opens a merchant menu here.
        setTradingPlayer(player);
    }

    public void m_45301_(Player player, Component name, int level) {
        openTradingScreen(player, name, level);
    }

    public boolean m_7826_() {
        return true;
    }

    public SoundEvent m_7596_() {
        return null;
    }

    protected SoundEvent m_6068_(boolean valued) {
        return null;
    }
}
