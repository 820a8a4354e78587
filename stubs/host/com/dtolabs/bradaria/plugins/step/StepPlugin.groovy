/* Stand-in for the Bradaria workflow host API (not served anywhere): only what the plug-ins call. */
package com.dtolabs.bradaria.plugins.step

import com.dtolabs.bradaria.core.execution.workflow.steps.StepException

interface StepPlugin {
    void executeStep(PluginStepContext context, Map<String, Object> configuration) throws StepException
}
