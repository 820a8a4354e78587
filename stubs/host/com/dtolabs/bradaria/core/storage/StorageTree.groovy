/* Stand-in for the Bradaria workflow host API (not served anywhere): only what the plug-ins call. */
package com.dtolabs.bradaria.core.storage

/** The host's key storage. */
interface StorageTree {
    /** The stored content at a key-storage path such as keys/aws/secret, or null when none is stored. */
    byte[] readContent(String path)
}
