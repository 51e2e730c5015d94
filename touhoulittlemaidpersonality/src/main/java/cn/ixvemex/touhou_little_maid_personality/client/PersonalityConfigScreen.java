/*
 * Builds a two-column options screen whose buttons flip or step values in PersonalityConfig,
 * relabel themselves from the new value, and save the spec once when the screen closes. init reads
 * whether the config spec is loaded into serverManaged. When it is not, every value-editing button
 * is made inactive and its handler returns early, and onClose skips the save. The offer-count
 * button is driven from mouseClicked instead of its own press handler. render draws the widgets
 * itself and then redraws each label in white, plus a notice when values are server-managed.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.PersonalityConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Config GUI: personality and vow toggles, carry-over settings, the Hoyi offer count and the weights entry. */
public final class PersonalityConfigScreen extends Screen {

    /**
     * Vertical distance between button rows; the rows in init sit at 26, 54, 82, 110, 138 and 166,
     * which match this step though they are written as literals.
     */
    private static final int ROW_STEP = 28;
    /**
     * Y of the full-width weights button, one step below the sixth row: 26 + 28 * 6 = 194.
     */
    private static final int ENTRY_TOP = 26 + ROW_STEP * 6;
    /**
     * Width in pixels of the click zone at each end of the offer-count button; with its width of
     * 145, a click at x offset 129 or more steps up and one below offset 16 steps down.
     */
    private static final int STEP_ZONE = 16;

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    private Button toggle;
    private Button toggleSoulMaid;
    private Button toggleVow;
    private Button toggleVowLock;
    private Button toggleImprison;
    private Button toggleDialogue;
    private Button toggleAltar;
    private Button toggleCarryServer;
    private Button toggleCarryClient;
    private Button openCarryList;
    private Button hoyiOffer;
    private Button carryFileLocation;
    private Button openWeights;
    private Button done;
    /**
     * Set in init when the config spec is not loaded; gates every edit handler, the active flags,
     * the save in onClose and the notice in render.
     */
    private boolean serverManaged;

