// Stand-in for Jade's common (server-data) registration; nothing the mod calls on it.
package snownee.jade.api;

public interface IWailaCommonRegistration {
}
