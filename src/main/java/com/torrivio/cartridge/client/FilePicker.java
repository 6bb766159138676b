package com.torrivio.cartridge.client;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * A native file dialog, shown on its own thread so the game keeps running; the picked path is handed back on the
 * game thread.
 */
final class FilePicker {
    /** The folder of the last picked file, where the next dialog opens. */
    private static volatile @Nullable String lastDirectory;
    /**
     * Volatile, because the dialog thread clears it and the game thread reads it.
     */
    private static volatile boolean open;

    private FilePicker() {
    }

    /** Whether a dialog is open; only one is shown at a time. */
    static boolean isOpen() {
        return open;
    }

    static void open(String title, String[] patterns, String description, Consumer<Path> onPicked) {
        show(title, patterns, description, null, onPicked);
    }

    static void save(String title, String defaultName, String[] patterns, String description, Consumer<Path> onPicked) {
        show(title, patterns, description, defaultName, onPicked);
    }

    private static void picked(String result, Consumer<Path> onPicked) {
        var path = Path.of(result);
        // The trailing separator marks the path as a folder. The save dialog appends the default
        // name directly after it.
        if (path.getParent() != null) lastDirectory = path.getParent().toString() + File.separator;
        // The callback always runs on the game thread.
        Minecraft.getInstance().execute(() -> onPicked.accept(path));
    }

    private static void show(String title, String[] patterns, String description, @Nullable String defaultName, Consumer<Path> onPicked) {
        // A request while a dialog is open is dropped, not queued.
        if (open) return;
        open = true;
        var thread = new Thread(() -> {
            try {
                String result;
                try (var stack = MemoryStack.stackPush()) {
                    // The filter strings live on the MemoryStack, so the dialog call must stay
                    // inside this try.
                    var filters = stack.mallocPointer(patterns.length);
                    for (var pattern : patterns) filters.put(stack.UTF8(pattern));
                    filters.flip();
                    result = defaultName == null
                            ? TinyFileDialogs.tinyfd_openFileDialog(title, lastDirectory, filters, description, false)
                            : TinyFileDialogs.tinyfd_saveFileDialog(title, (lastDirectory != null ? lastDirectory : "") + defaultName, filters, description);
                }
                // A cancelled dialog returns null, and onPicked is not called.
                if (result != null) picked(result, onPicked);
            } finally {
                // Cleared in finally, so a failing dialog does not block later ones.
                open = false;
            }
        }, "Cartridge file picker");
        // A daemon thread, so an open dialog does not keep the game from exiting.
        thread.setDaemon(true);
        thread.start();
    }
}
