/*
 * Record of one companion entry, with a usability check and accessors that turn a null name or
 * model into an empty string.
 */
package cn.ixvemex.touhou_little_maid_personality.carry;

public record VowCompanionEntry(String dossierId,
                                String token,
                                String customName,
                                int personality,
                                String modelId,
                                String boundAt) {

    public boolean usable() {
        // Both dossierId and token must be non-null and non-empty, so an empty token alone fails
        // the check.
        return dossierId != null && !dossierId.isEmpty()
                && token != null && !token.isEmpty();
    }

    public String safeCustomName() {
        return customName == null ? "" : customName;
    }

    /**
     * Like safeCustomName, this returns null as "" and any other value unchanged.
     */
    public String safeModelId() {
        return modelId == null ? "" : modelId;
    }
}
