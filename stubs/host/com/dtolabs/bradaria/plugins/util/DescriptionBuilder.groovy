/* Stand-in for the Bradaria workflow host API (not served anywhere): only what the plug-ins call. */
package com.dtolabs.bradaria.plugins.util

import com.dtolabs.bradaria.core.plugins.configuration.Description
import com.dtolabs.bradaria.core.plugins.configuration.Property

class DescriptionBuilder {
    private final Description description = new Description()

    static DescriptionBuilder builder() { new DescriptionBuilder() }

    DescriptionBuilder name(String name) { description.name = name; this }

    DescriptionBuilder title(String title) { description.title = title; this }

    DescriptionBuilder description(String text) { description.description = text; this }

    DescriptionBuilder property(Property property) { description.properties << property; this }

    Description build() { description }
}
