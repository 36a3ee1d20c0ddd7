/*
 * Joins this app's boundary interfaces to the WebView package's objects, which live in another
 * class loader: createProxy makes an interface proxy over a handler, and handlerFor makes a handler
 * that calls the target's public method of the same name and parameter count.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class ReflectionProxy {

    public static <T> T createProxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    public static InvocationHandler handlerFor(Object target) {
        return (proxy, method, args) -> {
            int count = args == null ? 0 : args.length;
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method.getName()) && m.getParameterCount() == count) {
                    // The target may be a class that is not public, such as an anonymous one.
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            }
            throw new NoSuchMethodException(method.getName());
        };
    }
}
