package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.LocalDataPaths;
import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.carry.CarryVowPackets;
import cn.ixvemex.touhou_little_maid_personality.carry.VowCompanionEntry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Client side of carrying the vow maid to other worlds: the local companion archive.
 *
 * <ul>
 *   <li>{@code vow_companion.json}: a JSON array of the recorded vow maids, each with the fields of
 *       {@link VowCompanionEntry};</li>
 *   <li>{@code vow_selected.json}: {@code {"dossierId": "..."}}, the record to bring along.</li>
 * </ul>
 * Both are read from and written to {@link LocalDataPaths#configuredDir()}; with carry.extendedSearch on, the
 * records in the legacy {@code ~/.tlmp} are listed too (never changed).
 */
public final class CarryVowClient {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing writes both archive files indented across several lines.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    static final String COMPANION_FILE = "vow_companion.json";
    static final String SELECTED_FILE = "vow_selected.json";

    private CarryVowClient() {
    }

    /** Opens the list of local companion records; Done returns to the parent screen. */
    public static void openList(Screen parent) {
        Minecraft.getInstance().setScreen(new CompanionListScreen(parent));
    }

    /** The usable records, the configured location first; one record per dossier id. */
    static List<VowCompanionEntry> companions() {
        // Insertion order puts the configured location's records first, and putIfAbsent below
        // keeps the first record seen per dossier id. A legacy record therefore never replaces a
        // configured one with the same id.
        Map<String, VowCompanionEntry> found = new LinkedHashMap<>();
        // This is a mutable copy because the legacy directory may be appended below.
        List<Path> dirs = new ArrayList<>(List.of(LocalDataPaths.configuredDir()));
        // When the configured directory is the legacy one, it is read only once.
        if (LocalDataPaths.extendedSearch() && !LocalDataPaths.samePath(dirs.get(0), LocalDataPaths.legacyDir())) {
            dirs.add(LocalDataPaths.legacyDir());
        }
        for (Path dir : dirs) {
            for (VowCompanionEntry entry : read(dir.resolve(COMPANION_FILE))) {
                // A null array element or a record that is not usable is skipped silently.
                if (entry != null && entry.usable()) {
                    found.putIfAbsent(entry.dossierId(), entry);
                }
            }
        }
        // The result is an unmodifiable copy, and an empty archive gives an empty list.
        return List.copyOf(found.values());
    }

    private static List<VowCompanionEntry> read(Path file) {
        // A missing file counts as an empty archive and logs nothing.
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        try {
            return parse(file);
        } catch (Exception e) {
            LOGGER.warn("[TLMP carry] {} is unreadable and is skipped: {}", file, e.toString());
            return List.of();
        }
    }

    private static List<VowCompanionEntry> parse(Path file) throws Exception {
        VowCompanionEntry[] entries = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), VowCompanionEntry[].class);
        // Gson returns null for an empty document, which counts as no records.
        return entries == null ? List.of() : List.of(entries);
    }

    /** The dossier id of the selected record, or "" when none is selected. */
    static String selected() {
        Path file = LocalDataPaths.configuredDir().resolve(SELECTED_FILE);
        try {
            // A missing file, a root that is not an object or a dossierId that is not a string all
            // land in the catch and read as no selection.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            return root.has("dossierId") ? root.get("dossierId").getAsString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Overwrites the selection in the configured location without checking the id against the
     * archive. A write failure is only logged.
     */
    static void select(String dossierId) {
        JsonObject root = new JsonObject();
        root.addProperty("dossierId", dossierId);
        Path file = LocalDataPaths.configuredDir().resolve(SELECTED_FILE);
        try {
            // Creates the directory on first use so the write does not fail for want of it.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warn("[TLMP carry] could not write {}: {}", file, e.toString());
        }
    }

    /** Whether this connection asked to carry a record; a verdict before that (or without it) is not shown. */
    private static volatile boolean intentSent;

    /**
     * On joining a world with replaceStarterMaid on: asks the server to carry the selected record, so the first
     * starter maid there becomes this vow maid.
     */
    public static void sendIntent() {
        if (!PersonalityConfig.SPEC.isLoaded() || !PersonalityConfig.REPLACE_STARTER_MAID.get()) {
            return;
        }
        // Only the selected record is sent. When it is not among the usable records, nothing is
        // sent and intentSent stays false, so a later verdict stays hidden.
        String chosen = selected();
        for (VowCompanionEntry entry : companions()) {
            if (entry.dossierId().equals(chosen)) {
                // The flag is set before sending, so a verdict answering this packet always finds
                // it set.
                intentSent = true;
                PacketDistributor.sendToServer(new CarryVowPackets.CarryVowIntent(entry.dossierId(), entry.token(),
                        entry.safeCustomName(), entry.personality(), entry.safeModelId()));
                return;
            }
        }
    }

    /** Forgets this connection's state on leaving the world. */
    public static void clear() {
        intentSent = false;
    }

    /** Shows the server's verdict on carrying the selected record into this world, unless it is OK. */
    public static void receiveStatus(CarryVowPackets.CarryVowStatus msg) {
        // Without a sent intent the server's reason is replaced by REASON_CLIENT_OFF. Any reason
        // with no case here, OK among them, maps to null and shows nothing.
        String key = switch (intentSent ? msg.reason() : CarryVowPackets.REASON_CLIENT_OFF) {
            case CarryVowPackets.REASON_SERVER_OFF -> "server_off";
            case CarryVowPackets.REASON_MISSING_MOD -> "missing_mod";
            case CarryVowPackets.REASON_ALREADY_VOW -> "already_vow";
            default -> null;
        };
        Minecraft mc = Minecraft.getInstance();
        // With no player the verdict is dropped.
        if (key != null && mc.player != null) {
            mc.player.displayClientMessage(Component.translatable(
                    "touhou_little_maid_personality.carry.status." + key, msg.missingMods()), false);
        }
    }

    /**
     * Keeps the record of a maid just bound in this world in the archive of the configured location,
     * in place of an older record of the same dossier; when no record is selected yet, this one is.
     */
    public static void receiveCompanionRecord(CarryVowPackets.CompanionRecord msg) {
        VowCompanionEntry entry = msg.entry();
        // Unusable records are never written to the archive.
        if (!entry.usable()) {
            return;
        }
        Path file = LocalDataPaths.configuredDir().resolve(COMPANION_FILE);
        List<VowCompanionEntry> entries = new ArrayList<>();
        // An unreadable archive aborts the update. Overwriting it with only this record would lose
        // the others.
        if (Files.isRegularFile(file)) {
            try {
                entries.addAll(parse(file));
            } catch (Exception e) {
                LOGGER.warn("[TLMP carry] {} is unreadable and is left unchanged: {}", file, e.toString());
                return;
            }
        }
        // An older record of the same dossier is dropped, and the new one goes to the end.
        entries.removeIf(e -> entry.dossierId().equals(e.dossierId()));
        entries.add(entry);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(entries), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warn("[TLMP carry] could not write {}: {}", file, e.toString());
            // After a failed write the selection is left as it was.
            return;
        }
        // This runs only after a successful write, and it keeps an existing choice.
        if (selected().isEmpty()) {
            select(entry.dossierId());
        }
    }

    /** One button per record (a click selects it), the extended-search toggle, and Done. */
    private static final class CompanionListScreen extends Screen {
        private final Screen parent;

        private CompanionListScreen(Screen parent) {
            super(Component.translatable("touhou_little_maid_personality.carry.list_title"));
            this.parent = parent;
        }

        @Override
        protected void init() {
            // The selection is read once per init. Rebuild runs init again, so the labels follow a
            // new selection.
            String chosen = selected();
            int y = 30;
            for (VowCompanionEntry entry : companions()) {
                // A record without a custom name is labelled by its dossier id.
                Component name = entry.safeCustomName().isEmpty() ? Component.literal(entry.dossierId())
                        : Component.literal(entry.safeCustomName());
                Component label = entry.dossierId().equals(chosen)
                        ? Component.translatable("touhou_little_maid_personality.carry.selected", name) : name;
                addRenderableWidget(Button.builder(label, b -> {
                    select(entry.dossierId());
                    rebuild();
                }).bounds(this.width / 2 - 100, y, 200, 20).build());
                // Each row takes a 20-pixel button plus a 4-pixel gap.
                y += 24;
            }
            addRenderableWidget(Button.builder(Component.translatable("touhou_little_maid_personality.carry.extended_search",
                    Component.translatable(PersonalityConfig.carryExtendedSearch() ? "options.on" : "options.off")), b -> {
                // The listed records depend on this setting, so the screen is rebuilt right after.
                PersonalityConfig.setCarryExtendedSearchAndSave(!PersonalityConfig.carryExtendedSearch());
                rebuild();
            }).bounds(this.width / 2 - 100, this.height - 52, 200, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                    .bounds(this.width / 2 - 100, this.height - 28, 200, 20).build());
        }

        private void rebuild() {
            // Setting this same screen again reruns init with fresh widgets.
            minecraft.setScreen(this);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.render(graphics, mouseX, mouseY, partialTick);
            // The title is drawn after the widgets so none of them covers it.
            graphics.drawCenteredString(font, title, this.width / 2, 10, 0xFFFFFF);
        }

        @Override
        public void onClose() {
            minecraft.setScreen(parent);
        }
    }
}
