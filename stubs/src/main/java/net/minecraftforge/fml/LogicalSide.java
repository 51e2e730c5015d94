// Stand-in for Forge's logical side: the side of the game a piece of logic runs on.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
