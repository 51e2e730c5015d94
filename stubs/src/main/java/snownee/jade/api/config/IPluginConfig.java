// Stand-in for Jade's per-plugin settings; nothing the mod calls on it.
package snownee.jade.api.config;

public interface IPluginConfig {
}
