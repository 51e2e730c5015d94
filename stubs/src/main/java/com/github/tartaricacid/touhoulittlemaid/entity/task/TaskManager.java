// Stand-in for the maid mod's task registry: its built-in tasks by id; a new maid starts with the idle task.
package com.github.tartaricacid.touhoulittlemaid.entity.task;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class TaskManager {
    private static final Map<ResourceLocation, IMaidTask> TASKS = new LinkedHashMap<>();
    public static final IMaidTask IDLE = register("idle");

    private TaskManager() {
    }

    private static IMaidTask register(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("touhou_little_maid", path);
        IMaidTask task = () -> id;
        TASKS.put(id, task);
        return task;
    }

    /**
     * Only the idle task is known here; the maid mod registers many more tasks.
     */
    public static Optional<IMaidTask> findTask(ResourceLocation uid) {
        return Optional.ofNullable(TASKS.get(uid));
    }
}
