// Stand-in for the Jade tooltip being built: lines are added to it.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

public interface ITooltip {
    void add(Component line);
}
