/*
 * Runs the six AWS step plug-ins end to end through the host Runner over the classes in
 * target/classes, with the SDK pointed at a local AwsStandIn, and checks the printed output, the
 * exit code and what AwsStandIn recorded. Each test gets a fresh temp base folder with framework
 * properties, a project property and the framework secret file. The AwsStandIn server is shared by
 * all tests, so its maps and request log build up across them; a test compares against counts or
 * key sets it took before its own run.
 */
package com.bradaria.plugins.aws

import com.dtolabs.bradaria.runner.Runner
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import standin.AwsStandIn

import static org.junit.Assert.*

/** Runs the six steps through the host runner against the AWS stand-in. */
class AwsStepsTest {
    static AwsStandIn aws
    File base
    ByteArrayOutputStream output

    @BeforeClass
    static void startAws() {
        // Port 0 lets the system choose a free port, which is read back through aws.port. Setting
        // aws.endpointUrl before any client is built sends every SDK call in these tests to this
        // server.
        aws = new AwsStandIn().start(0)
        System.setProperty('aws.endpointUrl', "http://127.0.0.1:${aws.port}")
    }

    @AfterClass
    static void stopAws() {
        aws.stop()
    }

    @Before
    void newBase() {
        base = File.createTempDir()
        // The framework file gives all three settings, and the project file overrides only the
        // access key. A run without credential fields therefore uses AKIAPROJECT,
        // keys/aws/framework and us-east-1.
        write('etc/framework.properties', 'aws.access_key=AKIAFRAMEWORK\naws.secret_key_path=keys/aws/framework\naws.region=us-east-1\n')
        write('projects/demo/etc/project.properties', 'project.aws.access_key=AKIAPROJECT\n')
        write('keys/aws/framework', 'framework-secret\n')
    }

    private void write(String path, String text) {
        File file = new File(base, path)
        file.parentFile.mkdirs()
        file.text = text
    }

    private int run(String... args) {
        output = new ByteArrayOutputStream()
        // target/classes is a folder, so Runner reads META-INF/MANIFEST.MF from it. Each run gets
        // a new buffer, so out holds only the last run, and the Runner's exit code (0, 1 or 2) is
        // returned.
        new Runner(new File('target/classes'), base, 'demo', new PrintStream(output, true)).run(args as List)
    }

    private String getOut() { output.toString() }

    @Test
    void listsTheSixPluginsAndDescribesTheirForms() {
        assertEquals(0, run('list'))
        assertEquals(6, out.readLines().size())
        assertTrue(out.contains('aws-vm-delete-step\tWorkflowNodeStep\tAws / VM / Delete'))
        assertEquals(0, run('describe', 'aws-create-resource-step'))
        assertTrue(out.contains('imageId\tImage Id\trequired\tgroup=RDS instance Properties'))
        assertTrue(out.contains('secretKey\tSecret Key\toptional\tgroup=Credentials\tkey-storage'))
        assertTrue(out.contains('values=us-east-1,us-east-2'))
    }

    @Test
    void createsLogStream() {
        assertEquals(out, 0, run('run', 'aws-cloud-audit-trail-step', 'logGroupName=app', 'logStreamName=audit'))
        assertTrue(out.contains('Log stream requested after'))
        assertTrue(aws.logStreams.app.contains('audit'))
    }

    @Test
    void createsFlowLogs() {
        assertEquals(out, 0, run('run', 'aws-configure-vpc-logs-instance-groups-step', 'resourceId=vpc-flow', 'resourceType=VPC',
                'trafficType=REJECT', 'arn=arn:aws:iam::1:role/flow', 'logGroupName=flows'))
        assertTrue(aws.flowLogs.values().contains([resourceId: 'vpc-flow', resourceType: 'VPC', trafficType: 'REJECT',
                                                   role: 'arn:aws:iam::1:role/flow', logGroupName: 'flows']))
    }

    @Test
    void runsInstanceThenDeletesItOnItsNode() {
        // The instance map is shared across tests, so a copy of its keys taken first lets the set
        // difference find the one new id.
        Set before = new HashSet(aws.instances.keySet())
        assertEquals(out, 0, run('run', 'aws-create-resource-step', 'imageId=ami-1', 'instanceType=t3.micro', 'subnetId=subnet-1', 'securityGroupId=sg-1'))
        String id = (aws.instances.keySet() - before).first()
        assertEquals(out, 0, run('run', 'aws-vm-delete-step', '--node', 'web1', "instanceId=${id}"))
        assertTrue(out.contains('VM delete request submitted successfully'))
        assertFalse(aws.instances.containsKey(id))
    }

