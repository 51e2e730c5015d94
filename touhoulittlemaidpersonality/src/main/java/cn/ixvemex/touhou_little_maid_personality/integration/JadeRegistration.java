package cn.ixvemex.touhou_little_maid_personality.integration;

/**
 * 记录 Jade 联动是否真正注册上了：只反映 {@link JadeIntegration#registerClient}
 * 最终有没有成功调用一个实体组件注册入口。
 *
 * <p>它本身不碰任何游戏/Jade API，只是一个纯标记。</p>
 */
public final class JadeRegistration {

    /**
     * volatile so a read on another thread sees the flag set during Jade's registration.
     */
    private static volatile boolean registered = false;

    private JadeRegistration() {}

    /** 由 {@link JadeIntegration#registerClient} 在注册成功后调用。 */
    public static void markRegistered() {
        // Only ever set to true; nothing resets it.
        registered = true;
    }

    /** Jade 联动是否注册成功。 */
    public static boolean isRegistered() {
        return registered;
    }
}
