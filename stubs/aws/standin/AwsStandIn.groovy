/*
 * Stand-in for AWS (which cannot be reached here): one HTTP endpoint on 127.0.0.1 that answers the
 * six actions the step plug-ins send through the AWS SDK: EC2 and Auto Scaling query requests with
 * XML answers, CloudWatch Logs JSON requests chosen by X-Amz-Target. It keeps what it creates in
 * memory, checks each request by AWS's rules and prints action, access key id and region.
 * Start: java -cp ... standin.AwsStandIn [port]   (port also from env AWS_STANDIN_PORT; default 4566)
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class AwsStandIn {
    final Map<String, String> instances = [:]
    final Map<String, Map> flowLogs = [:]
    final Map<String, Map> peerings = [:]
    final Map<String, Set<String>> logStreams = [:]
    final Map<String, Map> autoScalingGroups = [:]
    /** Each request as [action, accessKeyId, region]. */
    final List<List<String>> requests = []
    private HttpServer server
    private int counter = 0

    static void main(String[] args) {
        int port = (args ? args[0] : System.getenv('AWS_STANDIN_PORT') ?: '4566') as int
        def standIn = new AwsStandIn().start(port)
        println "AWS stand-in listening on http://127.0.0.1:${standIn.port}"
    }

    AwsStandIn start(int port) {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext('/') { HttpExchange exchange -> handle(exchange) }
        server.start()
        this
    }

    int getPort() { server.address.port }

    void stop() { server.stop(0) }

    private synchronized String newId(String prefix) {
        prefix + '-' + String.format('%017x', System.nanoTime() + (++counter))
    }

    private void handle(HttpExchange exchange) {
        String body = exchange.requestBody.getText('UTF-8')
        // Only the key id and region are read from the Authorization header, and the signature is
        // never checked, while AWS rejects a request whose signature does not match.
        def credential = (exchange.requestHeaders.getFirst('Authorization') =~ /Credential=([^\/]*)\/[^\/]*\/([^\/]*)\//)
        String target = exchange.requestHeaders.getFirst('X-Amz-Target')
        Map<String, String> query = target ? [:] : body.split('&').findAll { it }.collectEntries {
            it.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') } + [''] as List
        }
        String action = target ? target.tokenize('.').last() : query.Action
        synchronized (requests) {
            requests << [action, credential ? credential[0][1] : null, credential ? credential[0][2] : null]
        }
        println "${action} accessKeyId=${requests.last()[1]} region=${requests.last()[2]}"
        List answer
        try {
            answer = target ? logs(action, new JsonSlurper().parseText(body ?: '{}') as Map) : queryAction(action, query)
        } catch (AwsError e) {
            answer = target ? [400, JsonOutput.toJson(['__type': e.code, message: e.message])]
                    : [400, errorXml(query.Version == '2011-01-01', e)]
        }
        byte[] bytes = answer[1].toString().getBytes('UTF-8')
        exchange.responseHeaders.add('Content-Type', target ? 'application/x-amz-json-1.1' : 'text/xml')
        exchange.responseHeaders.add('x-amzn-RequestId', UUID.randomUUID().toString())
        exchange.sendResponseHeaders(answer[0] as int, bytes.length)
        exchange.responseBody.withStream { it.write(bytes) }
    }

    private List logs(String action, Map request) {
        if (action != 'CreateLogStream') {
            throw new AwsError('UnknownOperationException', "${action} is not supported")
        }
        if (!request.logGroupName || !request.logStreamName) {
            throw new AwsError('InvalidParameterException', 'logGroupName and logStreamName are required')
        }
        synchronized (logStreams) {
            // A missing log group is created on the fly, while AWS answers
            // ResourceNotFoundException when the log group does not exist.
            Set<String> streams = logStreams.computeIfAbsent(request.logGroupName as String) { new LinkedHashSet<String>() }
            if (!streams.add(request.logStreamName as String)) {
                throw new AwsError('ResourceAlreadyExistsException', 'The specified log stream already exists')
            }
        }
        [200, '{}']
    }

    private synchronized List queryAction(String action, Map<String, String> p) {
        switch (action) {
            case 'RunInstances':
                // Any image, subnet or security group id is taken without lookup, while AWS
                // answers an error such as InvalidAMIID.NotFound for an unknown image.
                require(p, 'ImageId', 'InstanceType')
                String id = newId('i')
                instances[id] = 'running'
                println "  created instance ${id}"
                return [200, ec2(action, "<reservationId>${newId('r')}</reservationId><instancesSet><item><instanceId>${id}</instanceId>" +
                        "<imageId>${p.ImageId}</imageId><instanceType>${p.InstanceType}</instanceType><subnetId>${p.SubnetId ?: ''}</subnetId>" +
                        "<instanceState><code>0</code><name>pending</name></instanceState></item></instancesSet>")]
            case 'TerminateInstances':
                List ids = p.findAll { it.key.startsWith('InstanceId.') }*.value
                ids.each {
                    if (!instances.containsKey(it)) {
                        throw new AwsError('InvalidInstanceID.NotFound', "The instance ID '${it}' does not exist")
                    }
                }
                String items = ids.collect {
                    // The terminated instance is dropped from the map at once, while AWS keeps
                    // listing a terminated instance for a while.
                    instances.remove(it)
                    "<item><instanceId>${it}</instanceId><currentState><code>32</code><name>shutting-down</name></currentState></item>"
                }.join()
                return [200, ec2(action, "<instancesSet>${items}</instancesSet>")]
            case 'CreateFlowLogs':
                require(p, 'ResourceId.1', 'ResourceType', 'TrafficType')
                oneOf('ResourceType', p.ResourceType, ['VPC', 'Subnet', 'NetworkInterface'])
                oneOf('TrafficType', p.TrafficType, ['ACCEPT', 'REJECT', 'ALL'])
                String id = newId('fl')
                flowLogs[id] = [resourceId: p['ResourceId.1'], resourceType: p.ResourceType, trafficType: p.TrafficType,
                                role: p.DeliverLogsPermissionArn, logGroupName: p.LogGroupName]
                return [200, ec2(action, "<flowLogIdSet><item>${id}</item></flowLogIdSet><unsuccessful/>")]
            case 'CreateVpcPeeringConnection':
                require(p, 'VpcId', 'PeerVpcId')
                String id = newId('pcx')
                peerings[id] = [vpcId: p.VpcId, peerVpcId: p.PeerVpcId]
                return [200, ec2(action, "<vpcPeeringConnection><vpcPeeringConnectionId>${id}</vpcPeeringConnectionId>" +
                        "<requesterVpcInfo><vpcId>${p.VpcId}</vpcId></requesterVpcInfo><accepterVpcInfo><vpcId>${p.PeerVpcId}</vpcId></accepterVpcInfo>" +
                        "<status><code>initiating-request</code></status></vpcPeeringConnection>")]
            case 'UpdateAutoScalingGroup':
                require(p, 'AutoScalingGroupName')
                // An unknown group starts from all-zero sizes, while AWS answers ValidationError
                // when the group name is not found.
                Map group = (autoScalingGroups[p.AutoScalingGroupName] ?: [min: 0, max: 0, desired: 0]).clone() as Map
                if (p.MinSize) group.min = p.MinSize as int
                if (p.MaxSize) group.max = p.MaxSize as int
                if (p.DesiredCapacity) group.desired = p.DesiredCapacity as int
                if (group.min > group.max || group.desired < group.min || group.desired > group.max) {
                    throw new AwsError('ValidationError', "Desired capacity:${group.desired} must be between the specified min size:${group.min} and max size:${group.max}")
                }
                autoScalingGroups[p.AutoScalingGroupName] = group
                return [200, "<UpdateAutoScalingGroupResponse xmlns=\"http://autoscaling.amazonaws.com/doc/2011-01-01/\">" +
                        "<ResponseMetadata><RequestId>${UUID.randomUUID()}</RequestId></ResponseMetadata></UpdateAutoScalingGroupResponse>"]
            default:
                throw new AwsError('InvalidAction', "The action ${action} is not valid for this web service.")
        }
    }

    private static String ec2(String action, String content) {
        "<${action}Response xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"><requestId>${UUID.randomUUID()}</requestId>${content}</${action}Response>"
    }

    private static String errorXml(boolean autoScaling, AwsError e) {
        String error = "<Error><Type>Sender</Type><Code>${e.code}</Code><Message>${e.message}</Message></Error>"
        autoScaling ? "<ErrorResponse>${error}<RequestId>${UUID.randomUUID()}</RequestId></ErrorResponse>"
                : "<Response><Errors>${error}</Errors><RequestID>${UUID.randomUUID()}</RequestID></Response>"
    }

    private static void require(Map<String, String> p, String... names) {
        names.each {
            if (!p[it]) {
                throw new AwsError('MissingParameter', "The request must contain the parameter ${it}")
            }
        }
    }

    private static void oneOf(String name, String value, List<String> allowed) {
        if (!(value in allowed)) {
            throw new AwsError('InvalidParameterValue', "Invalid value '${value}' for ${name}. Valid values: ${allowed.join(', ')}")
        }
    }

    static class AwsError extends RuntimeException {
        final String code

        AwsError(String code, String message) {
            super(message)
            this.code = code
        }
    }
}
