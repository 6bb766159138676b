// Stand-in for YACL's Binding: where an option's value is read from and written to.
package dev.isxander.yacl3.api;

import java.util.function.Consumer;
import java.util.function.Supplier;

public interface Binding<T> {
    void setValue(T value);

    T getValue();

    /**
     * def is dropped here; YACL keeps it as defaultValue().
     */
    static <T> Binding<T> generic(T def, Supplier<T> getter, Consumer<T> setter) {
        return new Binding<>() {
            public void setValue(T value) {
                setter.accept(value);
            }

            public T getValue() {
                return getter.get();
            }
        };
    }
}
