/*
 * A maid personality picker screen. It reads the target entity's two personality rolls into a
 * selection, shows every option as a clickable row in a two-column scrolling list, and sends the
 * chosen pair to the server through an ApplyPersonality packet. Clicking a row changes `selected`
 * through `toggle` and then rebuilds the widgets, so `init` runs again and recreates the rows. The
 * `selectionLoaded` flag and the `scroll` field survive that rebuild, so the user's edits and the
 * scroll position are kept. Drawing uses translucent fills over an undimmed background, and the
 * button labels are drawn again in the panel colours.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.PersonalityEditorPackets;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class PersonalityEditorScreen extends Screen {
    private static final int PANEL_BG = 0xE62A1A0E;
    private static final int PANEL_BORDER = 0xFF6B4526;

    private static final int ROW_BG = 0x33FFFFFF;
    private static final int ROW_HOVER = 0x33FFC880;
    private static final int ROW_SELECTED = 0x59E8945A;
    private static final int ACCENT = 0xFFE8945A;

    private static final int TEXT_TITLE = 0xFFFFD9A0;
    private static final int TEXT_BODY = 0xFFF3E0C8;
    private static final int TEXT_HINT = 0xFFBFA07E;

    private static final int PANEL_WIDTH = 332;
    private static final int COLUMN_WIDTH = 158;
    private static final int COLUMN_GAP = 6;
    private static final int ROW_HEIGHT = 13;
    private static final int LIST_TOP_OFFSET = 60;

    /**
     * Entity network id, looked up again on each load and each frame rather than kept as a
     * reference, so a missing entity just shows the id-0 text.
     */
    private final int entityId;
    private final List<Integer> selected = new ArrayList<>();
    /**
     * Option ids in display order. Id 0 is put in front of the pool, so option index i maps to id
     * options.get(i).
     */
    private final List<Integer> options = new ArrayList<>();
    private final List<OptionRow> rows = new ArrayList<>();
    private int scroll;
    private int listTop;
    private int listBottom;
    private Component notice;
    private boolean selectionLoaded;
    private Button applyButton;
    private Button cancelButton;

    public PersonalityEditorScreen(int entityId) {
        super(Component.translatable("touhou_little_maid_personality.editor.title"));
        this.entityId = entityId;
        // Id 0 is listed first because `toggle` and `apply` treat it as a value that stands alone
        // in the selection.
        options.add(0);
        options.addAll(PersonalityLogic.PERSONALITY_POOL);
    }

    private void loadInitialSelection() {
        if (selectionLoaded) {
            return;
        }
        // The flag is set before the entity lookup, so even a failed lookup is never retried.
        // Without it, every row click would reload the stored rolls through
        // `rebuildWidgets`/`init` and wipe the user's edits.
        selectionLoaded = true;
        Entity entity = minecraft == null || minecraft.level == null ? null : minecraft.level.getEntity(entityId);
        if (entity == null) {
            return;
        }
        PersonalityCapabilities.of(entity).ifPresent(data -> {
            int first = data.getFirstRoll();
            int second = data.getSecondRoll();
            // A negative roll leaves the selection empty, so no row starts highlighted.
            if (first < 0 || second < 0) {
                return;
            }
            if (first == 0 && second == 0) {
                selected.add(0);
                return;
            }
            if (first > 0) {
                selected.add(first);
            }
            // Duplicate rolls collapse to one entry. For example, rolls (4, 4) give [4], and rolls
            // (0, 5) give [5].
            if (second > 0 && second != first) {
                selected.add(second);
            }
            if (selected.isEmpty()) {
                selected.add(0);
            }
        });
    }

    @Override
    protected void init() {
        ClientMouseKeeper.apply();
        loadInitialSelection();
        listTop = LIST_TOP_OFFSET;
        // Leaves 46 px at the bottom for the Apply/Cancel buttons at height - 38.
        listBottom = this.height - 46;
        rows.clear();
        for (int i = 0; i < options.size(); i++) {
            int id = options.get(i);
            // Options alternate between columns, so indices 0,1 share the first row, 2,3 the
            // second, and so on.
            int column = i % 2;
            OptionRow row = new OptionRow(i, column, PersonalityLogic.personalityComponent(id, 0));
            addRenderableWidget(row);
            rows.add(row);
        }
        layoutRows();
        // The buttons are given foreground colour 0, and `render` draws their labels again on top
        // in theme colours.
        Button apply = Button.builder(Component.translatable("touhou_little_maid_personality.editor.apply"), button -> apply())
                .bounds(this.width / 2 - 122, this.height - 38, 120, 20).build();
        Button cancel = Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(this.width / 2 + 2, this.height - 38, 120, 20).build();
        apply.setFGColor(0);
        cancel.setFGColor(0);
        addRenderableWidget(apply);
        addRenderableWidget(cancel);
        applyButton = apply;
        cancelButton = cancel;
    }

    private int rowX(int column) {
        // For a screen width of 400, leftEdge = 200 - 166 = 34, so column 0 starts at 42 and
        // column 1 at 42 + 164 = 206.
        int leftEdge = this.width / 2 - (PANEL_WIDTH / 2);
        return leftEdge + 8 + column * (COLUMN_WIDTH + COLUMN_GAP);
    }

    private void layoutRows() {
        for (OptionRow row : rows) {
            // For index 5 (row 2), y = 60 + 26 - scroll. A row that is even partly outside
            // listTop..listBottom is hidden instead of clipped.
            int y = listTop + row.optionIndex / 2 * ROW_HEIGHT - scroll;
            row.setPosition(rowX(row.column), y);
            row.visible = y >= listTop && y + ROW_HEIGHT <= listBottom;
        }
    }

    private void toggle(int personalityId) {
        notice = null;
        // Clicking an already selected id deselects it and ignores every other rule.
        if (selected.remove(Integer.valueOf(personalityId))) {
            return;
        }
        // Ids 0 and 1 replace the whole selection. For example, [3, 5] followed by toggle(1) gives
        // [1].
        if (personalityId == 0 || personalityId == 1) {
            selected.clear();
            selected.add(personalityId);
            return;
        }
        // Choosing any other id while 0 or 1 is held replaces it. For example, [1] followed by
        // toggle(4) gives [4].
        if (selected.contains(0) || selected.contains(1)) {
            selected.clear();
            selected.add(personalityId);
            return;
        }
        // At most two ids can be selected. A third click, as in [3, 5] followed by toggle(7),
        // leaves the list unchanged and sets the warning notice.
        if (selected.size() >= 2) {
            notice = Component.translatable("touhou_little_maid_personality.editor.too_many");
            return;
        }
        selected.add(personalityId);
    }

    private void apply() {
        // Missing entries are sent as 0. So [] gives (0, 0), [3] gives (3, 0), and [3, 5] gives
        // (3, 5).
        int first = selected.isEmpty() ? 0 : selected.get(0);
        int second = selected.size() >= 2 ? selected.get(1) : 0;
        TouhouLittleMaidPersonality.CHANNEL.sendToServer(new PersonalityEditorPackets.ApplyPersonality(entityId, first, second));
        if (minecraft != null) {
            minecraft.setScreen(null);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // Rows are rounded up. For example, 9 options give 5 rows, or 65 px of content.
        int rowCount = (options.size() + 1) / 2;
        int maxScroll = Math.max(0, rowCount * ROW_HEIGHT - Math.max(0, listBottom - listTop));
        // A positive wheel delta moves the list up one row per notch. For example, scroll 26 with
        // delta 1 gives 13, clamped to the range 0..maxScroll. The event is always consumed.
        int next = (int) Math.max(0, Math.min(maxScroll, scroll - delta * ROW_HEIGHT));
        if (next != scroll) {
            scroll = next;
            layoutRows();
        }
        return true;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = this.width / 2 - (PANEL_WIDTH / 2);
        graphics.fill(left - 1, 15, left + PANEL_WIDTH + 1, this.height - 12, PANEL_BORDER);
        graphics.fill(left, 16, left + PANEL_WIDTH, this.height - 13, PANEL_BG);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 22, TEXT_TITLE);

        // Looked up each frame, so the "current" line follows changes the server applies while the
        // screen is open.
        LivingEntity maid = null;
        if (minecraft != null && minecraft.level != null
                && minecraft.level.getEntity(entityId) instanceof LivingEntity living) {
            maid = living;
        }
        Component current = Component.translatable("touhou_little_maid_personality.editor.current",
                maid == null ? PersonalityLogic.personalityComponent(0, 0) : PersonalityLogic.personalityComponent(maid));
        graphics.drawCenteredString(this.font, current, this.width / 2, 33, TEXT_BODY);
        graphics.drawCenteredString(this.font, Component.translatable("touhou_little_maid_personality.editor.hint"),
                this.width / 2, 43, TEXT_HINT);

        // Rows and buttons are drawn after the panel fills, so they appear on top of them.
        super.render(graphics, mouseX, mouseY, partialTick);

        // Labels are drawn again after the widgets, 6 px below each button's top, so they appear
        // in the panel colours.
        graphics.drawCenteredString(this.font, applyButton.getMessage(),
                applyButton.getX() + applyButton.getWidth() / 2,
                applyButton.getY() + 6, TEXT_BODY);
        graphics.drawCenteredString(this.font, cancelButton.getMessage(),
                cancelButton.getX() + cancelButton.getWidth() / 2,
                cancelButton.getY() + 6, TEXT_HINT);
        if (notice != null) {
            graphics.drawCenteredString(this.font, notice, this.width / 2, this.height - 50, 0xFFFF8A5C);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private final class OptionRow extends Button {
        private final int optionIndex;
        private final int column;

        OptionRow(int optionIndex, int column, Component message) {
            // The position is a placeholder. `layoutRows` sets the real y, and the height is one
            // pixel short of ROW_HEIGHT to leave a gap between rows.
            super(rowX(column), 0, COLUMN_WIDTH, ROW_HEIGHT - 1, message,
                    button -> {
                        toggle(options.get(optionIndex));
                        // The widgets are rebuilt after each click, which reruns `init` and
                        // recreates every row.
                        rebuildWidgets();
                    }, DEFAULT_NARRATION);
            this.optionIndex = optionIndex;
            this.column = column;
            setFGColor(0);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean isSelected = selected.contains(options.get(optionIndex));
            int right = getX() + getWidth();
            int bottom = getY() + getHeight();
            // The translucent fills stack: base, then the selected tint, then the hover tint. A
            // hovered selected row shows all three.
            graphics.fill(getX(), getY(), right, bottom, ROW_BG);
            if (isSelected) {
                graphics.fill(getX(), getY(), right, bottom, ROW_SELECTED);
            }
            if (isHovered()) {
                graphics.fill(getX(), getY(), right, bottom, ROW_HOVER);
            }
            if (isSelected) {
                // A 5 px accent bar at the left edge marks a selected row, inside the 12 px indent
                // before the text.
                graphics.fill(getX() + 3, getY() + 3, getX() + 8, getY() + getHeight() - 3, ACCENT);
            }
            int textColor = isSelected ? 0xFFFFF0D8 : TEXT_BODY;
            graphics.drawString(font, getMessage(), getX() + 12, getY() + 2, textColor, false);
        }
    }
}
