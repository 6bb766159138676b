// Stand-in for Minecraft's RandomSource.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Minecraft's interface declares many more draws than this one.
     */
    int nextInt();

    static RandomSource create() {
        Random random = new Random();
        return random::nextInt;
    }
}
