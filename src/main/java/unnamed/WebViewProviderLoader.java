/*
 * Finds the WebView package's support-library glue and builds a provider from its factory.
 * ProviderHolder does this once, when the class is first initialized. loadProviderFactory finds
 * the WebView class loader, loads the glue class and calls its static factory method, and the
 * result is wrapped in a boundary proxy inside ProviderImpl. If the glue class is missing,
 * ProviderFallback(6) is used instead.
 */
package unnamed;

import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public final class WebViewProviderLoader {
    public static final class ProviderHolder {

        public static final WebViewProviderBoundary provider;

        static {
            WebViewProviderBoundary chosen;
            try {
                InvocationHandler providerFactory = WebViewProviderLoader.loadProviderFactory();
                WebViewProviderFactoryBoundaryInterface webViewProviderFactoryBoundaryInterface = ReflectionProxy.createProxy(WebViewProviderFactoryBoundaryInterface.class, providerFactory);
                ProviderImpl providerImpl = new ProviderImpl();
                providerImpl.factory = webViewProviderFactoryBoundaryInterface;
                chosen = providerImpl;
            } catch (IllegalAccessException e) {
                // Other reflection failures escape the static initializer. The first access then
                // fails with ExceptionInInitializerError and later accesses fail with
                // NoClassDefFoundError.
                throw new RuntimeException(e);
            } catch (InvocationTargetException e2) {
                throw new RuntimeException(e2);
            } catch (ClassNotFoundException unused) {
                chosen = new ProviderFallback(6);
            } catch (NoSuchMethodException e3) {
                throw new RuntimeException(e3);
            }
            provider = chosen;
        }
    }

    public static InvocationHandler loadProviderFactory() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ClassLoader webViewClassLoader;
        // API 28 and later expose the WebView class loader directly. Older releases get it from
        // the class of the object returned by the hidden static getFactory, which is reached by
        // reflection.
        if (Build.VERSION.SDK_INT >= 28) {
            webViewClassLoader = WebView.getWebViewClassLoader();
        } else {
            Object objInvoke;
            try {
                Method method = WebView.class.getDeclaredMethod("getFactory", null);
                method.setAccessible(true);
                objInvoke = method.invoke(null, null);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e2) {
                throw new RuntimeException(e2);
            } catch (IllegalAccessException e3) {
                throw new RuntimeException(e3);
            }
            webViewClassLoader = objInvoke.getClass().getClassLoader();
        }
        // The false flag loads the class without running its static initializer, and
        // createWebViewProviderFactory is then called statically.
        Class<?> cls = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, webViewClassLoader);
        return (InvocationHandler) cls.getDeclaredMethod("createWebViewProviderFactory", null).invoke(null, null);
    }
}
