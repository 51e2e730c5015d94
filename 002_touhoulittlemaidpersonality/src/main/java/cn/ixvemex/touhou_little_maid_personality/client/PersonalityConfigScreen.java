/*
 * Builds a client settings screen for the personality config: six buttons flip or cycle config
 * values as soon as they are clicked, and one numeric field per entry of the personality pool
 * edits that entry's weight. The fields sit in two columns whose vertical position follows a
 * shared scroll offset, which the mouse-wheel handler changes and updateRows applies. Rendering
 * draws the typed digits first, then the nested edit box frames, the labels, the buttons and their
 * white captions. Closing writes the weights and saves the spec, then returns to the parent
 * screen, unless init found the config server-managed, which blocks every write.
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

/**
 * Config screen: a set of option toggles plus a weight field for every personality.
 *
 * Weight edits are written to {@link PersonalityConfig#WEIGHTS} and the config is saved when the
 * screen closes.
 *
 * The list is two columns of label + numeric field, scrolling with the mouse wheel.
 */
public final class PersonalityConfigScreen extends Screen {

    /**
     * Horizontal step between the two columns; columnX repeats the same 145 as a literal, so the
     * two must change together.
     */
    private static final int COLUMN_WIDTH = 145;
    private static final int ROW_HEIGHT = 32;
    /** Width reserved for the numeric weight input at the right of each row. */
    private static final int FIELD_WIDTH = 42;

    private final Screen parent;
    /**
     * Pixels the weight rows are shifted up, kept between 0 and the maximum computed in the
     * mouse-wheel handler.
     */
    private int scroll;

    private Button toggle;
    private Button toggleSoulMaid;
    private Button toggleVow;
    private Button toggleVowLock;
    private Button toggleImprison;
    private Button toggleDialogue;
    private Button done;
    /**
     * Indexed in step with PersonalityLogic.PERSONALITY_POOL: field i edits the weight of the
     * pool's i-th id.
     */
    private EditBox[] weightFields;
    /**
     * Fixed once per init; every click handler, the weight responder and the close handler check
     * it before writing config.
     */
    private boolean serverManaged;

    public PersonalityConfigScreen(Screen parent) {
        super(Component.m_237115_("touhou_little_maid_personality.config.title"));
        this.parent = parent;
    }

