/*
 * Registers, on the client, a tooltip provider that adds a personality line for maid entities. It
 * tries a compiled call first, then reflection over a fixed list of method signatures.
 * registerClient loads the maid class by name, then passes one shared failure list through
 * tryDirectCall and tryReflectiveCall. Each failed attempt appends a description to that list, and
 * the first success flags JadeRegistration and returns. When both fail, logGiveUp turns the
 * collected failures and the available register methods into one warning, and nothing is thrown.
 * Every catch goes through rethrowIfFatal, so only exceptions and linkage errors are swallowed.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.IPersonalityData;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.client.ClientEvents;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade 联动插件入口：向 Jade 客户端注册表注册本模组的实体组件提供者，
 * 在准心指向女仆时，于 Jade 的提示框里追加一行性格文本。
 *
 * <p>只读取已有的公共数据接口 {@link PersonalityLogic} 与 {@link IPersonalityData}
 * （经 {@link PersonalityCapabilities#orNull(LivingEntity)} 取值），不写任何字段。
 * {@link WailaPlugin} 注解使 Jade 在它自己的扫描阶段发现本插件类。</p>
 *
 * <p>注册策略：
 * <ol>
 *   <li>先直接调用 {@code registerEntityComponent(IEntityComponentProvider, Class)}，注册到女仆实体类。</li>
 *   <li>失败时用反射按已知候选签名挑一个存在且参数类型兼容的重载再调用。</li>
 *   <li>以上都失败时不抛异常，只写一行详细日志后放弃（女仆头顶的性格自绘不受影响）。</li>
 * </ol>
 * 成功注册后通过 {@link JadeRegistration#markRegistered()} 记录。</p>
 */
@WailaPlugin("touhou_little_maid_personality")
public final class JadeIntegration implements IWailaPlugin {

    /** 本插件实体提供者在 Jade 中的唯一标识符（UID）。 */
    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid_personality", "personality");

    private static final Logger LOGGER = LoggerFactory.getLogger(JadeIntegration.class);

    /** 女仆实体类的全限定名。位于可选依赖中，故不直接 import，而是运行期按名加载。 */
    private static final String MAID_CLASS_NAME = "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid";

    /** 直接调用路径在失败记录中使用的签名描述，同时也是反射兜底的首个候选。 */
    private static final String CANDIDATE_KNOWN =
            "registerEntityComponent(snownee.jade.api.IComponentProvider, java.lang.Class)";

    /** 反射兜底时依次尝试的 registerEntityComponent 候选签名；
     *  首个存在且逐参数类型兼容（{@code Class#isAssignableFrom}）的重载即被使用。 */
    private static final String[] CANDIDATE_SIGNATURES = {
            CANDIDATE_KNOWN,
            "registerEntityComponent(snownee.jade.api.IEntityComponentProvider, java.lang.Class)",
            "registerEntityComponent(snownee.jade.api.IToggleableProvider, java.lang.Class)",
            "registerEntityComponent(snownee.jade.api.IJadeProvider, java.lang.Class)",
            // 泛型擦除形态 (Object, Class) 列在最末。
            "registerEntityComponent(java.lang.Object, java.lang.Class)"
    };

    /**
     * Called by Jade with its client registration object; it never throws on a missing class or
     * overload, so a mismatch only costs the tooltip line.
     */
    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // One provider instance is shared by both attempts, so the reflective path registers the
        // same object the direct call would have.
        PersonalityComponentProvider provider = new PersonalityComponentProvider();
        Class<?> entityClass = resolveMaidClass();
        // Without the maid class there is no target to register against, so the method stops
        // before any attempt and the failure list is never created.
        if (entityClass == null) {
            LOGGER.warn("Jade 联动：找不到女仆实体类 {}，放弃注册本模组的人格组件；"
                            + "头顶性格显示继续由本模组自绘（不影响任何功能）。Jade 版本：{}",
                    MAID_CLASS_NAME, jadeVersion());
            return;
        }

        // Filled in order by both attempts and by findUsableOverload and parseSignature; logGiveUp
        // numbers the entries from 1 in this order.
        List<String> failures = new ArrayList<>();

