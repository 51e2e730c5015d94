// Stand-in for the client's mouse state.
package net.minecraft.client;

public class MouseHandler {
    /**
     * Never updated in this stub, so both positions stay 0.
     */
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void setIgnoreFirstMove() {
    }
}
