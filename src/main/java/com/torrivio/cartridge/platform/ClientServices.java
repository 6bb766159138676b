package com.torrivio.cartridge.platform;

/** Entry point for client-only services. */
public final class ClientServices {

    /**
     * Resolved when this class initializes. With no provider registered, the load throws and the
     * class fails to initialize.
     */
    public static final ClientEvents EVENTS = Services.load(ClientEvents.class);

    private ClientServices() {}
}
