/*
 * Defines a Bradaria workflow step that passes a configured log group name and log stream name to
 * AwsManager.logStreams and reports progress to the execution log. Bradaria reads the static
 * DESCRIPTION through getDescription to build the step form, then calls executeStep with the
 * entered values. executeStep builds an AwsManager from the configuration and step context through
 * AwsPluginUtil.authenticationSettings. It logs a JSON message before the call and another after
 * it with the elapsed time.
 */
package com.bradaria.plugins.aws.plugin

import com.dtolabs.bradaria.core.execution.workflow.steps.StepException
import com.dtolabs.bradaria.core.plugins.Plugin
import com.dtolabs.bradaria.core.plugins.configuration.Describable
import com.dtolabs.bradaria.core.plugins.configuration.Description
import com.dtolabs.bradaria.core.plugins.configuration.PropertyUtil
import com.dtolabs.bradaria.plugins.ServiceNameConstants
import com.dtolabs.bradaria.plugins.step.PluginStepContext
import com.dtolabs.bradaria.plugins.step.StepPlugin
import com.dtolabs.bradaria.plugins.util.DescriptionBuilder
import com.bradaria.plugins.aws.aws.AwsManager
import com.bradaria.plugins.aws.util.AwsPluginUtil

import groovy.json.JsonOutput

/**
 * Registers the class as a workflow step provider under PROVIDER_NAME, the same identifier given
 * to DescriptionBuilder.name below.
 */
@Plugin(name = AwsCloudAuditTrailLogsPlugin.PROVIDER_NAME, service = ServiceNameConstants.WorkflowStep)
class AwsCloudAuditTrailLogsPlugin implements StepPlugin, Describable {
    public static final String PROVIDER_NAME = 'aws-cloud-audit-trail-step'
    public static final String PROVIDER_TITLE = 'Aws / Cloud / Audit / Trail / Logs'
    public static final String PROVIDER_DESCRIPTION = 'Cloud/Audit/Trail logs monitoring for AWS Cloud Instance'

    /**
     * These keys name the form properties and are also the keys executeStep reads from the
     * configuration map, so the two must stay identical.
     */
    public static final String ACCESS_KEY_ID = 'accessKeyId'
    public static final String SECRET_KEY = 'secretKey'
    public static final String REGION = 'region'
    public static final String LOG_GROUP_NAME = 'logGroupName'
    public static final String LOG_STREAM_NAME = 'logStreamName'

    static final Map<String, Object> renderingOptionsAuthentication = AwsPluginUtil.getRenderOpt("Credentials", false)
    /**
     * Uses the same "Credentials" group as the access key but passes extra flags to getRenderOpt,
     * which gives the secret key field its own rendering options.
     */
    static final Map<String, Object> renderingOptionsAuthenticationStorage = AwsPluginUtil.getRenderOpt("Credentials", false,false, true)
    static final Map<String,Object> renderingOptionsConfig = AwsPluginUtil.getRenderOpt("RDS instance Properties",false)
    static final Map<String,Object> renderingOptionsConnection = AwsPluginUtil.getRenderOpt("Connection",false)

    /**
     * Only the log group and log stream properties are marked required; the access key, secret key
     * and region may be left blank in the form.
     */
    static Description DESCRIPTION = DescriptionBuilder.builder()
            .name(PROVIDER_NAME)
            .title(PROVIDER_TITLE)
            .description(PROVIDER_DESCRIPTION)
            .property(PropertyUtil.string(
                    ACCESS_KEY_ID, "access keyID",
                    "Aws Access key ID. Leave blank to set it at project(project.aws.access_key) of framework level(aws.access_key)",
                    false,
                    null,
                    null,
                    null,
                    renderingOptionsAuthentication
            ))
            .property(PropertyUtil.string(
                    SECRET_KEY, "Secret Key",
                    "Aws Secret Key. Leave blank to set it at project(project.aws.secret_key_path) of framework level(aws.secret_key_path)",
                    false,
                    null,
                    null,
                    null,
                    renderingOptionsAuthenticationStorage
            ))
            .property(PropertyUtil.freeSelect(
                    REGION,
                    "Region",
                    "Aws region to chose. Leave blank to set it at project(project.aws.region) of framework level(aws.region)",
                    false,
                    null,
                    AwsPluginUtil.REGIONS,
                    null,
                    null,
                    renderingOptionsConnection
            ))
            .property(PropertyUtil.string(
                    LOG_GROUP_NAME,
                    "Log Group Name",
                    "Enter log group name",
                    true,
                    null,
                    null,
                    null,
                    renderingOptionsConfig
            ))
            .property(PropertyUtil.string(
                    LOG_STREAM_NAME,
                    "Log Stream Name",
                    "Enter log stream name",
                    true,
                    null,
                    null,
                    null,
                    renderingOptionsConfig
            ))
            .build()

    Description getDescription() {
        return DESCRIPTION
    }

    void executeStep(PluginStepContext context, Map<String, Object> configuration) throws StepException {
        // Configuration values arrive as Object, and Groovy converts them to String on assignment.
        String logGroupName = configuration.get(LOG_GROUP_NAME)
        String logStreamName = configuration.get(LOG_STREAM_NAME)


        // The manager is built before anything is logged, so an exception here ends the step
        // before the first message appears.
        AwsManager manager = AwsPluginUtil.authenticationSettings(configuration, context)

        // This metadata marks each logged payload as JSON, matching the JsonOutput text passed
        // with it.
        Map meta = new HashMap()
        meta.put("content-data-type", "application/json")

        // t1 serves both as the timestamp of the first message and as the start of the
        // elapsed-time measurement.
        Date t1 = new Date()
        def log = new ArrayList()
        log.add([date: t1.format("yyyy/MM/dd HH:mm"), info: "Log Stream Requesting"])
        // log level 2 (info)
        context.getExecutionContext().getExecutionListener().log(2, JsonOutput.toJson(log), meta)
        // The elapsed time reported below covers only this call.
        manager.logStreams(logGroupName, logStreamName)
        Date t2 = new Date()
        // The same list is reused, and clearing it makes the second message the only entry in the
        // JSON array.
        log.clear()
        // Groovy's "/" on the millisecond difference gives a decimal, not a truncated integer. For
        // example, a 1500 ms difference is reported as 1.5 seconds.
        log.add([date:t2.format("yyyy/MM/dd HH:mm"),info:"Log stream requested after ${(t2.getTime()-t1.getTime())/1000} seconds"])
        context.getExecutionContext().getExecutionListener().log(2, JsonOutput.toJson(log), meta)

    }
}
