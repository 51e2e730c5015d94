// Stand-in for the optional book mod Patchouli itself (id "patchouli"): with the mod named present the loader lets it
// register its guide book item (patchouli:guide_book); it keeps the book each player was last shown, of the books
// that the mods' data define (data/<namespace>/patchouli_books/<id>/book.json).
package vazkii.patchouli;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInPatchouli {
    private static final Map<UUID, ResourceLocation> OPEN_BOOKS = new ConcurrentHashMap<>();

    private StandInPatchouli() {
    }

    public static void register() {
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book"),
                new Item(new Item.Properties()));
    }

    /**
     * Shows the player the book when the mods' data define it, else nothing (its screen is the client's part: here
     * the book is only kept as shown).
     */
    public static void open(UUID player, ResourceLocation book) {
        if (Thread.currentThread().getContextClassLoader().getResource(
                "data/" + book.getNamespace() + "/patchouli_books/" + book.getPath() + "/book.json") != null) {
            OPEN_BOOKS.put(player, book);
        }
    }

    /** The book the player was last shown, or null. */
    public static ResourceLocation openBook(UUID player) {
        return OPEN_BOOKS.get(player);
    }
}
