// Stand-in for FML's IExtensionPoint: something a mod hands the loader or game, found by its class.
package net.neoforged.fml;

public interface IExtensionPoint {
}
