// Stand-in for YACL's Dimension: a widget's rectangle.
package dev.isxander.yacl3.api.utils;

public record Dimension<T extends Number>(T x, T y, T width, T height) {
    public static Dimension<Integer> ofInt(int x, int y, int width, int height) {
        return new Dimension<>(x, y, width, height);
    }

    public int xLimit() {
        return x.intValue() + width.intValue();
    }

    public int yLimit() {
        return y.intValue() + height.intValue();
    }

    public boolean isPointInside(double px, double py) {
        return px >= x.doubleValue() && px < xLimit() && py >= y.doubleValue() && py < yLimit();
    }
}
