/*
 * Defines a Bradaria workflow step that asks AWS, through AwsManager, to create a peering
 * connection between two VPCs whose ids are entered in the step's configuration. DESCRIPTION
 * declares the credential, region and two required VPC properties. executeStep reads both ids,
 * builds an AwsManager from the configuration and context, calls createVpcPeeringConnection, and
 * brackets that call with two JSON log entries that carry the elapsed time.
 */
package com.bradaria.plugins.aws.plugin

import com.dtolabs.bradaria.core.execution.workflow.steps.StepException
import com.dtolabs.bradaria.core.plugins.Plugin
import com.dtolabs.bradaria.core.plugins.configuration.Describable
import com.dtolabs.bradaria.core.plugins.configuration.Description
import com.dtolabs.bradaria.core.plugins.configuration.PropertyUtil
import com.dtolabs.bradaria.plugins.step.PluginStepContext
import com.dtolabs.bradaria.plugins.step.StepPlugin
import com.dtolabs.bradaria.plugins.util.DescriptionBuilder
import com.bradaria.plugins.aws.aws.AwsManager
import com.bradaria.plugins.aws.util.AwsPluginUtil

import groovy.json.JsonOutput

/**
 * Saved jobs refer to this step by PROVIDER_NAME, so that value must stay stable.
 */
@Plugin(service = "WorkflowStep", name = AwsEnableVpcOrNetworkPeeringPlugin.PROVIDER_NAME)
class AwsEnableVpcOrNetworkPeeringPlugin implements StepPlugin, Describable {
    public static final String PROVIDER_NAME = "aws-enable-vpc-or-network-peering-step"
    public static final String PROVIDER_TITLE = "Aws / EnableVpc / NetworkPeering"
    public static final String PROVIDER_DESCRIPTION = "Enable vpc or network peering for inter region for aws cloud instance"
    public static final String ACCESS_KEY_ID = "accessKeyId"
    public static final String SECRET_KEY = "secretKey"
    public static final String REGION = "region"
    public static final String VPC_ID = "vpcId"
    public static final String PEER_VPC_ID = "peerVpcId"

    static final Map<String, Object> renderingOptionsAuthentication = AwsPluginUtil.getRenderOpt("Credentials", false)
    static final Map<String, Object> renderingOptionsAuthenticationStorage = AwsPluginUtil.getRenderOpt("Credentials", false, false, true)
    static final Map<String, Object> renderingOptionsConfig = AwsPluginUtil.getRenderOpt("RDS instance Properties", false)
    static final Map<String, Object> renderingOptionsConnection = AwsPluginUtil.getRenderOpt("Connection", false)

    /**
     * Created once when the class loads and returned as the same instance on every getDescription
     * call; only the two VPC ids are required.
     */
    static Description DESCRIPTION = DescriptionBuilder.builder()
            .name(PROVIDER_NAME)
            .title(PROVIDER_TITLE)
            .description(PROVIDER_DESCRIPTION)
            .property(PropertyUtil.string(ACCESS_KEY_ID, "access keyID", "Aws Access key ID. Leave blank to set it at project(project.aws.access_key) of framework level(aws.access_key)", false, null, null, null, renderingOptionsAuthentication))
            .property(PropertyUtil.string(SECRET_KEY, "Secret Key", "Aws Secret Key. Leave blank to set it at project(project.aws.secret_key_path) of framework level(aws.secret_key_path)", false, null, null, null, renderingOptionsAuthenticationStorage))
            .property(PropertyUtil.freeSelect(REGION, "Region", "Aws region to chose. Leave blank to set it at project(project.aws.region) of framework level(aws.region)", false, null, AwsPluginUtil.REGIONS, null, null, renderingOptionsConnection))
            .property(PropertyUtil.string(VPC_ID, "Vpc Id", "Enter vpc id", true, null, null, null, renderingOptionsConfig))
            .property(PropertyUtil.string(PEER_VPC_ID, "Peer Vpc Id", "Enter peer vpc id", true, null, null, null, renderingOptionsConfig))
            .build()

    @Override
    public Description getDescription() {
        return DESCRIPTION
    }

    public void executeStep(final PluginStepContext context, final Map<String, Object> configuration)
            throws StepException {

        // The ids are read before authentication; a missing value arrives as null and is handed on
        // as is.
        String vpcId = configuration.get(VPC_ID)
        String peerVpcId = configuration.get(PEER_VPC_ID)
        // Credentials and region are resolved by AwsPluginUtil from the same configuration map and
        // the step context.
        AwsManager manager = AwsPluginUtil.authenticationSettings(configuration, context)
        Map meta = new HashMap()
        meta.put("content-data-type", "application/json")
        Date t1 = new Date()
        def log = new ArrayList()
        // Reusing one list means each message is a one-element JSON array, and the metadata marks
        // it as JSON content.
        log.add([date: t1.format("yyyy/MM/dd HH:mm"), info: "Enabling Vpc or Networking Peering"])
        context.getExecutionContext().getExecutionListener().log(2, JsonOutput.toJson(log),meta)
        // If this call throws, the exception propagates and the closing log entry is skipped.
        manager.createVpcPeeringConnection(vpcId, peerVpcId)
        Date t2 = new Date()
        // Clearing keeps the first entry out of the second message.
        log.clear()
        // The elapsed time is a decimal number of seconds, so 800 ms shows as 0.8, and it covers
        // only the time until the call returned.
        log.add([date: t2.format("yyyy/MM/dd HH:mm"), info: "Enabled Vpc or Network Peering after ${(t2.getTime() - t1.getTime()) / 1000} seconds"])
        context.getExecutionContext().getExecutionListener().log(2, JsonOutput.toJson(log),meta)
    }
}
