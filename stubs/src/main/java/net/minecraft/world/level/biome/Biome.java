// Stand-in for Minecraft's biome (the level here is one plains biome).
package net.minecraft.world.level.biome;

public class Biome {

    /** What falls here in bad weather; the plains get rain. */
    public Precipitation getPrecipitationAt(net.minecraft.core.BlockPos pos) {
        return Precipitation.RAIN;
    }

    /**
     * Always rain at every position, unlike Minecraft, where cold positions give snow.
     */
    public Precipitation m_264600_(net.minecraft.core.BlockPos pos) {
        return getPrecipitationAt(pos);
    }

    public enum Precipitation {
        RAIN, SNOW
    }
}
