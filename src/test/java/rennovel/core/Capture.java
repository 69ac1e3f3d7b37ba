/*
 * Builds a Renderer through a dynamic proxy that records the arguments of every call to one named
 * method and answers every other call with a default value, so batching code can be tested without
 * GL.
 */
package rennovel.core;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** A Renderer that keeps the arguments of every call to the one method named. */
final class Capture {
    final List<Object[]> calls = new ArrayList<>();
    final Renderer renderer;

    Capture(String method) {
        renderer = (Renderer) Proxy.newProxyInstance(Renderer.class.getClassLoader(), new Class<?>[] {Renderer.class},
                (proxy, m, args) -> {
                    if (m.getName().equals(method)) {
                        // The argument array and a float array in the second slot are both copied,
                        // because callers may refill the same buffer after the call returns.
                        Object[] copy = args.clone();
                        if (copy[1] instanceof float[]) {
                            copy[1] = ((float[]) copy[1]).clone();
                        }
                        calls.add(copy);
                    }
                    // Returns 0 or false for primitive return types, because returning null from a
                    // proxy for a method that returns int or boolean would fail on unboxing.
                    return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
                });
    }

    float[] data(int call) {
        return (float[]) calls.get(call)[1];
    }
}
