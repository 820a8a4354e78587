/*
 * Provides a Bradaria workflow step that creates VPC flow logs for a subnet, network interface or
 * VPC. The static DESCRIPTION declares the credential, region and flow-log properties the step
 * editor shows. At run time executeStep reads the flow-log settings, gets an AwsManager from
 * AwsPluginUtil.authenticationSettings, and passes the settings to createFlowLogs. Before and
 * after that call it sends the execution listener a one-entry JSON array with a timestamp, and the
 * second entry reports the elapsed time.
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
 * The name here is PROVIDER_NAME, the same constant DESCRIPTION uses, so the registered provider
 * and its description share one identifier.
 */
@Plugin(service = "WorkflowStep", name = AwsConfigureVpcLogsInstancePlugin.PROVIDER_NAME)

public class AwsConfigureVpcLogsInstancePlugin implements StepPlugin, Describable {
    public static final String PROVIDER_NAME = 'aws-configure-vpc-logs-instance-groups-step'
    public static final String PROVIDER_TITLE = 'Aws / Configure / Vpc / Logs / Instance / Groups'
    public static final String PROVIDER_DESCRIPTION = 'Configure Vpc/Flow logs for AWS Cloud Instance'

    public static final String ACCESS_KEY_ID = 'accessKeyId'
    public static final String SECRET_KEY = 'secretKey'
    public static final String REGION = 'region'

    public static final String RESOURCE_ID = 'resourceId'
    public static final String RESOURCE_TYPE = 'resourceType'
    public static final String TRAFFIC_TYPE = 'trafficType'
    public static final String ARN = 'arn'
    public static final String LOG_GROUP_NAME = 'logGroupName'

    static final Map<String,Object> renderingOptionsAuthentication = AwsPluginUtil.getRenderOpt('Credentials',false)

    static final Map<String,Object> renderingOptionsAuthenticationStorage = AwsPluginUtil.getRenderOpt('Credentials',false,false,true)

    static final Map<String,Object> renderingOptionsConfig=AwsPluginUtil.getRenderOpt('RDS instance Properties',false)

    static final Map<String,Object> renderingOptionsConnection=AwsPluginUtil.getRenderOpt('Connection',false)

    /**
     * Built once when the class loads. Resource id, resource type, traffic type and ARN are
     * required. Log group name, credentials and region are optional, and their descriptions say
     * blank credentials and region are taken from project or framework settings.
     */
    static Description DESCRIPTION = DescriptionBuilder.builder()
            .name(PROVIDER_NAME)
            .title(PROVIDER_TITLE)
            .description(PROVIDER_DESCRIPTION)
            .property(PropertyUtil.string(ACCESS_KEY_ID, 'access keyID', 'Aws Access key ID. Leave blank to set it at project(project.aws.access_key) of framework level(aws.access_key)',
                    false, null, null, null, renderingOptionsAuthentication))
            .property(PropertyUtil.string(SECRET_KEY, 'Secret Key', 'Aws Secret Key. Leave blank to set it at project(project.aws.secret_key_path) of framework level(aws.secret_key_path)',
                    false, null, null, null, renderingOptionsAuthenticationStorage))
            .property(PropertyUtil.freeSelect(REGION, 'Region', 'Aws region to chose. Leave blank to set it at project(project.aws.region) of framework level(aws.region)',
                    false, null, AwsPluginUtil.REGIONS, null, null, renderingOptionsConnection))
            .property(PropertyUtil.string(RESOURCE_ID, 'Resource Id', 'The ID of the subnet, network interface, or VPC for which you want to create a flow log',
                    true, null,null, null,renderingOptionsConfig))
            .property(PropertyUtil.string(RESOURCE_TYPE, 'Resource Type', 'Enter the resource type (VPC, Subnet, NetworkInterface)',
                    true, null,null, null, renderingOptionsConfig))
            .property(PropertyUtil.string(TRAFFIC_TYPE, 'Traffic Type', 'Enter the traffic type (Accept, Reject, All)',
                    true, null,null, null, renderingOptionsConfig))
            .property(PropertyUtil.string(ARN, 'Arn', 'The ARN for the IAM role that permits Amazon EC2 to publish flow logs to a CloudWatch Logs log group in your account',
                    true, null,null, null, renderingOptionsConfig))
            .property(PropertyUtil.string(LOG_GROUP_NAME, 'Log Group Name', 'The name of a new or existing CloudWatch Logs log group where Amazon EC2 publishes your flow logs',
                    false, null,null, null, renderingOptionsConfig))
            .build()

    @Override
    public Description getDescription() {
        return DESCRIPTION
    }

    @Override
    void executeStep(
            final PluginStepContext context,
            final Map<String, Object> configuration
    ) throws StepException {

        // Values go into String variables without checks, and resource and traffic type are not
        // compared with the values listed in their descriptions by this step.
        String resourceId= configuration.get(RESOURCE_ID)
        String resourceType = configuration.get(RESOURCE_TYPE)
        String trafficType = configuration.get(TRAFFIC_TYPE)
        String arn = configuration.get(ARN)
        String logGroupName = configuration.get(LOG_GROUP_NAME)

        // The whole configuration and the step context are passed, so authentication can use the
        // optional credential and region fields together with execution settings.
        AwsManager manager = AwsPluginUtil.authenticationSettings(configuration, context)

        // Marks each log message as JSON so the listener receives it tagged as structured content
        // rather than plain text.
        Map meta=new HashMap()
        meta.put("content-data-type", "application/json")

        Date t1 = new Date()
        def log = []
        log.add(['date': t1.format('yyyy/MM/dd HH:mm'), 'info': 'Configuring Vpc logs'])
        context.getExecutionContext().getExecutionListener().log(2, JsonOutput.toJson(log),meta)

        // If this call throws, the exception leaves executeStep and the completion entry below is
        // never logged.
        manager.createFlowLogs(resourceId, resourceType, trafficType, arn, logGroupName)

        Date t2 = new Date()
        // Clearing the list makes the second message carry only the completion entry, not the
        // start entry again.
        log.clear()
        // Elapsed time is the millisecond difference divided by 1000. Groovy division of the two
        // longs gives a decimal, so 2500 ms is reported as 2.5 seconds.
        log.add(['date': t2.format('yyyy/MM/dd HH:mm'), 'info': "Configured Vpc logs after ${(t2.getTime() - t1.getTime()) / 1000} seconds"])
        context.getExecutionContext().getExecutionListener().log(2, JsonOutput.toJson(log), meta)


    }
}
