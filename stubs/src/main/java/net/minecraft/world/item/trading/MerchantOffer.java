// Stand-in for Minecraft's trade offer: what it costs, what it gives, how often it may be used.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

import java.util.Optional;

public class MerchantOffer {
    private final ItemCost costA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private final int maxUses;
    private int uses;
    private int specialPriceDiff;

    public int getSpecialPriceDiff() {
        return specialPriceDiff;
    }

    public void setSpecialPriceDiff(int diff) {
        this.specialPriceDiff = diff;
    }

    /**
     * xp and priceMultiplier are dropped, unlike Minecraft.
     */
    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp,
                         float priceMultiplier) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
    }

    /** The first cost, with the price difference applied. */
    public ItemStack getCostA() {
        ItemStack stack = costA.itemStack();
        // Demand adds nothing here; Minecraft raises the price by demand times the price
        // multiplier.
        stack.setCount(Math.max(1, Math.min(stack.getMaxStackSize(), stack.getCount() + specialPriceDiff)));
        return stack;
    }

    public ItemStack m_45358_() {
        return getCostA();
    }

    public ItemStack getCostB() {
        return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY);
    }

    public ItemStack m_45364_() {
        return getCostB();
    }

    public ItemStack getResult() {
        return result;
    }

    public int getUses() {
        return uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public void increaseUses() {
        uses++;
    }

    /** The older form: two cost stacks (the second may be empty) and the uses so far. */
    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier) {
        this(new ItemCost(costA.getItem(), costA.getCount()),
                costB.isEmpty() ? Optional.empty() : Optional.of(new ItemCost(costB.getItem(), costB.getCount())),
                result, uses, maxUses, xp, priceMultiplier);
    }

    public ItemStack m_45368_() {
        return getResult();
    }

    public int m_45371_() {
        return getUses();
    }

    public int m_45373_() {
        return getMaxUses();
    }

    /** Uses the offer up, so it stays sold out until restocked. */
    public void setToOutOfStock() {
        uses = maxUses;
    }

    public void m_45374_() {
        setToOutOfStock();
    }
}
