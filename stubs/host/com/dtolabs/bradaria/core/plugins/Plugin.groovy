/* Stand-in for the Bradaria workflow host API (not served anywhere): only what the plug-ins call. */
package com.dtolabs.bradaria.core.plugins

import java.lang.annotation.*

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@interface Plugin {
    String name()
    String service()
}
