package com.torrivio.cartridge.block;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Where a display block's picture sits. `origin` is one corner; `right` and `down` are the spans
 * to the two adjacent corners, so the plane is origin + x*right + y*down for x,y in [0,1].
 *
 * @param style   a CRT or the flat glass of a panel
 * @param problem text to show instead of a game, or null
 */
public record Screen(Vec3 origin, Vec3 right, Vec3 down, Style style, @Nullable Component problem) {
    public enum Style { CRT, FLAT }

    public double width() {
        return right.length();
    }

    public double height() {
        return down.length();
    }

    public Vec3 center() {
        return origin.add(right.scale(0.5)).add(down.scale(0.5));
    }

    /** The unit normal of the screen plane. */
    public Vec3 normal() {
        // The operand order, down × right, fixes which side the normal points to. Swapping the
        // operands flips it.
        return down.cross(right).normalize();
    }

    /** Letterboxed area for a 4:3 picture: { u, v, width, height }, as fractions of the screen. */
    public double[] picture() {
        return picture(4.0 / 3.0);
    }

    /** Letterboxed area, { u, v, width, height }, for a picture of the given aspect ratio. */
    public double[] picture(double aspect) {
        // Both spans must be non-zero, because the ratios below divide by width and height.
        double w = width();
        double h = height();
        // If the screen is wider than the picture, the bars go left and right. For a 16 by 9
        // screen at 4:3, pw is 9 × 4/3 / 16 = 0.75 and u is 0.125.
        if (w / h > aspect) {
            double pw = h * aspect / w;
            return new double[]{(1 - pw) / 2, 0, pw, 1};
        }
        // Otherwise the bars go above and below. A square screen at 4:3 gives ph = 0.75 and v =
        // 0.125.
        double ph = w / aspect / h;
        return new double[]{0, (1 - ph) / 2, 1, ph};
    }

    /** The text this display shows instead of game video, if any. */
    @Nullable
    public Component problem() {
        return problem;
    }
}