    public PersonalityConfigScreen(Screen parent) {
        super(Component.translatable("touhou_little_maid_personality.config.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Recomputed on each call of init, so rebuilding the widgets re-reads whether the spec is
        // loaded.
        serverManaged = !PersonalityConfig.SPEC.isLoaded();

        // Left column starts at width / 2 - 150 and the right at width / 2 + 5, each 145 wide with
        // a 10-pixel gap; each toggle handler flips one boolean value and rebuilds its own label
        // from the value just set.
        toggle = addRenderableWidget(Button.builder(toggleText(), b -> {
            // Checked in the handler as well as through the active flag below, so a press that
            // still reaches the handler changes nothing.
            if (serverManaged) {
                return;
            }
            PersonalityConfig.NATURAL_YANDERE.set(!PersonalityConfig.NATURAL_YANDERE.get());
            b.setMessage(toggleText());
        }).bounds(this.width / 2 - 150, 26, 145, 20).build());
        // Black foreground; render later draws the label again in white over the widget.
        toggle.setFGColor(0x000000);
        toggle.active = !serverManaged;
        toggleSoulMaid = addRenderableWidget(Button.builder(soulMaidToggleText(), b -> {
            if (serverManaged) {
                return;
            }
            PersonalityConfig.START_SOUL_MAID_NO_PERSONALITY.set(!PersonalityConfig.START_SOUL_MAID_NO_PERSONALITY.get());
            b.setMessage(soulMaidToggleText());
        }).bounds(this.width / 2 + 5, 26, 145, 20).build());
        toggleSoulMaid.setFGColor(0x000000);
        toggleSoulMaid.active = !serverManaged;
        toggleVow = addRenderableWidget(Button.builder(vowToggleText(), b -> {
            if (serverManaged) {
                return;
            }
            PersonalityConfig.VOW_BLOCK_NEW_MAID_TAME.set(!PersonalityConfig.VOW_BLOCK_NEW_MAID_TAME.get());
            b.setMessage(vowToggleText());
        }).bounds(this.width / 2 - 150, 54, 145, 20).build());
        toggleVow.setFGColor(0x000000);
        toggleVow.active = !serverManaged;
        toggleVowLock = addRenderableWidget(Button.builder(vowLockToggleText(), b -> {
            if (serverManaged) {
                return;
            }
            PersonalityConfig.VOW_LOCK_UUID.set(!PersonalityConfig.VOW_LOCK_UUID.get());
            b.setMessage(vowLockToggleText());
        }).bounds(this.width / 2 + 5, 54, 145, 20).build());
        toggleVowLock.setFGColor(0x000000);
        toggleVowLock.active = !serverManaged;
        toggleImprison = addRenderableWidget(Button.builder(imprisonToggleText(), b -> {
            if (serverManaged) {
                return;
            }
            PersonalityConfig.IMPRISON_PEACE.set(!PersonalityConfig.IMPRISON_PEACE.get());
            b.setMessage(imprisonToggleText());
        }).bounds(this.width / 2 - 150, 82, 145, 20).build());
        toggleImprison.setFGColor(0x000000);
        toggleImprison.active = !serverManaged;
        toggleDialogue = addRenderableWidget(Button.builder(dialogueToggleText(), b -> {
            if (serverManaged) {
                return;
            }
            PersonalityConfig.AutoDialogue[] modes = PersonalityConfig.AutoDialogue.values();
            // Advances to the next enum constant by ordinal and wraps: with n modes, the last one
            // (ordinal n - 1) gives (n - 1 + 1) % n = 0, the first.
            PersonalityConfig.AutoDialogue next = modes[(PersonalityConfig.AUTO_DIALOGUE.get().ordinal() + 1) % modes.length];
            PersonalityConfig.AUTO_DIALOGUE.set(next);
            b.setMessage(dialogueToggleText());
        }).bounds(this.width / 2 + 5, 82, 145, 20).build());
        toggleDialogue.setFGColor(0x000000);
        toggleDialogue.active = !serverManaged;
        toggleAltar = addRenderableWidget(Button.builder(altarToggleText(), b -> {
            if (serverManaged) {
                return;
            }
            PersonalityConfig.ALTAR_SUMMON_NO_PERSONALITY.set(!PersonalityConfig.ALTAR_SUMMON_NO_PERSONALITY.get());
            b.setMessage(altarToggleText());
        }).bounds(this.width / 2 - 150, 110, 145, 20).build());
        toggleAltar.setFGColor(0x000000);
        toggleAltar.active = !serverManaged;
        toggleCarryServer = addRenderableWidget(Button.builder(carryServerToggleText(), b -> {
            if (serverManaged) {
                return;
            }
            PersonalityConfig.ACCEPT_CARRIED_VOW_MAID.set(!PersonalityConfig.ACCEPT_CARRIED_VOW_MAID.get());
            b.setMessage(carryServerToggleText());
        }).bounds(this.width / 2 + 5, 110, 145, 20).build());
        toggleCarryServer.setFGColor(0x000000);
        toggleCarryServer.active = !serverManaged;
        toggleCarryClient = addRenderableWidget(Button.builder(carryClientToggleText(), b -> {
            if (serverManaged) {
                return;
            }
            PersonalityConfig.REPLACE_STARTER_MAID.set(!PersonalityConfig.REPLACE_STARTER_MAID.get());
            b.setMessage(carryClientToggleText());
        }).bounds(this.width / 2 - 150, 138, 145, 20).build());
        toggleCarryClient.setFGColor(0x000000);
        toggleCarryClient.active = !serverManaged;
        // Opens the carry list with this screen as the one to return to; unlike the value toggles
        // it stays active while server-managed.
        openCarryList = addRenderableWidget(Button.builder(carryListText(), b -> CarryVowClient.openList(this))
            .bounds(this.width / 2 + 5, 138, 145, 20).build());
        openCarryList.setFGColor(0x000000);
        // Hoyi offer count has no "on/off" reading: the button shows the number, and clicks near its
        // right or left edge step it up or down (handled in mouseClicked).
        hoyiOffer = addRenderableWidget(Button.builder(hoyiOfferText(), b -> {
        }).bounds(this.width / 2 - 150, 166, 145, 20).build());
        hoyiOffer.setFGColor(0x000000);
        // Inactive while server-managed, which also makes mouseClicked hand its clicks to the
        // superclass instead of stepping the value.
        hoyiOffer.active = !serverManaged;
        carryFileLocation = addRenderableWidget(Button.builder(carryFileLocationText(), b -> {
            if (serverManaged) {
                return;
            }
            // Two-way switch: GAME_DIR becomes USER_HOME and any other value becomes GAME_DIR; the
            // new value goes through setCarryFileLocation rather than a direct set.
            PersonalityConfig.CompanionFileLocation next = PersonalityConfig.carryFileLocation()
                 == PersonalityConfig.CompanionFileLocation.GAME_DIR
                 ? PersonalityConfig.CompanionFileLocation.USER_HOME
                 : PersonalityConfig.CompanionFileLocation.GAME_DIR;
            PersonalityConfig.setCarryFileLocation(next);
            b.setMessage(carryFileLocationText());
        }).bounds(this.width / 2 + 5, 166, 145, 20).build());
        carryFileLocation.setFGColor(0x000000);
        carryFileLocation.active = !serverManaged;
        // Full-width entry below the six rows, opening the weights screen with this one as its
        // parent; it stays active while server-managed.
        openWeights = addRenderableWidget(Button.builder(weightsEntryText(),
            b -> minecraft.setScreen(new PersonalityWeightsScreen(this)))
            .bounds(this.width / 2 - 150, ENTRY_TOP, 300, 20).build());
        openWeights.setFGColor(0x000000);
        // Built first and added afterwards; anchored 24 pixels above the bottom edge and centred
        // by its 150 width.
        done = Button.builder(Component.translatable("gui.done"), b -> onClose())
            .bounds(this.width / 2 - 75, this.height - 24, 150, 20).build();
        done.setFGColor(0x000000);
        addRenderableWidget(done);
    }

    private Component weightsEntryText() {
        return Component.translatable("touhou_little_maid_personality.config.weight_entry");
    }

    /**
     * Label pattern shared by the toggle texts: the setting's key takes the current value as an
     * argument, rendered as the standard on/off option text.
     */
    private Component toggleText() {
        return Component.translatable("touhou_little_maid_personality.config.natural_yandere",
            PersonalityConfig.NATURAL_YANDERE.get() ? Component.translatable("options.on")
                                                    : Component.translatable("options.off"));
    }

    private Component soulMaidToggleText() {
        return Component.translatable("touhou_little_maid_personality.config.soul_maid_no_personality",
            PersonalityConfig.START_SOUL_MAID_NO_PERSONALITY.get() ? Component.translatable("options.on")
                                                                    : Component.translatable("options.off"));
    }

    private Component vowToggleText() {
        return Component.translatable("touhou_little_maid_personality.config.vow_no_new_maid",
            PersonalityConfig.VOW_BLOCK_NEW_MAID_TAME.get() ? Component.translatable("options.on")
                                                            : Component.translatable("options.off"));
    }

    private Component vowLockToggleText() {
        return Component.translatable("touhou_little_maid_personality.config.vow_lock_uuid",
            PersonalityConfig.VOW_LOCK_UUID.get() ? Component.translatable("options.on")
                                                  : Component.translatable("options.off"));
    }

    private Component altarToggleText() {
        return Component.translatable("touhou_little_maid_personality.config.altar_no_personality",
            PersonalityConfig.ALTAR_SUMMON_NO_PERSONALITY.get() ? Component.translatable("options.on")
                                                                : Component.translatable("options.off"));
    }

    private Component carryServerToggleText() {
        return Component.translatable("touhou_little_maid_personality.config.accept_carried_vow",
            PersonalityConfig.ACCEPT_CARRIED_VOW_MAID.get() ? Component.translatable("options.on")
                                                            : Component.translatable("options.off"));
    }

    private Component carryClientToggleText() {
        return Component.translatable("touhou_little_maid_personality.config.replace_starter_maid",
            PersonalityConfig.REPLACE_STARTER_MAID.get() ? Component.translatable("options.on")
                                                         : Component.translatable("options.off"));
    }

    private Component carryListText() {
        return Component.translatable("touhou_little_maid_personality.config.carry_list");
    }

    /**
     * Passes the current count as the format argument, so the label shows the number itself.
     */
    private Component hoyiOfferText() {
        return Component.translatable("touhou_little_maid_personality.config.hoyi_offer_count",
            PersonalityConfig.hoyiOfferCount());
    }

    private Component carryFileLocationText() {
        // Any value other than USER_HOME is shown with the game-directory key.
        String key = PersonalityConfig.carryFileLocation() == PersonalityConfig.CompanionFileLocation.USER_HOME
            ? "touhou_little_maid_personality.config.file_location.user_home"
            : "touhou_little_maid_personality.config.file_location.game_dir";
        return Component.translatable("touhou_little_maid_personality.config.file_location",
            Component.translatable(key));
    }

    /** Nudge the offer quota by delta, clamped to 0..26; ignored while server-managed. */
    private void stepHoyiOffer(int delta) {
        // Checked here as well as through the button's active flag, since this method is reached
        // from mouseClicked rather than the button's press handler.
        if (serverManaged) {
            return;
        }
        // A zero delta skips the write and the relabel.
        if (delta == 0) {
            return;
        }
        // At the configured maximum a step of +1 stays at the maximum, and at 0 a step of -1 gives
        // max(0, -1) = 0.
        int next = Math.max(0, Math.min(PersonalityConfig.MAX_HOYI_OFFER_COUNT, PersonalityConfig.hoyiOfferCount() + delta));
        PersonalityConfig.HOYI_OFFER_COUNT.set(next);
        // Only this button's label is refreshed; the value reaches the config file when onClose
        // saves the spec.
        hoyiOffer.setMessage(hoyiOfferText());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Handles only left clicks (button 0) over the active offer button; the null check covers
        // clicks that arrive before init has built it.
        if (hoyiOffer != null && hoyiOffer.active && button == 0 && hoyiOffer.isMouseOver(mouseX, mouseY)) {
            // Right zone is tested first: with x = width / 2 - 150 and width 145, any mouseX from
            // x + 129 upward steps +1.
            if (mouseX >= hoyiOffer.getX() + hoyiOffer.getWidth() - STEP_ZONE) {
                stepHoyiOffer(1);
            } else if (mouseX < hoyiOffer.getX() + STEP_ZONE) {
                stepHoyiOffer(-1);
            }
            // Consumes the click even in the middle of the button, so a middle click changes
            // nothing and the button's own empty handler is never reached through the superclass.
            return true;
        }
        // All other clicks, including those on the offer button while it is inactive, take the
        // normal widget path.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private Component imprisonToggleText() {
        return Component.translatable("touhou_little_maid_personality.config.imprison_peace",
            PersonalityConfig.IMPRISON_PEACE.get() ? Component.translatable("options.on")
                                                   : Component.translatable("options.off"));
    }

    private Component dialogueToggleText() {
        // OFF and FREQUENT have their own keys; any other mode falls to the normal key.
        String key = switch (PersonalityConfig.AUTO_DIALOGUE.get()) {
            case OFF -> "touhou_little_maid_personality.config.auto_dialogue.off";
            case FREQUENT -> "touhou_little_maid_personality.config.auto_dialogue.frequent";
            default -> "touhou_little_maid_personality.config.auto_dialogue.normal";
        };
        return Component.translatable("touhou_little_maid_personality.config.auto_dialogue", Component.translatable(key));
    }

    @Override
    public void onClose() {
        // Write the edited values to the config file once when leaving the screen.
        if (!serverManaged) {
            PersonalityConfig.SPEC.save();
        }
        // Returns to the parent screen whether or not a save happened.
        this.minecraft.setScreen(parent);
    }

    public void renderBackground(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        // Translucent black overlay (alpha 0x60) over the whole screen; render calls it first so
        // the widgets draw on top of it.
        gui.fill(0, 0, this.width, this.height, 0x60000000);
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        // Does not call super.render, so only the widgets listed here are drawn; a widget added in
        // init must also be rendered here to appear.
        renderBackground(gui, mouseX, mouseY, partialTick);
        toggle.render(gui, mouseX, mouseY, partialTick);
        toggleSoulMaid.render(gui, mouseX, mouseY, partialTick);
        toggleVow.render(gui, mouseX, mouseY, partialTick);
        toggleVowLock.render(gui, mouseX, mouseY, partialTick);
        toggleImprison.render(gui, mouseX, mouseY, partialTick);
        toggleDialogue.render(gui, mouseX, mouseY, partialTick);
        toggleAltar.render(gui, mouseX, mouseY, partialTick);
        toggleCarryServer.render(gui, mouseX, mouseY, partialTick);
        toggleCarryClient.render(gui, mouseX, mouseY, partialTick);
        openCarryList.render(gui, mouseX, mouseY, partialTick);
        hoyiOffer.render(gui, mouseX, mouseY, partialTick);
        carryFileLocation.render(gui, mouseX, mouseY, partialTick);
        openWeights.render(gui, mouseX, mouseY, partialTick);
        done.render(gui, mouseX, mouseY, partialTick);
        // Title at y 8; the server-managed notice at the end sits at y 17, between the title and
        // the first row at 26.
        gui.drawCenteredString(font, this.title, this.width / 2, 8, 0xFFFFFF);
        // Button labels are drawn again in white on top of the widgets.
        gui.drawCenteredString(font, toggle.getMessage(), toggle.getX() + toggle.getWidth() / 2,
            toggle.getY() + (toggle.getHeight() - 8) / 2, 0xFFFFFF);
        // Each label is centred the same way: (height - 8) / 2 places 8-pixel text 6 pixels down
        // inside a 20-pixel button.
        gui.drawCenteredString(font, toggleSoulMaid.getMessage(), toggleSoulMaid.getX() + toggleSoulMaid.getWidth() / 2,
            toggleSoulMaid.getY() + (toggleSoulMaid.getHeight() - 8) / 2, 0xFFFFFF);
        gui.drawCenteredString(font, toggleVow.getMessage(), toggleVow.getX() + toggleVow.getWidth() / 2,
            toggleVow.getY() + (toggleVow.getHeight() - 8) / 2, 0xFFFFFF);
        gui.drawCenteredString(font, toggleVowLock.getMessage(), toggleVowLock.getX() + toggleVowLock.getWidth() / 2,
            toggleVowLock.getY() + (toggleVowLock.getHeight() - 8) / 2, 0xFFFFFF);
        gui.drawCenteredString(font, toggleImprison.getMessage(), toggleImprison.getX() + toggleImprison.getWidth() / 2,
            toggleImprison.getY() + (toggleImprison.getHeight() - 8) / 2, 0xFFFFFF);
        gui.drawCenteredString(font, toggleDialogue.getMessage(), toggleDialogue.getX() + toggleDialogue.getWidth() / 2,
            toggleDialogue.getY() + (toggleDialogue.getHeight() - 8) / 2, 0xFFFFFF);
        gui.drawCenteredString(font, toggleAltar.getMessage(), toggleAltar.getX() + toggleAltar.getWidth() / 2,
            toggleAltar.getY() + (toggleAltar.getHeight() - 8) / 2, 0xFFFFFF);
        gui.drawCenteredString(font, toggleCarryServer.getMessage(), toggleCarryServer.getX() + toggleCarryServer.getWidth() / 2,
            toggleCarryServer.getY() + (toggleCarryServer.getHeight() - 8) / 2, 0xFFFFFF);
        gui.drawCenteredString(font, toggleCarryClient.getMessage(), toggleCarryClient.getX() + toggleCarryClient.getWidth() / 2,
            toggleCarryClient.getY() + (toggleCarryClient.getHeight() - 8) / 2, 0xFFFFFF);
        gui.drawCenteredString(font, openCarryList.getMessage(), openCarryList.getX() + openCarryList.getWidth() / 2,
            openCarryList.getY() + (openCarryList.getHeight() - 8) / 2, 0xFFFFFF);
        // Steppers: "-" and "+" mark the left and right click zones of the offer-count button.
        gui.drawString(font, "-", hoyiOffer.getX() + 6, hoyiOffer.getY() + 6, 0xFFFFFF);
        // The + is drawn 11 pixels in from the right edge, inside the 16-pixel step-up zone, just
        // as the - at 6 pixels sits inside the step-down zone.
        gui.drawString(font, "+", hoyiOffer.getX() + hoyiOffer.getWidth() - 11, hoyiOffer.getY() + 6, 0xFFFFFF);
        gui.drawCenteredString(font, hoyiOffer.getMessage(), hoyiOffer.getX() + hoyiOffer.getWidth() / 2,
            hoyiOffer.getY() + (hoyiOffer.getHeight() - 8) / 2, 0xFFFFFF);
        gui.drawCenteredString(font, carryFileLocation.getMessage(), carryFileLocation.getX() + carryFileLocation.getWidth() / 2,
            carryFileLocation.getY() + (carryFileLocation.getHeight() - 8) / 2, 0xFFFFFF);
        gui.drawCenteredString(font, openWeights.getMessage(), openWeights.getX() + openWeights.getWidth() / 2,
            openWeights.getY() + (openWeights.getHeight() - 8) / 2, 0xFFFFFF);
        gui.drawCenteredString(font, done.getMessage(), done.getX() + done.getWidth() / 2,
            done.getY() + (done.getHeight() - 8) / 2, 0xFFFFFF);
        // Drawn last, in amber, only when the spec was not loaded at init.
        if (serverManaged) {
            gui.drawCenteredString(font, Component.translatable("touhou_little_maid_personality.config.server_managed"),
                this.width / 2, 17, 0xFFCC55);
        }
    }
}
