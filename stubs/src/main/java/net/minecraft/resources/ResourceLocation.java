// Stand-in for Minecraft's namespaced id.
package net.minecraft.resources;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * No check is made on the characters, whereas Minecraft throws on a disallowed id; a leading
     * colon leaves an empty namespace here, where Minecraft uses minecraft.
     */
    public ResourceLocation(String id) {
        int colon = id.indexOf(':');
        this.namespace = colon >= 0 ? id.substring(0, colon) : "minecraft";
        this.path = colon >= 0 ? id.substring(colon + 1) : id;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation parse(String id) {
        return new ResourceLocation(id);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation("minecraft", path);
    }

    public static ResourceLocation tryParse(String id) {
        return id == null || !id.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+") ? null : new ResourceLocation(id);
    }

    public static ResourceLocation m_135820_(String id) {
        return tryParse(id);
    }

    public ResourceLocation withPrefix(String prefix) {
        return new ResourceLocation(namespace, prefix + path);
    }

    public String getNamespace() {
        return namespace;
    }

    public String m_135827_() {
        return getNamespace();
    }

    public String getPath() {
        return path;
    }

    public String m_135815_() {
        return getPath();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
