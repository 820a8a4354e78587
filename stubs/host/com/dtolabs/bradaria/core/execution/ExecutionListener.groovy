/* Stand-in for the Bradaria workflow host API (not served anywhere): only what the plug-ins call. */
package com.dtolabs.bradaria.core.execution

interface ExecutionListener {
    void log(int level, String message, Map eventMeta)
}
