/* Stand-in for the Bradaria workflow host API (not served anywhere): only what the plug-ins call. */
package com.dtolabs.bradaria.plugins.step

import com.dtolabs.bradaria.core.execution.ExecutionContext

interface PluginStepContext {
    ExecutionContext getExecutionContext()
}
