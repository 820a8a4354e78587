/*
 * The AWS calls of the step plug-ins, made with the AWS SDK for Java v2 on the access key, secret
 * key and region that AwsPluginUtil resolved. The SDK takes its endpoint from the environment
 * (AWS_ENDPOINT_URL or the system property aws.endpointUrl) when one is set. An AWS error ends
 * the step with a StepException that carries AWS's error code and message.
 */
package com.bradaria.plugins.aws.aws

import com.dtolabs.bradaria.core.execution.workflow.steps.StepException
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.awscore.exception.AwsServiceException
import software.amazon.awssdk.core.exception.SdkException
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.autoscaling.AutoScalingClient
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient
import software.amazon.awssdk.services.ec2.Ec2Client
import software.amazon.awssdk.services.ec2.model.LogDestinationType

/**
 * Every public method builds a new SDK client through withClient, makes one call and closes it, so
 * no client outlives a call. The credentials and region set here apply to all of them.
 */
class AwsManager {
    private final StaticCredentialsProvider credentials
    private final Region region

    AwsManager(String accessKeyId, String secretKey, String region) {
        this.credentials = StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId, secretKey))
        this.region = Region.of(region)
    }

    /**
     * The response is ignored. A stream name already used in the group comes back from AWS as
     * ResourceAlreadyExistsException and becomes a StepException.
     */
    void logStreams(String logGroupName, String logStreamName) {
        withClient(CloudWatchLogsClient.builder()) { CloudWatchLogsClient client ->
            client.createLogStream { it.logGroupName(logGroupName).logStreamName(logStreamName) }
        }
    }

    /**
     * Flow logs for the one resourceId always go to CloudWatch Logs under the role ARN.
     * resourceType and trafficType are sent as plain strings for AWS to check.
     */
    String createFlowLogs(String resourceId, String resourceType, String trafficType, String arn, String logGroupName) {
        withClient(Ec2Client.builder()) { Ec2Client client ->
            def response = client.createFlowLogs {
                it.resourceIds(resourceId).resourceType(resourceType).trafficType(trafficType)
                        .logDestinationType(LogDestinationType.CLOUD_WATCH_LOGS).deliverLogsPermissionArn(arn)
                if (logGroupName) {
                    it.logGroupName(logGroupName)
                }
            }
            // AWS reports a resource it could not set up in the unsuccessful list of a normal
            // answer, not as an error. The SDK gives an empty list when there is none, and an
            // empty list is false in Groovy.
            if (response.unsuccessful()) {
                def error = response.unsuccessful()[0].error()
                throw new StepException("${error.code()}: ${error.message()}")
            }
            response.flowLogIds()[0]
        }
    }

    /**
     * minCount and maxCount of 1 ask for exactly one instance, which is the first of the
     * reservation.
     */
    String createResource(String imageId, String instanceType, String subnetId, String securityGroupId, String keyName) {
        withClient(Ec2Client.builder()) { Ec2Client client ->
            def response = client.runInstances {
                it.imageId(imageId).instanceType(instanceType).subnetId(subnetId)
                        .securityGroupIds(securityGroupId).minCount(1).maxCount(1)
                if (keyName) {
                    it.keyName(keyName)
                }
            }
            response.instances()[0].instanceId()
        }
    }

    String createVpcPeeringConnection(String vpcId, String peerVpcId) {
        withClient(Ec2Client.builder()) { Ec2Client client ->
            client.createVpcPeeringConnection { it.vpcId(vpcId).peerVpcId(peerVpcId) }
                    .vpcPeeringConnection().vpcPeeringConnectionId()
        }
    }

    /**
     * as Integer turns '3' into 3 and keeps null as null, and the SDK leaves a null size out of
     * the request. Text that is not a whole number throws NumberFormatException, which withClient
     * does not convert.
     */
    void updateAutoScalingGroup(String autoScalingGroupName, String desiredCapacity, String maxSize, String minSize) {
        withClient(AutoScalingClient.builder()) { AutoScalingClient client ->
            client.updateAutoScalingGroup {
                it.autoScalingGroupName(autoScalingGroupName).desiredCapacity(desiredCapacity as Integer)
                        .maxSize(maxSize as Integer).minSize(minSize as Integer)
            }
        }
    }

    void deleteInstance(String instanceId) {
        withClient(Ec2Client.builder()) { Ec2Client client ->
            client.terminateInstances { it.instanceIds(instanceId) }
        }
    }

    /**
     * The builder is untyped because each SDK client has its own builder type. AwsServiceException
     * must be caught before its superclass SdkException to keep AWS's error code. A StepException
     * thrown by the action passes through unchanged.
     */
    private <T> T withClient(builder, Closure<T> action) throws StepException {
        def client = builder.region(region).credentialsProvider(credentials).build()
        try {
            return action(client)
        } catch (AwsServiceException e) {
            // This gives, for example, 'InvalidInstanceID.NotFound: ...'. Without error details
            // the code reads null and the exception message is used.
            throw new StepException("${e.awsErrorDetails()?.errorCode()}: ${e.awsErrorDetails()?.errorMessage() ?: e.message}", e)
        } catch (SdkException e) {
            throw new StepException(e.message, e)
        } finally {
            client.close()
        }
    }
}
