// Stand-in for the game client: exists only when the loader runs the client side; holds its level, player, font
// and the screen that is open (a 427 x 240 GUI).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;
    /** The readable and obfuscated names of the same field; set both through setLevel and setPlayer. */
    public ClientLevel level;
    public ClientLevel f_91073_;
    public LocalPlayer player;
    public LocalPlayer f_91074_;
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Font font = new Font();
    /** The open screen, under the readable and obfuscated names; setScreen sets both. */
    public Screen screen;
    public Screen f_91080_;
    private final Window window = new Window();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public static Minecraft m_91087_() {
        return getInstance();
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        this.f_91073_ = level;
    }

    public void setPlayer(LocalPlayer player) {
        this.player = player;
        this.f_91074_ = player;
    }

    /** Opens the screen (null closes the open one), sized to the GUI. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        this.f_91080_ = screen;
        if (screen != null) {
            // Null only closes here; the game opens the title screen instead when no level is
            // loaded, and tells the old screen it was removed.
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void m_91152_(Screen screen) {
        setScreen(screen);
    }

    public Window getWindow() {
        return window;
    }

    public Window m_91268_() {
        return getWindow();
    }

    /** The font and the settings under their obfuscated names. */
    public final Font f_91062_ = font;
    public final Options options = new Options();
    public final Options f_91066_ = options;
    /** The entity under the crosshair, if any. */
    public net.minecraft.world.entity.Entity crosshairPickEntity;
    /** The entity the camera looks from; the own player when none is set. */
    public net.minecraft.world.entity.Entity cameraEntity;
    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();
    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher =
            new net.minecraft.client.renderer.entity.EntityRenderDispatcher();

    public net.minecraft.world.entity.Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public net.minecraft.client.renderer.RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }
}
