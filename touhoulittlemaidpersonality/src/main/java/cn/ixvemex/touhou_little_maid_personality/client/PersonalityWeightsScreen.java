/*
 * A client settings screen for the weight of each personality in the pool. It shows one numeric
 * box per personality in a two-column grid that scrolls with the mouse wheel. Each valid edit is
 * written straight into the PersonalityConfig weight value, and closing the screen stores every
 * non-empty field again, clamped, and then saves the spec. When the spec is not loaded, the
 * settings are treated as server managed: the boxes are read-only and nothing is written. Drawing
 * is done by hand: the value text, the box frames and the labels are layered in separate passes,
 * and only the visible rows are drawn.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PersonalityWeightsScreen extends Screen {
    private static final int COLUMN_WIDTH = 145;
    private static final int ROW_HEIGHT = 32;
    private static final int FIELD_WIDTH = 42;
    private static final int WEIGHTS_TOP = 26;
    /**
     * Space kept below the grid for the hint line at height - 48 and the Back button at height -
     * 28.
     */
    private static final int FOOTER_HEIGHT = 54;

    private final Screen parent;
    private int scroll;
    private Button back;
    private EditBox[] weightFields;
    private boolean serverManaged;

    public PersonalityWeightsScreen(Screen parent) {
        super(Component.translatable("touhou_little_maid_personality.config.weight_title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Worked out again on each `init`, and it controls editing, the responder, saving on close
        // and which hint is shown.
        serverManaged = !PersonalityConfig.SPEC.isLoaded();
        weightFields = new EditBox[PersonalityLogic.PERSONALITY_POOL.size()];
        for (int i = 0; i < weightFields.length; i++) {
            int personality = PersonalityLogic.PERSONALITY_POOL.get(i);
            EditBox field = new LayeredEditBox(this.font, fieldX(i), rowY(i), FIELD_WIDTH, 20, Component.translatable("touhou_little_maid_personality.config.weight_input"));
            field.setValue(Integer.toString(PersonalityConfig.weight(personality)));
            field.setMaxLength(3);
            // Only digits get through, up to three of them, so `Integer.parseInt` in the responder
            // cannot fail on a non-empty value.
            field.setFilter(value -> value.isEmpty() || value.chars().allMatch(Character::isDigit));
            field.setEditable(!serverManaged);
            field.setResponder(value -> {
                // An emptied box leaves the stored weight as it was. `onClose` also skips empty
                // fields.
                if (serverManaged || value.isEmpty()) {
                    return;
                }
                int entered = Integer.parseInt(value);
                // An entry above MAX_WEIGHT is cut down to it in both the box and the config, so
                // the box always shows what was stored.
                if (entered > PersonalityConfig.MAX_WEIGHT) {
                    field.setValue(Integer.toString(PersonalityConfig.MAX_WEIGHT));
                    entered = PersonalityConfig.MAX_WEIGHT;
                }
                PersonalityConfig.WEIGHTS.get(personality).set(entered);
            });
            weightFields[i] = addRenderableWidget(field);
        }
        updateRows();
        back = addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                .bounds(this.width / 2 - 75, this.height - 28, 150, 20).build());
    }

    private int parseWeight(String value) {
        try {
            // Clamps to the range 0..MAX_WEIGHT. Text that cannot be parsed gives 0.
            return Math.min(PersonalityConfig.MAX_WEIGHT, Math.max(0, Integer.parseInt(value)));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private int columnX(int index) {
        // For a width of 400, the grid starts at 200 - 150 = 50, so column 0 is at x 50 and column
        // 1 at x 195.
        return this.width / 2 - (COLUMN_WIDTH * 2 + 10) / 2 + (index % 2) * COLUMN_WIDTH;
    }

    private int fieldX(int index) {
        // The box is right-aligned in its column with a 2 px margin. With the example above,
        // column 0 puts it at x 151.
        return columnX(index) + COLUMN_WIDTH - FIELD_WIDTH - 2;
    }

    private int rowY(int index) {
        // Two fields share each row. For example, index 3 sits in row 1 at y = 26 + 32 - scroll.
        return WEIGHTS_TOP + (index / 2) * ROW_HEIGHT - scroll;
    }

    private int visibleBottom() {
        return this.height - FOOTER_HEIGHT;
    }

    private boolean rowVisible(int index) {
        int y = rowY(index);
        // Allows 3 px above the grid top and needs the full 20 px box to fit above the footer.
        // Rows that are partly visible are hidden.
        return y >= WEIGHTS_TOP - 3 && y + 20 <= visibleBottom();
    }

    private void updateRows() {
        for (int i = 0; i < weightFields.length; i++) {
            weightFields[i].setY(rowY(i));
            weightFields[i].visible = rowVisible(i);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        int rows = (PersonalityLogic.PERSONALITY_POOL.size() + 1) / 2;
        // Scrolling goes as far as needed to show the last box's bottom edge. For example, 10
        // entries give 5 rows, and at a height of 200 the limit is 26 + 128 + 20 - 146 = 28.
        int max = Math.max(0, WEIGHTS_TOP + (rows - 1) * ROW_HEIGHT + 20 - visibleBottom());
        if (max <= 0) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
        }
        scroll = (int) Math.max(0, Math.min(max, scroll - delta * ROW_HEIGHT));
        updateRows();
        return true;
    }

    @Override
    public void onClose() {
        // Each field is written again even though the responder already stored it. This keeps the
        // clamped values and saves the spec once.
        if (!serverManaged) {
            for (int i = 0; i < weightFields.length; i++) {
                String value = weightFields[i].getValue();
                if (!value.isEmpty()) {
                    PersonalityConfig.WEIGHTS.get(PersonalityLogic.PERSONALITY_POOL.get(i)).set(parseWeight(value));
                }
            }
            PersonalityConfig.SPEC.save();
        }
        minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0x60000000);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        // Value text is drawn before the boxes, so each box's translucent fill lies over it. The
        // box's own text is invisible.
        for (int i = 0; i < weightFields.length; i++) {
            if (rowVisible(i)) {
                EditBox field = weightFields[i];
                int y = rowY(i) + 6;
                graphics.drawString(this.font, field.getValue(), fieldX(i) + 4, y, 0xE0E0E0);
            }
        }
        for (int i = 0; i < weightFields.length; i++) {
            if (rowVisible(i)) {
                weightFields[i].render(graphics, mouseX, mouseY, partialTick);
            }
        }
        for (int i = 0; i < weightFields.length; i++) {
            if (rowVisible(i)) {
                int y = rowY(i) + 6;
                graphics.drawString(this.font, PersonalityLogic.personalityComponent(PersonalityLogic.PERSONALITY_POOL.get(i), 0), columnX(i), y, 0xFFFFFF);
            }
        }
        for (int i = 0; i < weightFields.length; i++) {
            if (rowVisible(i)) {
                int y = rowY(i);
                graphics.fill(columnX(i), y, columnX(i) + COLUMN_WIDTH, y + 20, 0x00000000);
            }
        }
        // `super.render` is not called, so only the widgets rendered here appear. Back is drawn
        // explicitly.
        back.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 8, 0xFFFFFF);
        graphics.drawCenteredString(this.font, Component.translatable(
                serverManaged ? "touhou_little_maid_personality.config.server_managed" : "touhou_little_maid_personality.config.hint"),
                this.width / 2, this.height - 48,
                serverManaged ? 0xFFCC55 : 0xAAAAAA);
    }

    private static final class LayeredEditBox extends EditBox {
        private final Font fontRef;

        private LayeredEditBox(Font font, int x, int y, int width, int height, Component message) {
            super(font, x, y, width, height, message);
            this.fontRef = font;
            // The value text is drawn by the screen, so the box's own text stays invisible.
            this.setTextColor(0x00000000);
            this.setTextColorUneditable(0x00000000);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (!this.isVisible()) {
                return;
            }
            int x = this.getX();
            int y = this.getY();
            // The outline colour changes while the box has focus.
            int border = this.isFocused() ? -1 : -8355712;
            graphics.renderOutline(x - 1, y - 1, this.width + 2, this.height + 2, border);
            graphics.fill(x, y, x + this.width, y + this.height, 0x40000000);
            if (this.isFocused()) {
                String value = this.getValue();
                // The cursor is clamped to the text length before taking the substring. For value
                // "42" with cursor 1, the bar is drawn at x + 4 + the width of "4", which matches
                // where the screen draws the text.
                int cursor = Math.max(0, Math.min(this.getCursorPosition(), value.length()));
                int cx = x + 4 + this.fontRef.width(value.substring(0, cursor));
                graphics.fill(cx, y + 3, cx + 1, y + this.height - 3, 0xFFE0E0E0);
            }
        }
    }
}
