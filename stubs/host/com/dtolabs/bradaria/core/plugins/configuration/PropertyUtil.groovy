/* Stand-in for the Bradaria workflow host API (not served anywhere): only what the plug-ins call. */
package com.dtolabs.bradaria.core.plugins.configuration

class PropertyUtil {
    /**
     * Drops validator and scope, which the host's PropertyUtil keeps on the Property it returns.
     */
    static Property string(String name, String title, String description, boolean required, String defaultValue,
                           Object validator, Object scope, Map<String, Object> renderingOptions) {
        new Property(type: 'String', name: name, title: title, description: description, required: required,
                defaultValue: defaultValue, renderingOptions: renderingOptions)
    }

    static Property freeSelect(String name, String title, String description, boolean required, String defaultValue,
                               List<String> selectValues, Object validator, Object scope, Map<String, Object> renderingOptions) {
        new Property(type: 'FreeSelect', name: name, title: title, description: description, required: required,
                defaultValue: defaultValue, selectValues: selectValues, renderingOptions: renderingOptions)
    }
}
