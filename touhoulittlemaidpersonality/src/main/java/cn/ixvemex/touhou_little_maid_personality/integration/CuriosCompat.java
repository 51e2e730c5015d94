/*
 * Detects and fetches Curios-equipped items purely through reflection, so nothing here links
 * against the Curios API. Both public methods check the mod list first and only then touch
 * CuriosHolder, whose static initializer resolves the API once. If that resolution fails, the
 * holder's functions stay fixed to false and the empty stack for the rest of the run. Failures
 * during individual calls are also swallowed into the same defaults.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/**
 * Curios 兼容桥 — 纯反射调用 Curios API；classpath 上没有 curios 或反射失败时
 * 整条路径静默返回默认值。
 *
 * API 调用路径：
 *   CuriosApi.getCuriosHelper()
 *     .findEquippedCurio(Item, LivingEntity) → Optional<...>，结果对象上再调用 getRight() 取 ItemStack
 */
public final class CuriosCompat {

    public static final String CURIOS_MOD_ID = "curios";

    private CuriosCompat() {}

    public static boolean isCuriosLoaded() {
        return ModList.get().isLoaded(CURIOS_MOD_ID);
    }

    /**
     * 判断指定实体的饰品槽里是否穿着指定物品（反射）。
     *
     * <p>失败路径：Curios 未装载 / 反射失败 / 找不到对应方法 → 静默返回 false。
     *
     * @param entity 实体
     * @param item   目标物品
     */
    public static boolean isEquippedAsCurio(LivingEntity entity, Item item) {
        // Returning before CuriosHolder is referenced means its reflective class initialization
        // never runs when Curios is absent.
        if (!isCuriosLoaded()) return false;
        return CuriosHolder.LOOKUP.test(entity, item);
    }

    /**
     * 返回实体饰品槽里与 {@code item} 匹配的 ItemStack 实例（拿不到返回空 ItemStack）。
     */
    public static ItemStack findEquippedStack(LivingEntity entity, Item item) {
        // Same ordering as isEquippedAsCurio, with ItemStack.f_41583_ as the value for every
        // failure path.
        if (!isCuriosLoaded()) return ItemStack.f_41583_;
        return CuriosHolder.STACK_LOOKUP.apply(entity, item);
    }

    /**
     * 反射句柄持有器 — 所有反射型调用集中收敛到本类，最终输出 {@link #LOOKUP} 谓词
     * 与 {@link #STACK_LOOKUP} 函数给 CuriosCompat 静态方法复用。
     */
    private static final class CuriosHolder {
        /**
         * Caches the getRight lookup for each result class. Optional.empty records a class that
         * lacks the method, because computeIfAbsent stores nothing for a null result and would
         * repeat the lookup on every call.
         */
        private static final Map<Class<?>, Optional<Method>>
                GET_RIGHT = new ConcurrentHashMap<>();

        /**
         * These fields initialize in textual order when the holder first loads, so GET_RIGHT
         * exists before any lambda from resolveStack can run.
         */
        private static final BiPredicate<LivingEntity, Item>
                LOOKUP = resolve();
        private static final BiFunction<LivingEntity, Item, ItemStack>
                STACK_LOOKUP = resolveStack();

        private static BiPredicate<LivingEntity, Item> resolve() {
            try {
                Class<?> apiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
                Object helper = apiClass.getMethod("getCuriosHelper").invoke(null);
                // The method is looked up on the helper's runtime class with the parameter order
                // Item, LivingEntity, which the invoke calls below must match.
                Method findEquipped = helper.getClass()
                        .getMethod("findEquippedCurio",
                                Item.class,
                                LivingEntity.class);
                return (entity, item) -> {
                    try {
                        Object result = findEquipped.invoke(helper, item, entity);
                        // Only a present Optional counts as equipped; any other return value gives
                        // false.
                        return result instanceof Optional<?> o && o.isPresent();
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        return false;
                    }
                };
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // This fallback is used for the whole run when the API class, the helper or the
                // method cannot be obtained.
                return (entity, item) -> false;
            }
        }

        private static BiFunction<LivingEntity, Item, ItemStack>
        resolveStack() {
            try {
                Class<?> apiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
                Object helper = apiClass.getMethod("getCuriosHelper").invoke(null);
                Method findEquipped = helper.getClass()
                        .getMethod("findEquippedCurio",
                                Item.class,
                                LivingEntity.class);
                return (entity, item) -> {
                    try {
                        Object opt = findEquipped.invoke(helper, item, entity);
                        if (opt instanceof Optional<?> o && o.isPresent()) {
                            Object curioResult = o.get();
                            Method m = GET_RIGHT.computeIfAbsent(
                                    curioResult.getClass(),
                                    cls -> {
                                        try {
                                            Method method = cls.getMethod("getRight");
                                            method.setAccessible(true);
                                            return Optional.of(method);
                                        } catch (ReflectiveOperationException | RuntimeException ignored) {
                                            return Optional.empty();
                                        }
                                    }).orElse(null);
                            if (m == null) return ItemStack.f_41583_;
                            Object stack = m.invoke(curioResult);
                            // A null or non-ItemStack result collapses to ItemStack.f_41583_.
                            return (stack instanceof ItemStack is) ? is : ItemStack.f_41583_;
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                    // Reached for an empty Optional, a non-Optional result or a swallowed
                    // exception.
                    return ItemStack.f_41583_;
                };
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return (entity, item) -> ItemStack.f_41583_;
            }
        }
    }
}
