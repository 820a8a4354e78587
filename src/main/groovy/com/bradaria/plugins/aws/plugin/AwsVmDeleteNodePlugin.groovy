/*
 * Runs once for each target node in a workflow and asks AWS to delete the instance whose id is
 * stored on that node. executeNodeStep builds an AwsManager from the optional credential and
 * region settings, reads the node's instanceId attribute and passes it to the manager's delete
 * call. It logs one JSON entry before the call and one after, the second with the elapsed time.
 * The step has no instance-specific fields, so the node alone decides which instance is targeted.
 */
package com.bradaria.plugins.aws.plugin

import com.dtolabs.bradaria.core.common.INodeEntry
import com.dtolabs.bradaria.core.execution.workflow.steps.StepException
import com.dtolabs.bradaria.core.plugins.Plugin
import com.dtolabs.bradaria.core.plugins.configuration.Describable
import com.dtolabs.bradaria.core.plugins.configuration.Description
import com.dtolabs.bradaria.core.plugins.configuration.PropertyUtil
import com.dtolabs.bradaria.plugins.step.NodeStepPlugin
import com.dtolabs.bradaria.plugins.step.PluginStepContext
import com.dtolabs.bradaria.plugins.util.DescriptionBuilder
import com.bradaria.plugins.aws.aws.AwsManager
import com.bradaria.plugins.aws.util.AwsPluginUtil

import groovy.json.JsonOutput

/**
 *
 * Delete an Aws VM
 *
 */

@Plugin(service = "WorkflowNodeStep", name = AwsVmDeleteNodePlugin.PROVIDER_NAME)

class AwsVmDeleteNodePlugin implements NodeStepPlugin, Describable {

    public static final String PROVIDER_NAME = "aws-vm-delete-step"
    public static final String PROVIDER_TITLE = "Aws / VM / Delete"
    public static final String PROVIDER_DESCRIPTION = "Delete an Aws Virtual Machine"

    public static final String ACCESS_KEY_ID = "accessKeyId"
    public static final String SECRET_KEY = "secretKey"
    public static final String REGION = "region"

    static final Map<String, Object> renderingOptionsAuthentication = AwsPluginUtil.getRenderOpt("Credentials",false)
    static final Map<String, Object> renderingOptionsAuthenticationStorage = AwsPluginUtil.getRenderOpt("Credentials",false, false, true)

    static final Map<String, Object> renderingOptionsConfig = AwsPluginUtil.getRenderOpt("VM Properties",false)

    static final Map<String, Object> renderingOptionsConnection = AwsPluginUtil.getRenderOpt("Connection",false)

    /**
     * All three properties are optional, so the step can run with nothing set and rely on the
     * project or framework fallback named in each property's help text.
     */
    static Description DESCRIPTION = DescriptionBuilder.builder()
            .name(PROVIDER_NAME)
            .title(PROVIDER_TITLE)
            .description(PROVIDER_DESCRIPTION)
            .property(
            PropertyUtil.string(ACCESS_KEY_ID, "access keyID",
                    "Aws Access key ID. Leave blank to set it at project(project.aws.access_key) of framework level(aws.access_key)",
                    false, null, null, null, renderingOptionsAuthentication)
    )

            .property(
            PropertyUtil.string(SECRET_KEY, "Secret Key",
                    "Aws Secret Key. Leave blank to set it at project(project.aws.secret_key_path) of framework level(aws.secret_key_path)",
                    false, null, null, null, renderingOptionsAuthenticationStorage)
    )
            .property(
            PropertyUtil.freeSelect(REGION, "Region",
                    "Aws region to chose. Leave blank to set it at project(project.aws.region) of framework level(aws.region)",
                    false, null, AwsPluginUtil.REGIONS, null,null, renderingOptionsConnection )
    )
            .build()

    @Override
    Description getDescription() {
        return DESCRIPTION
    }

    /**
     * Delete the VM of the node
     * @param context
     * @param configuration
     * @param node
     * @throws StepException
     */
    @Override
    void executeNodeStep(final PluginStepContext context, final Map<String, Object> configuration, final INodeEntry node) throws StepException {

        AwsManager manager = AwsPluginUtil.authenticationSettings(configuration, context)

        // The instance id comes only from the node's instanceId attribute. A node without that
        // attribute yields null, which is passed to the delete call unchanged.
        String instanceId = node.getAttributes().get("instanceId")

        Map meta = new HashMap()
        meta.put("content-data-type", "application/json")
        // The start time is taken after the manager is built and the attribute is read, so neither
        // counts toward the reported duration.
        Date t1 = new Date()
        def log = new ArrayList()
        log.add([date: t1.format("yyyy/MM/dd HH:mm"), info: "Deleting VM"])
        context.executionContext.executionListener.log(2, JsonOutput.toJson(log), meta)

        // This single call is the whole action for a node. Running the step across many nodes
        // issues one delete per node, each with its own pair of log lines.
        manager.deleteInstance(instanceId)

        Date t2 = new Date()
        log.clear()
        // The elapsed seconds time only the delete call and are divided as a BigDecimal, so 2300
        // ms shows as 2.3. The message reports the request as submitted.
        log.add([date: t2.format("yyyy/MM/dd HH:mm"), info: "VM delete request submitted successfully after ${(t2.getTime() - t1.getTime()) / 1000} seconds"])
        context.executionContext.executionListener.log(2, JsonOutput.toJson(log), meta)
    }
}
