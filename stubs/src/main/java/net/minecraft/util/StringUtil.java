// Stand-in for Minecraft's StringUtil.
package net.minecraft.util;

public final class StringUtil {
    /** Drops what chat does not allow: the section sign, control characters and DEL. */
    public static String filterText(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray())
            if (c != '\u00a7' && c >= ' ' && c != 127) out.append(c);
        return out.toString();
    }
}
