/* Stand-in for the Bradaria workflow host API (not served anywhere): only what the plug-ins call. */
package com.dtolabs.bradaria.plugins.step

import com.dtolabs.bradaria.core.common.INodeEntry
import com.dtolabs.bradaria.core.execution.workflow.steps.StepException

interface NodeStepPlugin {
    void executeNodeStep(PluginStepContext context, Map<String, Object> configuration, INodeEntry node) throws StepException
}