        // 1) 直接调用 registerEntityComponent(IEntityComponentProvider, Class)。
        if (tryDirectCall(registration, provider, entityClass, failures)) {
            // Sets the volatile flag; the early return keeps the reflective path from registering
            // a second time.
            JadeRegistration.markRegistered();
            return;
        }

        // 2) 反射兜底：按候选签名挑选存在且逐参兼容的重载再调用。
        if (tryReflectiveCall(registration, provider, entityClass, failures)) {
            JadeRegistration.markRegistered();
            return;
        }

        // 3) 都不行：写详细日志后放弃，不抛异常。
        logGiveUp(registration, failures);
    }

    // =====================================================================
    // 第一路：直接调用 registerEntityComponent(IEntityComponentProvider, Class<? extends Entity>)。
    // 链接错误（如 NoSuchMethodError）被捕获并记录，随后转入第二路。
    // =====================================================================
    private static boolean tryDirectCall(IWailaClientRegistration registration,
                                         Object provider,
                                         Class<?> entityClass,
                                         List<String> failures) {
        // If the class is not an Entity subclass, asSubclass throws ClassCastException. If the
        // compiled method is absent at runtime, the JVM raises NoSuchMethodError, a LinkageError.
        // Both reach the catch and are recorded rather than rethrown.
        try {
            registration.registerEntityComponent(
                    (IEntityComponentProvider) provider,
                    entityClass.asSubclass(Entity.class));
            return true;
        } catch (Throwable t) {
            rethrowIfFatal(t);
            failures.add("直调 " + CANDIDATE_KNOWN + " → " + describeThrowable(t));
            return false;
        }
    }

    // =====================================================================
    // 第二路：反射兜底（按已知候选组合挑可用重载 + 逐参兼容性校验，再反射调用）。
    // =====================================================================
    private static boolean tryReflectiveCall(IWailaClientRegistration registration,
                                             Object provider,
                                             Class<?> entityClass,
                                             List<String> failures) {
        // A null result means every candidate was skipped; the per-candidate reasons are already
        // in failures, and one summary entry is added after them.
        Method method = findUsableOverload(registration, provider, entityClass, failures);
        if (method == null) {
            failures.add("反射探测：IWailaClientRegistration 上没有任何可用的 registerEntityComponent 重载");
            return false;
        }
        try {
            // The entity class is passed raw because the chosen overload's second parameter was
            // checked to accept a Class object. Exceptions from the target arrive wrapped in
            // InvocationTargetException, which describeThrowable unwraps.
            Object result = method.invoke(registration, provider, entityClass);
            // Only an explicit Boolean false counts as rejection; a void method returns null,
            // which falls through to success.
            if (result instanceof Boolean ok && !ok) {
                failures.add(method + " → 返回 false（方法在，但这次注册被拒绝）");
                return false;
            }
            return true;
        } catch (Throwable t) {
            rethrowIfFatal(t);
            failures.add(method + " → " + describeThrowable(t));
            return false;
        }
    }

    private static Method findUsableOverload(IWailaClientRegistration registration,
                                         Object provider,
                                         Class<?> entityClass,
                                         List<String> failures) {
        // Candidates are tried in array order, so the first match wins and the (Object, Class)
        // form is reached only after the more specific ones are missing or incompatible.
        for (String candidate : CANDIDATE_SIGNATURES) {
            Class<?>[] params = parseSignature(candidate, failures);
            if (params == null) {
                continue;
            }
            Method method;
            try {
                // getMethod matches exact parameter types among public methods, inherited ones
                // included, on the runtime class of the registration object, not on the interface.
                method = registration.getClass().getMethod("registerEntityComponent", params);
            } catch (NoSuchMethodException ignored) {
                failures.add(candidate + " → 不存在该方法（NoSuchMethodException）");
                continue;
            } catch (Throwable t) {
                rethrowIfFatal(t);
                failures.add(candidate + " → 反射查找失败：" + describeThrowable(t));
                continue;
            }
            Class<?>[] actual = method.getParameterTypes();
            if (actual.length != 2) {
                failures.add(candidate + " → 实际参数个数为 " + actual.length + "，不支持");
                continue;
            }
            // Guards against invoking an overload whose first parameter the provider does not
            // implement. For example, a found (IToggleableProvider, Class) overload is rejected
            // unless the provider class implements that interface, while (Object, Class) always
            // passes this test.
            if (!actual[0].isAssignableFrom(provider.getClass())) {
                failures.add(candidate + " → 第 1 参 " + actual[0].getName()
                        + " 无法接收 " + provider.getClass().getName());
                continue;
            }
            // The second argument is passed as a Class instance, so the parameter type must be
            // Class itself or a supertype such as Object.
            if (!actual[1].isAssignableFrom(Class.class)) {
                failures.add(candidate + " → 第 2 参 " + actual[1].getName() + " 无法接收实体 Class 对象");
                continue;
            }
            return method;
        }
        return null;
    }

    /** 把内部候选签名（{@code (类型,类型,…)} 形式）解析为参数类型数组；解析不了/任一类型找不到就返回 null。 */
    private static Class<?>[] parseSignature(String signature, List<String> failures) {
        // Example: for "registerEntityComponent(java.lang.Object, java.lang.Class)" the text
        // between the first '(' and last ')' is split on commas and trimmed into
        // "java.lang.Object" and "java.lang.Class", each then loaded with Class.forName.
        int l = signature.indexOf('(');
        int r = signature.lastIndexOf(')');
        if (l < 0 || r <= l) {
            failures.add(signature + " → 内部候选写法无法解析（括号不匹配）");
            return null;
        }
        String[] names = signature.substring(l + 1, r).split(",");
        Class<?>[] result = new Class<?>[names.length];
        for (int i = 0; i < names.length; i++) {
            String typeName = names[i].trim();
            try {
                // A Jade interface absent from the running version throws ClassNotFoundException
                // here, so the whole candidate is dropped rather than only that parameter.
                result[i] = Class.forName(typeName);
            } catch (Throwable t) {
                rethrowIfFatal(t);
                failures.add(signature + " → 参数类型 " + typeName + " 在本环境不存在："
                        + describeThrowable(t));
                return null;
            }
        }
        return result;
    }

    // =====================================================================
    // 辅助：解析女仆实体类（不 import 以免无 maid 时在加载期链接失败）。
    // =====================================================================
    private static Class<?> resolveMaidClass() {
        try {
            // Loading by name keeps this class linkable when the maid mod is not installed;
            // ClassNotFoundException and linkage errors are both turned into null.
            return Class.forName(MAID_CLASS_NAME);
        } catch (Throwable t) {
            rethrowIfFatal(t);
            return null;
        }
    }

    private static String jadeVersion() {
        try {
            // Reports "unknown" both when no mod with id "jade" is loaded and when the lookup
            // throws a non-fatal error; used only in log text.
            return ModList.get().getModContainerById("jade")
                    .map(c -> c.getModInfo().getVersion().toString())
                    .orElse("unknown");
        } catch (Throwable t) {
            rethrowIfFatal(t);
            return "unknown";
        }
    }

    private static void logGiveUp(IWailaClientRegistration registration, List<String> failures) {
        StringBuilder sb = new StringBuilder();
        sb.append("Jade 联动注册失败：")
                .append("Jade ").append(jadeVersion())
                .append(" 上找不到本模组能用的实体组件注册入口（目标实体 ")
                .append(MAID_CLASS_NAME).append("）。")
                .append("已尝试的签名与结果：");
        if (failures.isEmpty()) {
            sb.append("（无记录）");
        } else {
            // With two failures this yields "[1] first；[2] second"; the separator is skipped only
            // before the first entry.
            for (int i = 0; i < failures.size(); i++) {
                sb.append(i == 0 ? "" : "；").append("[").append(i + 1).append("] ").append(failures.get(i));
            }
        }
        sb.append("。")
                .append("目标版本的 IWailaClientRegistration 实际提供的方法：")
                .append(describeAvailableRegisterMethods(registration))
                .append("。")
                .append("建议：确认 Jade 版本与 1.21.1 NeoForge 端匹配（本模组编译期对齐 15.10.6），")
                .append("或把上面这段日志反馈给模组作者以补充新的注册签名。")
                .append("本次不做任何注册，已回退为女仆头顶自绘（性格显示不受影响）。");
        // The whole report goes out as one warning line.
        LOGGER.warn(sb.toString());
    }

    /** 枚举当前环境名字含 register 与 Entity 的公开方法，供日志报告用（不影响注册行为）。 */
    private static String describeAvailableRegisterMethods(IWailaClientRegistration registration) {
        try {
            StringBuilder sb = new StringBuilder();
            // The name test is case-sensitive and needs both substrings, so
            // registerEntityComponent matches while a lowercase "entity" name would not;
            // parameters are listed by simple name.
            for (Method m : registration.getClass().getMethods()) {
                String name = m.getName();
                if (name.contains("register") && name.contains("Entity")) {
                    if (sb.length() > 0) {
                        sb.append("，");
                    }
                    sb.append(m.getName()).append("(");
                    Class<?>[] params = m.getParameterTypes();
                    for (int i = 0; i < params.length; i++) {
                        sb.append(i == 0 ? "" : ", ").append(params[i].getSimpleName());
                    }
                    sb.append(")");
                }
            }
            return sb.length() == 0 ? "（没有任何名字含 register+Entity 的公开方法）" : sb.toString();
        } catch (Throwable t) {
            rethrowIfFatal(t);
            return "（无法枚举：" + describeThrowable(t) + "）";
        }
    }

    private static void rethrowIfFatal(Throwable t) {
        // VirtualMachineError, such as OutOfMemoryError, always propagates.
        if (t instanceof VirtualMachineError vme) {
            throw vme;
        }
        // Other Errors also propagate, but LinkageError subtypes like NoSuchMethodError and
        // NoClassDefFoundError return to the caller, which records them as ordinary version
        // mismatches.
        if (t instanceof Error e && !(t instanceof LinkageError)) {
            throw e;
        }
    }

    private static String describeThrowable(Throwable t) {
        // Reflective calls wrap the real failure, so the cause's class and message are shown
        // instead of the wrapper's.
        if (t instanceof InvocationTargetException ite && ite.getCause() != null) {
            Throwable cause = ite.getCause();
            return cause.getClass().getName() + ": " + cause.getMessage();
        }
        // A null message leaves only the class name, avoiding a trailing ": null".
        return t.getClass().getName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
    }

    /**
     * 本模组自己的 Jade 实体提供者：面对女仆时往提示框里加一行性格文本。
     *
     * <p>只有在「是女仆 + 本地玩家佩戴眼镜 + 两次性格掷骰都已生成」时才追加。</p>
     */
    private static final class PersonalityComponentProvider implements IEntityComponentProvider {
        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            // Non-living entities and living entities that are not maids both return before any
            // client state is read.
            if (!(accessor.getEntity() instanceof LivingEntity living) || !TouhouLittleMaidPersonality.isMaid(living)) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            // player is null when no world is loaded; the line is shown only to a player wearing
            // glasses.
            if (mc.player == null || !ClientEvents.isWearingGlasses(mc.player)) {
                return;
            }
            IPersonalityData data = PersonalityCapabilities.orNull(living);
            // A negative roll means that roll has not been generated yet, so a maid with only one
            // roll shows nothing.
            if (data == null || data.getFirstRoll() < 0 || data.getSecondRoll() < 0) {
                return;
            }
            // 用已有接口 PersonalityLogic.personalityComponent(first, second) 组一行文字。
            tooltip.add(Component.translatable(
                    "touhou_little_maid_personality.personality.label",
                    PersonalityLogic.personalityComponent(data.getFirstRoll(), data.getSecondRoll())));
        }

        @Override
        public ResourceLocation getUid() {
            // Every instance reports the same constant UID, which Jade uses to identify this
            // provider.
            return UID;
        }
    }
}
