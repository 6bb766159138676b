// Stand-in for Minecraft's MutableComponent: a Component that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import org.jetbrains.annotations.Nullable;

public final class MutableComponent implements Component {
    @Nullable private final String text;
    @Nullable private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** The literal text, or null for a translatable one. */
    @Nullable public String text() { return text; }
    /** The translation key, or null for a literal. */
    @Nullable public String key() { return key; }
    public Object[] args() { return args; }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(Style style) { return setStyle(style); }
    public MutableComponent withStyle(UnaryOperator<Style> change) { return setStyle(change.apply(style)); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    public MutableComponent append(Component part) {
        siblings.add(part);
        return this;
    }

    public MutableComponent append(String part) { return append(Component.literal(part)); }

    @Override
    public MutableComponent plainCopy() { return new MutableComponent(text, key, args); }

    @Override
    public MutableComponent copy() {
        MutableComponent out = plainCopy().setStyle(style);
        out.siblings.addAll(siblings);
        return out;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : format(Language.getInstance().getOrDefault(key)));
        for (Component part : siblings) out.append(part.getString());
        return out.toString();
    }

    /** Fills %s (and %d), %n$s and %% as the game's translations do; a broken pattern shows as written. */
    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            int end = i + 1, index = -1;
            while (end < pattern.length() && Character.isDigit(pattern.charAt(end))) end++;
            if (end > i + 1 && end < pattern.length() && pattern.charAt(end) == '$') {
                index = Integer.parseInt(pattern.substring(i + 1, end)) - 1;
                end++;
            } else {
                end = i + 1;
            }
            char type = end < pattern.length() ? pattern.charAt(end) : 0;
            if (type == '%' && index < 0) {
                out.append('%');
            } else if (type == 's' || type == 'd') {
                int at = index >= 0 ? index : next++;
                if (at >= args.length) return pattern;
                out.append(args[at] instanceof Component part ? part.getString() : String.valueOf(args[at]));
            } else {
                return pattern;
            }
            i = end;
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
                && Arrays.equals(args, c.args) && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), style, siblings); }

    /**
     * Minecraft's toString describes the contents, style and siblings for debugging; this stub
     * returns the text from getString.
     */
    @Override
    public String toString() { return getString(); }
}