    /**
     * Rebuilt on each init, so all widgets are recreated from the current config values and the
     * current screen size.
     */
    @Override
    protected void m_7856_() {
        // When the config isn't loaded locally it is managed by the server: the controls are
        // disabled and nothing is changed or saved from here.
        serverManaged = !PersonalityConfig.SPEC.isLoaded();

        // Each toggle writes its config value immediately on click and then refreshes its own
        // label from the new value.
        toggle = m_142416_(Button.m_253074_(toggleText(), b -> {
            if (serverManaged) return;
            PersonalityConfig.NATURAL_YANDERE.set(!PersonalityConfig.NATURAL_YANDERE.get());
            b.m_93666_(toggleText());
        }).m_252987_(this.f_96543_ / 2 - 150, 26, 145, 20).m_253136_());
        toggle.setFGColor(0x000000);
        // Inactive buttons ignore clicks, and the handler's own serverManaged check guards the
        // write as well.
        toggle.f_93623_ = !serverManaged;

        toggleSoulMaid = m_142416_(Button.m_253074_(soulMaidToggleText(), b -> {
            if (serverManaged) return;
            PersonalityConfig.START_SOUL_MAID_NO_PERSONALITY
                    .set(!PersonalityConfig.START_SOUL_MAID_NO_PERSONALITY.get());
            b.m_93666_(soulMaidToggleText());
        }).m_252987_(this.f_96543_ / 2 + 5, 26, 145, 20).m_253136_());
        toggleSoulMaid.setFGColor(0x000000);
        toggleSoulMaid.f_93623_ = !serverManaged;

        toggleVow = m_142416_(Button.m_253074_(vowToggleText(), b -> {
            if (serverManaged) return;
            PersonalityConfig.VOW_BLOCK_NEW_MAID_TAME
                    .set(!PersonalityConfig.VOW_BLOCK_NEW_MAID_TAME.get());
            b.m_93666_(vowToggleText());
        }).m_252987_(this.f_96543_ / 2 - 150, 54, 145, 20).m_253136_());
        toggleVow.setFGColor(0x000000);
        toggleVow.f_93623_ = !serverManaged;

        toggleVowLock = m_142416_(Button.m_253074_(vowLockToggleText(), b -> {
            if (serverManaged) return;
            PersonalityConfig.VOW_LOCK_UUID
                    .set(!PersonalityConfig.VOW_LOCK_UUID.get());
            b.m_93666_(vowLockToggleText());
        }).m_252987_(this.f_96543_ / 2 + 5, 54, 145, 20).m_253136_());
        toggleVowLock.setFGColor(0x000000);
        toggleVowLock.f_93623_ = !serverManaged;

        toggleImprison = m_142416_(Button.m_253074_(imprisonToggleText(), b -> {
            if (serverManaged) return;
            PersonalityConfig.IMPRISON_PEACE
                    .set(!PersonalityConfig.IMPRISON_PEACE.get());
            b.m_93666_(imprisonToggleText());
        }).m_252987_(this.f_96543_ / 2 - 150, 82, 145, 20).m_253136_());
        toggleImprison.setFGColor(0x000000);
        toggleImprison.f_93623_ = !serverManaged;

        toggleDialogue = m_142416_(Button.m_253074_(dialogueToggleText(), b -> {
            if (serverManaged) return;
            PersonalityConfig.AutoDialogue[] v = PersonalityConfig.AutoDialogue.values();
            // Cycles through the enum in declaration order; the modulo wraps the last constant
            // back to the first.
            PersonalityConfig.AutoDialogue next =
                    v[(PersonalityConfig.AUTO_DIALOGUE.get().ordinal() + 1) % v.length];
            PersonalityConfig.AUTO_DIALOGUE.set(next);
            b.m_93666_(dialogueToggleText());
        }).m_252987_(this.f_96543_ / 2 + 5, 82, 145, 20).m_253136_());
        toggleDialogue.setFGColor(0x000000);
        toggleDialogue.f_93623_ = !serverManaged;

        // One field per pool entry; an empty pool gives no fields and no rows.
        weightFields = new EditBox[PersonalityLogic.PERSONALITY_POOL.size()];
        for (int i = 0; i < weightFields.length; i++) {
            // Copied into a final local so the responder lambda below keeps its own id.
            final int id = PersonalityLogic.PERSONALITY_POOL.get(i);
            // LayeredEditBox draws only its frame, translucent fill and caret; the typed value
            // is painted by this screen in render.
            EditBox box = new LayeredEditBox(
                    this.f_96547_, fieldX(i), rowY(i), FIELD_WIDTH, 20,
                    Component.m_237115_("touhou_little_maid_personality.config.weight_input"));
            box.m_94144_(Integer.toString(PersonalityConfig.weight(id)));
            // Three characters at most, so with the digit filter the largest value that can be
            // typed is 999.
            box.m_94199_(3);
            // Only digits pass, so a sign or a space is rejected before it reaches the field.
            box.m_94153_(s -> s.isEmpty() || s.chars().allMatch(Character::isDigit));
            box.m_94186_(!serverManaged);
            // Runs on each edit; an empty field is skipped, so its config entry keeps its last
            // value until the screen closes.
            box.m_94151_(s -> {
                if (serverManaged || s.isEmpty()) return;
                int parsed = parseWeight(s);
                // Typing "45" stores 20 and rewrites the box to "20"; that rewrite calls this
                // responder again with "20", which then passes unchanged.
                if (parsed > 20) {
                    box.m_94144_(Integer.toString(20));
                    parsed = 20;
                }
                PersonalityConfig.WEIGHTS.get(id).set(parsed);
            });
            weightFields[i] = m_142416_(box);
        }
        // Places the fields at their scrolled row positions and hides rows outside the visible
        // band before the first frame.
        updateRows();

        // Anchored 28 pixels above the bottom edge, below the footer text drawn 48 pixels up.
        done = Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(this.f_96543_ / 2 - 75, this.f_96544_ - 28, 150, 20).m_253136_();
        done.setFGColor(0x000000);
        m_142416_(done);
    }

