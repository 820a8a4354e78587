/* Stand-in for the Bradaria workflow host API (not served anywhere): only what the plug-ins call. */
package com.dtolabs.bradaria.core.execution.workflow.steps

class StepException extends Exception {
    StepException(String message) { super(message) }
    StepException(String message, Throwable cause) { super(message, cause) }
}
