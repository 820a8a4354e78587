/* Stand-in for the Bradaria workflow host API (not served anywhere): only what the plug-ins call. */
package com.dtolabs.bradaria.core.plugins.configuration

/** The form the host shows for a plug-in. */
class Description {
    String name
    String title
    String description
    List<Property> properties = []
}