    /** Label for the natural yandere toggle, showing its current state. */
    private Component toggleText() {
        return Component.m_237110_("touhou_little_maid_personality.config.natural_yandere",
                PersonalityConfig.NATURAL_YANDERE.get()
                        ? Component.m_237115_("options.on")
                        : Component.m_237115_("options.off"));
    }

    private Component soulMaidToggleText() {
        return Component.m_237110_("touhou_little_maid_personality.config.soul_maid_no_personality",
                PersonalityConfig.START_SOUL_MAID_NO_PERSONALITY.get()
                        ? Component.m_237115_("options.on")
                        : Component.m_237115_("options.off"));
    }

    private Component vowToggleText() {
        return Component.m_237110_("touhou_little_maid_personality.config.vow_no_new_maid",
                PersonalityConfig.VOW_BLOCK_NEW_MAID_TAME.get()
                        ? Component.m_237115_("options.on")
                        : Component.m_237115_("options.off"));
    }

    private Component imprisonToggleText() {
        return Component.m_237110_("touhou_little_maid_personality.config.imprison_peace",
                PersonalityConfig.IMPRISON_PEACE.get()
                        ? Component.m_237115_("options.on")
                        : Component.m_237115_("options.off"));
    }

    private Component vowLockToggleText() {
        return Component.m_237110_("touhou_little_maid_personality.config.vow_lock_uuid",
                PersonalityConfig.VOW_LOCK_UUID.get()
                        ? Component.m_237115_("options.on")
                        : Component.m_237115_("options.off"));
    }

    private Component dialogueToggleText() {
        return Component.m_237110_("touhou_little_maid_personality.config.auto_dialogue",
                Component.m_237115_("touhou_little_maid_personality.config.auto_dialogue."
                        + (PersonalityConfig.AUTO_DIALOGUE.get() == PersonalityConfig.AutoDialogue.OFF ? "off"
                            : PersonalityConfig.AUTO_DIALOGUE.get() == PersonalityConfig.AutoDialogue.FREQUENT ? "frequent"
                            : "normal")));
    }

