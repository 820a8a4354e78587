/* Stand-in for the Bradaria workflow host API (not served anywhere): only what the plug-ins call. */
package com.dtolabs.bradaria.core.plugins.configuration

/** One field of a plug-in's form. */
class Property {
    String type
    String name
    String title
    String description
    boolean required
    String defaultValue
    List<String> selectValues
    Map<String, Object> renderingOptions
}
