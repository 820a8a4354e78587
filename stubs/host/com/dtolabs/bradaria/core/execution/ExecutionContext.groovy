/* Stand-in for the Bradaria workflow host API (not served anywhere): only what the plug-ins call. */
package com.dtolabs.bradaria.core.execution

import com.dtolabs.bradaria.core.storage.StorageTree

interface ExecutionContext {
    ExecutionListener getExecutionListener()
    Map<String, String> getFrameworkProperties()
    Map<String, String> getProjectProperties()
    StorageTree getStorageTree()
}
