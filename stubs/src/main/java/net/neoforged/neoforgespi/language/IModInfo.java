// Stand-in for NeoForge's description of a loaded mod.
package net.neoforged.neoforgespi.language;

/**
 * getVersion gives an Object here, while NeoForge returns an ArtifactVersion.
 */
public interface IModInfo {

    String getDisplayName();

    /** The version; its string form is what callers use. */
    Object getVersion();
}
