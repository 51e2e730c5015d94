/*
 * Lets the player choose up to two personality rolls for one entity, found by its numeric id, and
 * sends the choice to the server. The constructor fixes the option list as 0, then 1, then the
 * shared personality pool. Building the screen reads the entity's current rolls into the selection
 * once. It then creates one row button per option in a two-column grid and lays the rows out for
 * the current scroll. Clicking a row calls toggle, which edits the shared selection list that
 * every row reads back when it draws, and scrolling moves the rows and lays them out again. Apply
 * packs the first two selected values into a packet.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.PersonalityEditorPackets;
import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.IPersonalityData;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class PersonalityEditorScreen extends Screen {
    // Panel, row and text colours (ARGB).
    private static final int PANEL_BG = 0xE62A1A0E;
    private static final int PANEL_BORDER = 0xFF6B4526;
    private static final int ROW_BG = 0x33FFFFFF;
    private static final int ROW_HOVER = 0x33FFC880;
    private static final int ROW_SELECTED = 0x59E8945A;
    private static final int ACCENT = 0xFFE8945A;
    private static final int TEXT_TITLE = 0xFFFFD9A0;
    private static final int TEXT_BODY = 0xFFF3E0C8;
    private static final int TEXT_HINT = 0xFFBFA07E;

    /**
     * Rows start 8 px inside the panel's left edge. Two 158 px columns plus the 6 px gap therefore
     * end at 330, 2 px short of the right edge.
     */
    private static final int PANEL_WIDTH = 332;
    private static final int COLUMN_WIDTH = 158;
    private static final int COLUMN_GAP = 6;
    /**
     * Each grid line is 13 px tall, and a row button is one pixel shorter, which leaves a 1 px gap
     * between lines.
     */
    private static final int ROW_HEIGHT = 13;
    private static final int LIST_TOP_OFFSET = 60;

    private final int entityId;
    /**
     * Holds the selected roll values in click order, and apply sends entries 0 and 1 as the first
     * and second roll. toggle never grows it beyond two entries.
     */
    private final List<Integer> selected = new ArrayList<>();
    /**
     * Holds the roll value behind each option index; index i goes in column i % 2 on grid line i /
     * 2.
     */
    private final List<Integer> options = new ArrayList<>();
    private final List<OptionRow> rows = new ArrayList<>();

    // Vertical scroll offset of the option grid, in pixels.
    private int scroll;
    /**
     * Bounds of the list area in screen pixels; a row is shown only if it fits wholly between
     * them.
     */
    private int listTop;
    private int listBottom;
    /**
     * Message drawn above the buttons; null means nothing is shown, and every toggle clears it.
     */
    private Component notice;
    /**
     * Lets the entity be read only on the first build, so a later rebuild keeps the player's edits
     * instead of reading them again.
     */
    private boolean selectionLoaded;
    private Button applyButton;
    private Button cancelButton;

    public PersonalityEditorScreen(int entityId) {
        super(Component.m_237115_("touhou_little_maid_personality.editor.title"));
        this.entityId = entityId;
        // 0 and 1 go ahead of the pool, so they fill the left and right slots of the first grid
        // line.
        this.options.add(0);
        this.options.add(1);
        this.options.addAll(PersonalityLogic.PERSONALITY_POOL);
    }

    // Read the current roll from the client entity the first time the screen is built,
    // so the checkboxes reflect the actual state instead of starting empty.
    private void loadInitialSelection() {
        if (this.selectionLoaded) {
            return;
        }
        // Set before the lookup, so a missing entity or capability still counts as loaded and is
        // not tried again.
        this.selectionLoaded = true;
        // Looks the entity up by id in the client level; if either the client or the level is
        // null, the result is null.
        Entity entity = this.f_96541_ != null && this.f_96541_.f_91073_ != null
                ? this.f_96541_.f_91073_.m_6815_(this.entityId) : null;
        if (entity == null) {
            return;
        }
        entity.getCapability(PersonalityCapabilities.PERSONALITY).ifPresent(cap -> {
            IPersonalityData data = (IPersonalityData) cap;
            int first = data.getFirstRoll();
            int second = data.getSecondRoll();
            if (first < 0 || second < 0) {
                return; // negative rolls: nothing to preselect
            }
            // When both rolls are zero, option 0 is preselected.
            if (first == 0 && second == 0) {
                this.selected.add(0);
                return;
            }
            // Only rolls above zero are added, and a second roll equal to the first is skipped.
            // For example, rolls 5 and 5 give [5], and rolls 0 and 3 give [3].
            if (first > 0) {
                this.selected.add(first);
            }
            if (second > 0 && second != first) {
                this.selected.add(second);
            }
            if (this.selected.isEmpty()) {
                this.selected.add(0);
            }
        });
    }

    @Override
    protected void m_7856_() {
        loadInitialSelection();
        // Set to 60 px so the list starts under the title at y 22, the current line at 33 and the
        // hint at 43.
        this.listTop = LIST_TOP_OFFSET;
        // Leave room at the bottom for the button row and the notice line.
        this.listBottom = this.f_96544_ - 46;

        // Rows are made again from scratch on every build, so the list keeps no widgets from an
        // earlier build.
        this.rows.clear();
        for (int i = 0; i < this.options.size(); i++) {
            int roll = this.options.get(i);
            int column = i % 2;
            Component label = PersonalityLogic.personalityComponent(roll, 0);
            // The row stores its option index, not the roll, and looks the roll up in options when
            // clicked or drawn.
            OptionRow row = new OptionRow(i, column, label);
            m_142416_(row);
            this.rows.add(row);
        }
        // scroll is not reset here, so a rebuild keeps the current scroll position.
        layoutRows();

        // Apply spans x from width/2 - 122 to width/2 - 2 and cancel spans width/2 + 2 to width/2
        // + 122, which leaves a 4 px gap. Both sit 38 px above the bottom.
        Button apply = Button.m_253074_(Component.m_237115_("touhou_little_maid_personality.editor.apply"),
                button -> apply())
                .m_252987_(this.f_96543_ / 2 - 122, this.f_96544_ - 38, 120, 20).m_253136_();
        Button cancel = Button.m_253074_(Component.m_237115_("gui.cancel"), button -> m_7379_())
                .m_252987_(this.f_96543_ / 2 + 2, this.f_96544_ - 38, 120, 20).m_253136_();
        // Dark default labels; render() draws the coloured labels over them.
        apply.setFGColor(0);
        cancel.setFGColor(0);
        m_142416_(apply);
        m_142416_(cancel);
        // Kept so the render code can draw the labels again at the buttons' positions.
        this.applyButton = apply;
        this.cancelButton = cancel;
    }

    private int rowX(int column) {
        // For example, with a screen 400 px wide the panel's left edge is 200 - 166 = 34. Column 0
        // then starts at x 42 and column 1 at 42 + 164 = 206.
        return this.f_96543_ / 2 - PANEL_WIDTH / 2 + 8 + column * (COLUMN_WIDTH + COLUMN_GAP);
    }

    // Position every option row for the current scroll offset and hide ones off-screen.
    private void layoutRows() {
        for (OptionRow row : this.rows) {
            int rowY = this.listTop + (row.optionIndex / 2) * ROW_HEIGHT - this.scroll;
            row.m_264152_(rowX(row.column), rowY);
            // A row that would be partly cut off is hidden rather than drawn past the list edges.
            row.f_93624_ = rowY >= this.listTop && rowY + ROW_HEIGHT <= this.listBottom;
        }
    }

    private void toggle(int roll) {
        this.notice = null;
        // Clicking an option that is already picked unpicks it. Integer.valueOf makes remove work
        // by value instead of by index.
        if (this.selected.remove(Integer.valueOf(roll))) {
            return;
        }
        // Options 0 and 1 replace everything; other picks may be combined, up to two.
        if (roll == 0 || roll == 1) {
            this.selected.clear();
            this.selected.add(roll);
            return;
        }
        // Picking a normal option while 0 or 1 is selected replaces that choice.
        if (this.selected.contains(0)
                || this.selected.contains(1)) {
            this.selected.clear();
            this.selected.add(roll);
            return;
        }
        // A third normal pick is refused with a notice, and the selection stays as it was, so one
        // pick must be removed first.
        if (this.selected.size() >= 2) {
            this.notice = Component.m_237115_("touhou_little_maid_personality.editor.too_many");
            return;
        }
        this.selected.add(roll);
    }

    private void apply() {
        // An empty selection sends (0, 0), and a single pick is sent as the first roll with 0 as
        // the second. For example, [1] sends (1, 0) and [7, 3] sends (7, 3).
        int first = this.selected.isEmpty() ? 0 : this.selected.get(0);
        int second = this.selected.size() >= 2 ? this.selected.get(1) : 0;
        TouhouLittleMaidPersonality.CHANNEL.sendToServer(
                new PersonalityEditorPackets.ApplyPersonality(this.entityId, first, second));
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(null);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Counts the grid lines by rounding up. For example, 25 options give 13 lines, or 169 px.
        // With a 134 px view the largest scroll is 35.
        int totalRows = (this.options.size() + 1) / 2;
        int viewHeight = Math.max(0, this.listBottom - this.listTop);
        int maxScroll = Math.max(0, totalRows * ROW_HEIGHT - viewHeight);
        // A delta of 1 takes 13 px off the scroll, and the result is clamped to 0..maxScroll
        // before the int cast.
        int next = (int) Math.max(0, Math.min(maxScroll, this.scroll - delta * ROW_HEIGHT));
        if (next != this.scroll) {
            this.scroll = next;
            layoutRows();
        }
        // Reports the scroll as handled even when the offset did not change.
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int panelLeft = this.f_96543_ / 2 - PANEL_WIDTH / 2;
        int panelRight = panelLeft + PANEL_WIDTH;
        // 1px border frame around the translucent body.
        graphics.m_280509_(panelLeft - 1, 15, panelRight + 1, this.f_96544_ - 12, PANEL_BORDER);
        graphics.m_280509_(panelLeft, 16, panelRight, this.f_96544_ - 13, PANEL_BG);

        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 22, TEXT_TITLE);
        // If the entity is missing or not a LivingEntity, the current line shows option 0's label.
        LivingEntity entity = this.f_96541_ != null && this.f_96541_.f_91073_ != null
                && this.f_96541_.f_91073_.m_6815_(this.entityId) instanceof LivingEntity living
                ? living : null;
        MutableComponent current = Component.m_237110_("touhou_little_maid_personality.editor.current",
                entity == null ? PersonalityLogic.personalityComponent(0, 0)
                        : PersonalityLogic.personalityComponent(entity));
        graphics.m_280653_(this.f_96547_, current, this.f_96543_ / 2, 33, TEXT_BODY);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("touhou_little_maid_personality.editor.hint"),
                this.f_96543_ / 2, 43, TEXT_HINT);

        // Called after the panel and text so that whatever the superclass draws sits above them.
        // It comes before the label redraw below, so those labels end up on top.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Redraw the button labels in the panel's text colours.
        graphics.m_280653_(this.f_96547_, this.applyButton.m_6035_(),
                this.applyButton.m_252754_() + this.applyButton.m_5711_() / 2,
                this.applyButton.m_252907_() + 6, TEXT_BODY);
        graphics.m_280653_(this.f_96547_, this.cancelButton.m_6035_(),
                this.cancelButton.m_252754_() + this.cancelButton.m_5711_() / 2,
                this.cancelButton.m_252907_() + 6, TEXT_HINT);
        // The notice is drawn at height - 50, just above the button row at height - 38.
        if (this.notice != null) {
            graphics.m_280653_(this.f_96547_, this.notice, this.f_96543_ / 2, this.f_96544_ - 50, 0xFFFF8A5C);
        }
    }

    // One option row: translucent box, accent pip, personality label.
    private final class OptionRow extends Button {
        /**
         * optionIndex indexes options and sets the grid line, while column is 0 or 1.
         */
        private final int optionIndex;
        private final int column;

        OptionRow(int optionIndex, int column, Component label) {
            super(rowX(column), 0, COLUMN_WIDTH, ROW_HEIGHT - 1, label,
                    button -> {
                        // toggle gets the roll value, not the index, and m_232761_ runs after the
                        // selection has changed.
                        toggle(PersonalityEditorScreen.this.options.get(optionIndex));
                        PersonalityEditorScreen.this.m_232761_();
                    },
                    f_252438_);
            this.optionIndex = optionIndex;
            this.column = column;
            this.setFGColor(0);
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Read afresh on each draw, so a click shows at once without a rebuild.
            boolean picked = PersonalityEditorScreen.this.selected.contains(
                    PersonalityEditorScreen.this.options.get(this.optionIndex));
            int left = this.m_252754_();
            int top = this.m_252907_();
            int right = left + this.m_5711_();
            int bottom = top + this.m_93694_();

            // Tints are stacked as base, then selected, then hover, so a hovered row that is
            // picked shows both tints.
            graphics.m_280509_(left, top, right, bottom, ROW_BG);
            if (picked) {
                graphics.m_280509_(left, top, right, bottom, ROW_SELECTED);
            }
            if (this.m_274382_()) {
                graphics.m_280509_(left, top, right, bottom, ROW_HOVER);
            }

            // Left accent pip marks a picked row.
            if (picked) {
                // The pip is 5 px wide and inset 3 px from the row's top, bottom and left.
                graphics.m_280509_(left + 3, top + 3, left + 8, bottom - 3, ACCENT);
            }

            int textColor = picked ? 0xFFFFF0D8 : TEXT_BODY;
            // The text starts at left + 12, which clears the pip ending at left + 8.
            graphics.m_280614_(PersonalityEditorScreen.this.f_96547_, this.m_6035_(),
                    left + 12, top + 2, textColor, false);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
