// Stand-in for NeoForge's well-known folders: the game folder (the system property standin.gameDir, else the
// working folder) and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    public Path get() {
        Path game = Paths.get(System.getProperty("standin.gameDir", ".")).toAbsolutePath().normalize();
        return this == GAMEDIR ? game : game.resolve("config");
    }
}
