/*
 * Checks HandbookRecipeSerializer without a running game. A recipe is built from JSON and its
 * packet form is written and read back. A packet with 65 ingredients is refused. With no result
 * item registered, the recipe matches nothing.
 */
package cn.ixvemex.touhou_little_maid_personality.crafting;

import com.google.gson.JsonParser;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Unlike most tests here, it does not extend StartedGame; serializer and recipe work without a
 * server.
 */
class HandbookRecipeTest {
    private final HandbookRecipeSerializer serializer = new HandbookRecipeSerializer();
    private final ResourceLocation id = new ResourceLocation("touhou_little_maid_personality", "handbook");

    @Test
    void serializerReadsJsonAndRoundTripsThePacketForm() {
        // m_6729_ is given the parsed JSON object. The JSON has no result item, so
        // recipe.getResultItemId() falls back to DEFAULT_RESULT_ITEM.
        HandbookRecipe recipe = serializer.m_6729_(id, JsonParser.parseString(
                "{\"ingredients\":[{\"item\":\"minecraft:glass_bottle\"},{\"item\":\"minecraft:white_wool\"}],"
                        + "\"book\":\"touhou_little_maid_personality:from_zero\"}").getAsJsonObject());
        assertEquals(HandbookRecipe.DEFAULT_RESULT_ITEM, recipe.getResultItemId());

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // m_6178_ writes the recipe to the buffer and m_8005_ reads it back. The copy keeps the
        // book id and both ingredients, and the second still accepts white wool.
        serializer.m_6178_(buf, recipe);
        HandbookRecipe copy = serializer.m_8005_(id, buf);
        assertEquals(recipe.getBookId(), copy.getBookId());
        assertEquals(2, copy.m_7527_().size());
        assertTrue(copy.m_7527_().get(1).test(new ItemStack(Items.WHITE_WOOL)));
    }

    @Test
    void packetWithTooManyIngredientsIsRefused() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Only an ingredient count is written. m_8005_ must refuse 65 with a DecoderException
        // before reading any ingredients.
        buf.writeVarInt(65);
        assertThrows(DecoderException.class, () -> serializer.m_8005_(id, buf));
    }

    @Test
    void withoutTheBookModThereIsNoResultSoNothingMatches() {
        HandbookRecipe recipe = serializer.m_6729_(id, JsonParser.parseString(
                "{\"ingredients\":[{\"item\":\"minecraft:glass_bottle\"}],\"book\":\"b\"}").getAsJsonObject());
        // m_8043_(null) gives an empty stack, and m_5818_ is false even for a container holding
        // the one listed ingredient.
        assertTrue(recipe.m_8043_(null).isEmpty());
        assertFalse(recipe.m_5818_(new SimpleContainer(new ItemStack(Items.GLASS_BOTTLE)), null));
        // m_8004_ is true for 1 by 1 and false for 0 by 0.
        assertTrue(recipe.m_8004_(1, 1));
        assertFalse(recipe.m_8004_(0, 0));
    }
}
