/*
 * Defines a Bradaria workflow step that launches an EC2 instance from the image, instance type,
 * subnet, security group and optional key pair entered in the step's configuration. The static
 * DESCRIPTION declares those properties for the job editor. executeStep builds an AwsManager from
 * the configuration and step context, passes the five values to createResource, and writes one
 * JSON log entry before that call and one after it. Beyond the static descriptors, nothing is kept
 * between runs.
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
 * Jobs select this step by PROVIDER_NAME under the WorkflowStep service, so renaming that constant
 * changes the identifier that saved jobs point to.
 */
@Plugin(service = "WorkflowStep", name = AwsCreateResourcesPlugin.PROVIDER_NAME)
class AwsCreateResourcesPlugin implements StepPlugin, Describable {
    public static final String PROVIDER_NAME = "aws-create-resource-step"
    public static final String PROVIDER_TITLE = "Aws / Create / Resource"
    public static final String PROVIDER_DESCRIPTION = "Create EC2 resource with existing snapshots"
    /**
     * Each key constant serves both as a property name in DESCRIPTION and as the lookup key in
     * executeStep, which keeps the two in step.
     */
    public static final String ACCESS_KEY_ID = "accessKeyId"
    public static final String SECRET_KEY = "secretKey"
    public static final String REGION = "region"
    public static final String IMAGE_ID = "imageId"
    public static final String INSTANCE_TYPE = "instanceType"
    public static final String SUBNET_ID = "subnetId"
    public static final String SECURITY_GROUP_ID = "securityGroupId"
    public static final String KEY_NAME = "keyName"

    static final Map<String, Object> renderingOptionsAuthentication = AwsPluginUtil.getRenderOpt("Credentials", false)
    static final Map<String, Object> renderingOptionsAuthenticationStorage = AwsPluginUtil.getRenderOpt("Credentials", false, false, true)
    static final Map<String, Object> renderingOptionsConfig = AwsPluginUtil.getRenderOpt("RDS instance Properties", false)
    static final Map<String, Object> renderingOptionsConnection = AwsPluginUtil.getRenderOpt("Connection", false)

    /**
     * Built once at class load; image, instance type, subnet and security group are marked
     * required, while credentials, region and key name may be left empty.
     */
    static Description DESCRIPTION = DescriptionBuilder.builder()
            .name(PROVIDER_NAME)
            .title(PROVIDER_TITLE)
            .description(PROVIDER_DESCRIPTION)
            .property(PropertyUtil.string(ACCESS_KEY_ID, "access keyID", "Aws Access key ID. Leave blank to set it at project(project.aws.access_key) of framework level(aws.access_key)", false, null, null, null, renderingOptionsAuthentication))
            .property(PropertyUtil.string(SECRET_KEY, "Secret Key", "Aws Secret Key. Leave blank to set it at project(project.aws.secret_key_path) of framework level(aws.secret_key_path)", false, null, null, null, renderingOptionsAuthenticationStorage))
            .property(PropertyUtil.freeSelect(REGION, "Region", "Aws region to chose. Leave blank to set it at project(project.aws.region) of framework level(aws.region)", false, null, AwsPluginUtil.REGIONS, null, null, renderingOptionsConnection))
            .property(PropertyUtil.string(IMAGE_ID, "Image Id", "Enter the Image Id on which you are basing your new instance.", true, null, null, null, renderingOptionsConfig))
            .property(PropertyUtil.string(INSTANCE_TYPE, "Instance Type", "The instance type. Default: m1.small", true, null, null, null, renderingOptionsConfig))
            .property(PropertyUtil.string(SUBNET_ID, "Subnet Id", "The ID of the subnet to launch the instance into. ", true, null, null, null, renderingOptionsConfig))
            .property(PropertyUtil.string(SECURITY_GROUP_ID, "Security Group Id", "The IDs of the security group.", true, null, null, null, renderingOptionsConfig))
            .property(PropertyUtil.string(KEY_NAME, "Key Name", "The name of the key pair. If you do not specify a key pair, you can't connect to the instance unless you choose an AMI that is configured to allow users another way to log in.", false, null, null, null, renderingOptionsConfig))
            .build()

    @Override
    public Description getDescription() {
        return DESCRIPTION
    }

    public void executeStep(final PluginStepContext context, final Map<String, Object> configuration)
            throws StepException {

        // Authentication runs before any launch value is read or logged, so a failure here ends
        // the step with nothing written to the log.
        AwsManager manager = AwsPluginUtil.authenticationSettings(configuration, context)

        // Each value is taken from the configuration map as is; an empty property arrives as null
        // and is passed on unchanged, which matters mainly for the optional key name.
        String imageId = configuration.get(IMAGE_ID)
        String instanceType = configuration.get(INSTANCE_TYPE)
        String subnetId = configuration.get(SUBNET_ID)
        String securityGroupId = configuration.get(SECURITY_GROUP_ID)
        String keyName = configuration.get(KEY_NAME)
        Map meta = new HashMap()
        meta.put("content-data-type", "application/json")
        Date t1 = new Date()
        // The same list is reused, so each log call serialises exactly one map and emits a
        // one-element JSON array of date and info.
        def log = new ArrayList()
        log.add([date: t1.format("yyyy/MM/dd HH:mm"), info: "Creating Resource"])
        // This entry goes out before the AWS call; if createResource throws, the exception leaves
        // the method and the second entry is never written.
        context.getExecutionContext().getExecutionListener().log(2, JsonOutput.toJson(log),meta)
        manager.createResource(imageId, instanceType, subnetId, securityGroupId, keyName)
        Date t2 = new Date()
        log.clear()
        // Groovy's / on the two long millisecond values yields a decimal, so 2350 ms gives 2.35
        // seconds; the timestamp itself has only minute precision.
        log.add([date: t2.format("yyyy/MM/dd HH:mm"), info: "Creating resource started after ${(t2.getTime() - t1.getTime()) / 1000} seconds"])
        context.getExecutionContext().getExecutionListener().log(2, JsonOutput.toJson(log),meta)
    }
}
