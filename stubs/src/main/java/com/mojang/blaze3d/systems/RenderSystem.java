// Stand-in for Blaze3D's RenderSystem: knows the render thread.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static volatile Thread renderThread;

    /** The calling thread becomes the render thread (the client's game thread). */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        // Before initRenderThread every thread counts here; the game's RenderSystem then answers
        // false.
        return renderThread == null || Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }
}
