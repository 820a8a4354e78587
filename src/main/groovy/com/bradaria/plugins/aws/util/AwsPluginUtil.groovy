/*
 * Shared parts of the AWS step plug-ins: the rendering options of their form fields, the region
 * names offered by their Region field, and the AwsManager built from the credentials and region
 * that a step run resolves from its fields, the project properties and the framework properties.
 */
package com.bradaria.plugins.aws.util

import com.dtolabs.bradaria.core.execution.workflow.steps.StepException
import com.dtolabs.bradaria.plugins.step.PluginStepContext
import com.bradaria.plugins.aws.aws.AwsManager

class AwsPluginUtil {

    public static final List<String> REGIONS = [
            'us-east-1', 'us-east-2', 'us-west-1', 'us-west-2', 'af-south-1', 'ap-east-1', 'ap-south-1',
            'ap-south-2', 'ap-southeast-1', 'ap-southeast-2', 'ap-southeast-3', 'ap-southeast-4',
            'ap-northeast-1', 'ap-northeast-2', 'ap-northeast-3', 'ca-central-1', 'ca-west-1',
            'eu-central-1', 'eu-central-2', 'eu-west-1', 'eu-west-2', 'eu-west-3', 'eu-north-1',
            'eu-south-1', 'eu-south-2', 'il-central-1', 'me-south-1', 'me-central-1', 'sa-east-1'
    ].asImmutable()

    /**
     * Rendering options of a form field: the group it is shown in, whether that group starts
     * collapsed (secondary), whether the value is masked as a password, and whether the field
     * holds a key-storage path, which the form fills with a key-storage picker.
     */
    static Map<String, Object> getRenderOpt(String groupName, boolean secondary, boolean password = false, boolean storage = false) {
        Map<String, Object> options = [groupName: groupName]
        if (secondary) {
            options.put('grouping', 'secondary')
        }
        if (password) {
            options.put('displayType', 'PASSWORD')
        }
        if (storage) {
            options.put('selectionAccessor', 'STORAGE_PATH')
            options.put('storage-path-root', 'keys')
        }
        return options
    }

    /**
     * Resolves the access key id, the key-storage path of the secret key and the region, each from
     * the step's field, else the project property project.aws.*, else the framework property
     * aws.*, reads the secret from key storage and returns the AwsManager for them.
     */
    static AwsManager authenticationSettings(Map configuration, PluginStepContext context) throws StepException {
        def executionContext = context.getExecutionContext()
        Map<String, String> project = executionContext.getProjectProperties() ?: [:]
        Map<String, String> framework = executionContext.getFrameworkProperties() ?: [:]
        def resolve = { String field, String key ->
            [configuration?.get(field), project.get('project.aws.' + key), framework.get('aws.' + key)]
                    .collect { it?.toString()?.trim() }.find { it }
        }
        String accessKeyId = resolve('accessKeyId', 'access_key')
        String secretKeyPath = resolve('secretKey', 'secret_key_path')
        String region = resolve('region', 'region')

        List<String> missing = []
        if (!accessKeyId) {
            missing << 'access key id (accessKeyId, project.aws.access_key or aws.access_key)'
        }
        if (!secretKeyPath) {
            missing << 'secret key path (secretKey, project.aws.secret_key_path or aws.secret_key_path)'
        }
        if (!region) {
            missing << 'region (region, project.aws.region or aws.region)'
        }
        if (missing) {
            throw new StepException('Missing AWS ' + missing.join(', '))
        }
        byte[] secret = executionContext.getStorageTree()?.readContent(secretKeyPath)
        if (secret == null) {
            throw new StepException("No secret key stored in key storage at ${secretKeyPath}")
        }
        return new AwsManager(accessKeyId, new String(secret, 'UTF-8').trim(), region)
    }
}
