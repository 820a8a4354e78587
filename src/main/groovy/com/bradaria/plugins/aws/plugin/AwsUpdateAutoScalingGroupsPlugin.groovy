/*
 * Runs a workflow step that applies a new desired capacity, maximum size and minimum size to one
 * named auto scaling group. The static Description declares the credential, region and group
 * settings. executeStep reads the four group values from the step configuration and builds an
 * AwsManager from the configuration and context. It then surrounds the single update call with two
 * JSON log entries, the second of which reports the elapsed time. Nothing is kept between runs
 * except the static description and the rendering maps.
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

@Plugin(service = "WorkflowStep", name = AwsUpdateAutoScalingGroupsPlugin.PROVIDER_NAME)
class AwsUpdateAutoScalingGroupsPlugin implements StepPlugin, Describable  {

    public static final String PROVIDER_NAME = "aws-update-auto-scaling-groups-step"
    public static final String PROVIDER_TITLE = "Aws / Autoscaling / Update / Groups"
    public static final String PROVIDER_DESCRIPTION = "Update auto scaling groups for instances for aws cloud instance"

    public static final String ACCESS_KEY_ID = "accessKeyId"
    public static final String SECRET_KEY = "secretKey"
    public static final String REGION = "region"
    public static final String AUTO_SCALING_GROUP_NAME = "autoScalingGroupName"
    public static final String DESIRED_CAPACITY = "desiredCapacity"
    public static final String MAX_SIZE = "maxSize"
    public static final String MIN_SIZE = "minSize"


    static final Map<String, Object> renderingOptionsAuthentication = AwsPluginUtil.getRenderOpt("Credentials",false)
    /**
     * The secret key has its own rendering map, built with extra flags, kept apart from the access
     * key's map even though both sit in the same Credentials group.
     */
    static final Map<String, Object> renderingOptionsAuthenticationStorage = AwsPluginUtil.getRenderOpt("Credentials",false, false, true)

    static final Map<String, Object> renderingOptionsConfig = AwsPluginUtil.getRenderOpt("RDS instance Properties",false)

    static final Map<String, Object> renderingOptionsConnection = AwsPluginUtil.getRenderOpt("Connection",false)

    /**
     * Built once when the class loads. The access key, secret key and region are optional and may
     * be left blank, while the group name and the three size values are required, so the step
     * cannot be saved without them. Region is a free select: it offers AwsPluginUtil.REGIONS but
     * also accepts typed text.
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

            .property(
            PropertyUtil.string(AUTO_SCALING_GROUP_NAME, "Auto Scaling Group Name",
                    "Name of group to auto scale",
                    true, null, null, null, renderingOptionsConfig)
    )

            .property(
            PropertyUtil.string(DESIRED_CAPACITY, "Desired Capacity",
                    "The desired capacity is the initial capacity of the Auto Scaling group after this operation completes and the capacity it attempts to maintain.",
                    true, null, null, null, renderingOptionsConfig)
    )

            .property(
            PropertyUtil.string(MAX_SIZE, "Max Size",
                    "The maximum size of the Auto Scaling group.",
                    true, null, null, null, renderingOptionsConfig)
    )

            .property(
            PropertyUtil.string(MIN_SIZE, "Min Size",
                    "The minimum size of the Auto Scaling group.",
                    true, null, null, null, renderingOptionsConfig)
    )

            .build()

    @Override
    Description getDescription() {
        return DESCRIPTION
    }

    @Override
    void executeStep(final PluginStepContext context, final Map<String, Object> configuration) throws StepException {
        // The values are read as strings and passed on unchanged. Nothing in this method checks
        // that the three sizes are numeric or that they are ordered relative to each other.
        String autoScalingGroupName = configuration.get(AUTO_SCALING_GROUP_NAME)
        String desiredCapacity = configuration.get(DESIRED_CAPACITY)
        String maxSize = configuration.get(MAX_SIZE)
        String minSize = configuration.get(MIN_SIZE)

        AwsManager manager = AwsPluginUtil.authenticationSettings(configuration,context)

        // Tags each log line written below as JSON content for the execution listener.
        Map meta = new HashMap()
        meta.put("content-data-type", "application/json")
        Date t1 = new Date()
        def log = new ArrayList()
        // The entry is wrapped in a one-element list, so it serialises as a JSON array, and its
        // time is formatted only to the minute.
        log.add([date: t1.format("yyyy/MM/dd HH:mm"), info: "Updating auto scaling groups"])
        context.executionContext.executionListener.log(2, JsonOutput.toJson(log), meta)

        manager.updateAutoScalingGroup(autoScalingGroupName,desiredCapacity,maxSize,minSize)

        Date t2 = new Date()
        // Clearing the list first keeps the second log line to the completion entry alone, rather
        // than repeating the start entry.
        log.clear()
        // Groovy divides the two long millisecond values into a BigDecimal, so a 1500 ms call
        // reports 1.5 seconds rather than 1. The figure covers only the update call, because t1 is
        // taken after the manager is built.
        log.add([date: t2.format("yyyy/MM/dd HH:mm"), info: "Updated auto scaling groups after ${(t2.getTime() - t1.getTime()) / 1000} seconds"])
        context.executionContext.executionListener.log(2, JsonOutput.toJson(log), meta)

    }
}