    @Test
    void requestsVpcPeering() {
        assertEquals(out, 0, run('run', 'aws-enable-vpc-or-network-peering-step', 'vpcId=vpc-a', 'peerVpcId=vpc-b'))
        assertTrue(aws.peerings.values().contains([vpcId: 'vpc-a', peerVpcId: 'vpc-b']))
    }

    @Test
    void updatesAutoScalingGroup() {
        assertEquals(out, 0, run('run', 'aws-update-auto-scaling-groups-step', 'autoScalingGroupName=web', 'desiredCapacity=3', 'maxSize=5', 'minSize=2'))
        assertEquals([min: 2, max: 5, desired: 3], aws.autoScalingGroups.web)
    }

    @Test
    void credentialsComeFromFieldsElseProjectElseFrameworkWithSecretFromKeyStorage() {
        run('run', 'aws-enable-vpc-or-network-peering-step', 'vpcId=vpc-a', 'peerVpcId=vpc-b')
        // With no credential fields, the key comes from the project file and the region from the
        // framework file.
        assertEquals(['CreateVpcPeeringConnection', 'AKIAPROJECT', 'us-east-1'], aws.requests.last())

        write('keys/aws/field', 'field-secret')
        assertEquals(out, 0, run('run', 'aws-enable-vpc-or-network-peering-step', 'vpcId=vpc-a', 'peerVpcId=vpc-b',
                'accessKeyId=AKIAFIELD', 'secretKey=keys/aws/field', 'region=eu-west-3'))
        assertEquals(['CreateVpcPeeringConnection', 'AKIAFIELD', 'eu-west-3'], aws.requests.last())

        int requests = aws.requests.size()
        // There is no file at keys/aws/none, so readContent returns null and the step fails before
        // any AWS request; the unchanged request count shows this.
        assertEquals(1, run('run', 'aws-enable-vpc-or-network-peering-step', 'vpcId=vpc-a', 'peerVpcId=vpc-b', 'secretKey=keys/aws/none'))
        assertTrue(out.contains('Failed: No secret key stored in key storage at keys/aws/none'))
        assertEquals(requests, aws.requests.size())
    }

    @Test
    void failsNamingEverySettingThatIsMissing() {
        // With both property files gone, Runner gives empty maps, so all three settings are
        // missing and all are named in one message.
        new File(base, 'etc/framework.properties').delete()
        new File(base, 'projects/demo/etc/project.properties').delete()
        assertEquals(1, run('run', 'aws-vm-delete-step', '--node', 'web1', 'instanceId=i-1'))
        assertTrue(out, out.contains('Failed: Missing AWS access key id') && out.contains('secret key path') && out.contains('region (region'))
    }

    @Test
    void refusesBlankRequiredFieldsBeforeCallingAws() {
        int requests = aws.requests.size()
        // 'maxSize= ' is blank after trimming and minSize is absent. Both runs are refused by the
        // Runner before the plug-in runs.
        assertEquals(1, run('run', 'aws-update-auto-scaling-groups-step', 'autoScalingGroupName=web', 'desiredCapacity=3', 'maxSize= '))
        assertTrue(out.contains('Refused: required fields are blank: maxSize, minSize'))
        assertEquals(1, run('run', 'aws-vm-delete-step'))
        assertEquals(requests, aws.requests.size())
    }

    @Test
    void awsErrorsFailTheStepWithAwsMessage() {
        // The first run may create the stream. The second must fail, and no success message may be
        // printed.
        run('run', 'aws-cloud-audit-trail-step', 'logGroupName=app', 'logStreamName=twice')
        assertEquals(1, run('run', 'aws-cloud-audit-trail-step', 'logGroupName=app', 'logStreamName=twice'))
        assertTrue(out.contains('Failed: ResourceAlreadyExistsException'))
        assertFalse(out.contains('Log stream requested after'))

        // 'Accept' is not among the upper-case values AwsStandIn accepts.
        assertEquals(1, run('run', 'aws-configure-vpc-logs-instance-groups-step', 'resourceId=vpc-1', 'resourceType=VPC', 'trafficType=Accept', 'arn=a'))
        assertTrue(out.contains('Failed: InvalidParameterValue'))

        // A desired capacity of 9 exceeds the max size of 5, whatever the web group held before.
        assertEquals(1, run('run', 'aws-update-auto-scaling-groups-step', 'autoScalingGroupName=web', 'desiredCapacity=9', 'maxSize=5', 'minSize=2'))
        assertTrue(out.contains('Failed: ValidationError'))

        assertEquals(1, run('run', 'aws-vm-delete-step', '--node', 'web1', 'instanceId=i-missing'))
        assertTrue(out.contains('Failed: InvalidInstanceID.NotFound'))
    }
}
