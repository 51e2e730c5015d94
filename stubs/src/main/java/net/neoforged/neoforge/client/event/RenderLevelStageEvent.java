// Stand-in for NeoForge's level render stage event: posted at a stage of drawing the level, with the camera, the
// pose and the frame's partial tick (nothing is drawn here).
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Camera camera;
    private final PoseStack poseStack;
    private final DeltaTracker partialTick;

    public RenderLevelStageEvent(Stage stage, Camera camera, PoseStack poseStack, DeltaTracker partialTick) {
        this.stage = stage;
        this.camera = camera;
        this.poseStack = poseStack;
        this.partialTick = partialTick;
    }

    public Stage getStage() {
        return stage;
    }

    public Camera getCamera() {
        return camera;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    /**
     * This stub has only one stage; NeoForge's Stage has many more.
     */
    public enum Stage {
        AFTER_ENTITIES
    }
}
