package cn.ixvemex.touhou_little_maid_personality;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Resolves the on-disk locations the mod uses for its carry data.
 *
 * <ul>
 *   <li><b>Where the file is written</b> ({@link #configuredDir()}): the game directory
 *       ({@link FMLPaths#GAMEDIR}) by default, or the legacy {@code ~/.tlmp} under the user home
 *       directory ({@link PersonalityConfig#carryFileLocation()} flips between the two).</li>
 *   <li><b>Where we look for it</b> ({@link #gameRoot()} / {@link #legacyDir()} /
 *       {@link #extendedSearch()}).</li>
 * </ul>
 */
public final class LocalDataPaths {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The legacy on-disk directory name inside the user home directory. */
    public static final String LEGACY_DIR_NAME = ".tlmp";

    private LocalDataPaths() {
    }

    /**
     * The game directory ({@link FMLPaths#GAMEDIR}), or {@code null} if FML's paths are not
     * available.
     */
    public static Path gameRoot() {
        try {
            // Anything thrown by FML, including errors rather than exceptions, is logged and
            // turned into null so callers can fall back.
            return FMLPaths.GAMEDIR.get();
        } catch (Throwable t) {
            LOGGER.warn("[TLMP paths] the game directory (FMLPaths.GAMEDIR) is unavailable: {}",
                    t.toString());
            return null;
        }
    }

    /** The user's home directory ({@code user.home}), or {@code null} if unset or unusable. */
    public static Path userHome() {
        try {
            String home = System.getProperty("user.home");
            // A blank property is treated like an unset one, since resolving against it would give
            // a relative path.
            return home == null || home.isBlank() ? null : Paths.get(home);
        } catch (Throwable e) {
            return null;
        }
    }

    /** The legacy directory, {@code ~/.tlmp} (never {@code null} — falls back to the CWD if the user home directory is unknown). */
    public static Path legacyDir() {
        Path home = userHome();
        // With no usable home this becomes ./.tlmp relative to the working directory, so the
        // result is never null but may be relative.
        return (home != null ? home : Paths.get(".")).resolve(LEGACY_DIR_NAME);
    }

    /**
     * The directory we should currently <em>write</em> to: the {@code user_home} {@code ~/.tlmp}
     * when {@link PersonalityConfig#carryFileLocation()} is {@code user_home}, otherwise the game
     * directory ({@link #gameRoot()}). Falls back to the user-home directory if the game directory
     * cannot be determined.
     */
    public static Path configuredDir() {
        // User-home mode wins even when the game directory is available.
        if (isUserHomeLocation()) {
            return legacyDir();
        }
        Path game = gameRoot();
        if (game != null) {
            return game;
        }
        // Writing then lands in the legacy directory even though the config asked for the game
        // directory.
        LOGGER.warn("[TLMP paths] the game directory is unavailable; falling back to the legacy user-home directory {}",
                legacyDir());
        return legacyDir();
    }

    /** {@code true} when the configured location is the user-home {@code ~/.tlmp} directory. */
    public static boolean isUserHomeLocation() {
        return PersonalityConfig.carryFileLocation() == PersonalityConfig.CompanionFileLocation.USER_HOME;
    }

    /** See {@link PersonalityConfig#carryExtendedSearch()}. */
    public static boolean extendedSearch() {
        return PersonalityConfig.carryExtendedSearch();
    }

    /** {@code true} when both paths refer to the same location (normalised, absolute). */
    public static boolean samePath(Path a, Path b) {
        if (a == null || b == null) {
            return false;
        }
        // Both sides are made absolute before normalising, so a relative and an absolute spelling
        // of one directory compare equal; symlinks are not resolved.
        return a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
    }
}
