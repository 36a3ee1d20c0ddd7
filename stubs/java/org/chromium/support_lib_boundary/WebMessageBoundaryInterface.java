// Stands in for the WebView support library boundary interface of that name, which is not on Maven Central.
package org.chromium.support_lib_boundary;

public interface WebMessageBoundaryInterface {
    String getData();
}
