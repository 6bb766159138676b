// Stand-in for NeoForge's RegisterPayloadHandlersEvent: posted on the mod buses for mods to declare payloads.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    /**
     * Ignores the version, unlike NeoForge.
     */
    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(); }
}