    /**
     * Clamps to 0..20; a string that does not parse, such as an empty one, yields 0.
     */
    private int parseWeight(String s) {
        try {
            return Math.min(20, Math.max(0, Integer.parseInt(s)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** X of a column's left edge (left column, then right column). */
    private int columnX(int index) {
        // With a width of 400, index 0 starts at 50 and index 1 at 195; even indices fill the left
        // column and odd ones the right.
        return this.f_96543_ / 2 - 150 + (index % 2) * 145;
    }

    /** X of the weight input, right-aligned within its column. */
    private int fieldX(int index) {
        // Leaves a 2-pixel gap at the column's right edge; for index 0 at width 400 this gives 50
        // + 145 - 42 - 2 = 151.
        return columnX(index) + COLUMN_WIDTH - FIELD_WIDTH - 2;
    }

    /**
     * Two entries share a row, so index 3 with no scroll sits at 138 + 1 * 32 = 170.
     */
    private int rowY(int index) {
        return 138 + (index / 2) * ROW_HEIGHT - scroll;
    }

    /**
     * Tests the text baseline 6 pixels below the row top; with a height of 240 a row shows only
     * when that baseline lies in 135..199.
     */
    private boolean rowVisible(int index) {
        int y = rowY(index) + 6;
        return y >= 135 && y < this.f_96544_ - 40;
    }

    /** Moves every weight field to its scrolled position (hiding ones scrolled off screen). */
    private void updateRows() {
        // Must run after every scroll change, because the fields keep their own y and visibility
        // between frames.
        for (int i = 0; i < weightFields.length; i++) {
            weightFields[i].m_253211_(rowY(i));
            weightFields[i].f_93624_ = rowVisible(i);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Rounds up, so 9 entries need 5 rows.
        int rows = (PersonalityLogic.PERSONALITY_POOL.size() + 1) / 2;
        // The visible list area is the height minus 175; with 5 rows and a height of 240, max =
        // 160 - 65 = 95 pixels.
        int max = Math.max(0, rows * ROW_HEIGHT - (this.f_96544_ - 175));
        // When every row already fits, the wheel event goes to the default handling and the scroll
        // stays unchanged.
        if (max <= 0) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // One wheel notch moves one row height; a delta of 1 from a scroll of 40 gives 8, and from
        // 20 it stops at 0.
        scroll = (int) Math.max(0, Math.min(max, scroll - delta * ROW_HEIGHT));
        updateRows();
        return true;
    }

    /**
     * Saves every non-empty weight to its config entry, then writes the config to disk.
     *
     * A server-managed config is read-only, so nothing is saved there.
     */
    @Override
    public void m_7379_() {
        // Repeats the responder writes so that values typed while no responder write took place
        // are stored before saving.
        if (!serverManaged) {
            for (int i = 0; i < weightFields.length; i++) {
                String s = weightFields[i].m_94155_();
                // Empty fields are skipped and their entries keep their current value, rather than
                // taking the 0 that parseWeight returns for empty text.
                if (s.isEmpty()) continue;
                PersonalityConfig.WEIGHTS.get(PersonalityLogic.PERSONALITY_POOL.get(i)).set(parseWeight(s));
            }
            PersonalityConfig.SPEC.save();
        }
        // Returns to the screen that opened this one, in both the local and the server-managed
        // case.
        this.f_96541_.m_91152_(parent);
    }

    /**
     * Draws every widget itself instead of calling the superclass render, so the draw order below
     * decides what covers what.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        // Typed values first, so each box's frame and translucent fill are painted over them.
        for (int i = 0; i < weightFields.length; i++) {
            if (!rowVisible(i)) continue;
            EditBox box = weightFields[i];
            // The +6 offsets match the baseline that rowVisible tests, so a row is either drawn in
            // full or skipped.
            int y = rowY(i) + 6;
            // x + 4 matches the offset the edit box uses for its caret, keeping the caret aligned
            // with these digits.
            graphics.m_280488_(this.f_96547_, box.m_94155_(),
                    fieldX(i) + 4, y, 0xE0E0E0);
        }
        for (int i = 0; i < weightFields.length; i++) {
            if (!rowVisible(i)) continue;
            // Fields hidden by rowVisible are skipped here as well, so a field scrolled off screen
            // draws nothing.
            weightFields[i].m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        // Personality name labels at the left of each row.
        for (int i = 0; i < weightFields.length; i++) {
            if (!rowVisible(i)) continue;
            int y = rowY(i) + 6;
            graphics.m_280430_(this.f_96547_,
                    PersonalityLogic.personalityComponent(PersonalityLogic.PERSONALITY_POOL.get(i), 0),
                    columnX(i), y, 0xFFFFFF);
        }

        for (int i = 0; i < weightFields.length; i++) {
            if (!rowVisible(i)) continue;
            int x = columnX(i), y = rowY(i);
            graphics.m_280509_(x, y, x + COLUMN_WIDTH, y + 20, 0x000000);
        }

        // The buttons are set to black foreground in init; their labels are then painted again in
        // white, centred, further down.
        toggle.m_88315_(graphics, mouseX, mouseY, partialTick);
        toggleSoulMaid.m_88315_(graphics, mouseX, mouseY, partialTick);
        toggleVow.m_88315_(graphics, mouseX, mouseY, partialTick);
        toggleVowLock.m_88315_(graphics, mouseX, mouseY, partialTick);
        toggleImprison.m_88315_(graphics, mouseX, mouseY, partialTick);
        toggleDialogue.m_88315_(graphics, mouseX, mouseY, partialTick);
        done.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Screen title, centred at the top.
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 8, 0xFFFFFF);
        // Centres the label: the x is the button's midpoint, and (height - 8) / 2 centres an
        // 8-pixel line of text vertically, which gives 6 for a 20-pixel button.
        graphics.m_280653_(this.f_96547_, toggle.m_6035_(),
                toggle.m_252754_() + toggle.m_5711_() / 2, toggle.m_252907_() + (toggle.m_93694_() - 8) / 2, 0xFFFFFF);
        graphics.m_280653_(this.f_96547_, toggleSoulMaid.m_6035_(),
                toggleSoulMaid.m_252754_() + toggleSoulMaid.m_5711_() / 2,
                toggleSoulMaid.m_252907_() + (toggleSoulMaid.m_93694_() - 8) / 2, 0xFFFFFF);
        graphics.m_280653_(this.f_96547_, toggleVow.m_6035_(),
                toggleVow.m_252754_() + toggleVow.m_5711_() / 2,
                toggleVow.m_252907_() + (toggleVow.m_93694_() - 8) / 2, 0xFFFFFF);
        graphics.m_280653_(this.f_96547_, toggleVowLock.m_6035_(),
                toggleVowLock.m_252754_() + toggleVowLock.m_5711_() / 2,
                toggleVowLock.m_252907_() + (toggleVowLock.m_93694_() - 8) / 2, 0xFFFFFF);
        graphics.m_280653_(this.f_96547_, toggleImprison.m_6035_(),
                toggleImprison.m_252754_() + toggleImprison.m_5711_() / 2,
                toggleImprison.m_252907_() + (toggleImprison.m_93694_() - 8) / 2, 0xFFFFFF);
        graphics.m_280653_(this.f_96547_, toggleDialogue.m_6035_(),
                toggleDialogue.m_252754_() + toggleDialogue.m_5711_() / 2,
                toggleDialogue.m_252907_() + (toggleDialogue.m_93694_() - 8) / 2, 0xFFFFFF);
        graphics.m_280653_(this.f_96547_, done.m_6035_(),
                done.m_252754_() + done.m_5711_() / 2, done.m_252907_() + (done.m_93694_() - 8) / 2, 0xFFFFFF);
        // Footer: server-managed notice, or a usage hint otherwise.
        graphics.m_280653_(this.f_96547_,
                Component.m_237115_(serverManaged
                        ? "touhou_little_maid_personality.config.server_managed"
                        : "touhou_little_maid_personality.config.hint"),
                this.f_96543_ / 2, this.f_96544_ - 48, serverManaged ? 0xFFCC55 : 0xAAAAAA);
    }

    /**
     * {@link EditBox} variant that paints only a border, a translucent fill and the caret; the
     * value text itself is drawn by {@link PersonalityConfigScreen}.
     */
    private static final class LayeredEditBox extends EditBox {

        /** Font kept to measure text for the caret position. */
        private final Font fontRef;

        /**
         * Constructed only by the enclosing screen's init, one per weight field.
         */
        private LayeredEditBox(Font font, int x, int y, int width, int height, Component message) {
            super(font, x, y, width, height, message);
            this.fontRef = font;
            // Text colours zeroed; the value is painted by the screen instead.
            this.m_94202_(0);
            this.m_94205_(0);
        }

        /**
         * Paints, in order: the focus border just outside the widget bounds, a translucent fill
         * over the widget bounds, then the caret when focused.
         */
        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // An invisible box draws nothing at all, not even its border.
            if (!this.m_94213_()) {
                return;
            }
            int x = this.m_252754_();
            int y = this.m_252907_();
            // Focus border around the edge...
            int border = this.m_93696_() ? 0xFFFFFFFF : 0xFF808080;
            // A 1-pixel ring just outside the bounds: white while focused, grey otherwise.
            graphics.m_280637_(x - 1, y - 1, this.f_93618_ + 2, this.f_93619_ + 2, border);
            // ...under a translucent fill.
            graphics.m_280509_(x, y, x + this.f_93618_, y + this.f_93619_, 0x40000000);
            // Text cursor: a thin vertical bar at the caret position.
            if (this.m_93696_()) {
                String value = this.m_94155_();
                // Clamped to the value's length so the substring below stays in range even if the
                // cursor index is larger than the text.
                int caret = Math.max(0, Math.min(this.m_94207_(), value.length()));
                // Measures the text before the caret; with "15" and the caret at 1, the bar sits 4
                // pixels plus the width of "1" from the left edge.
                int caretX = x + 4 + fontRef.m_92895_(value.substring(0, caret));
                graphics.m_280509_(caretX, y + 3, caretX + 1, y + this.f_93619_ - 3, 0xFFE0E0E0);
            }
        }
    }
}
