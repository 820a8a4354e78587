/*
 * Stand-in for the Bradaria workflow host's part in running step plug-ins (the host itself is not
 * served anywhere): loads the plug-in classes named in the plug-in jar's manifest, shows their
 * forms, checks required fields, builds the step context from a host base folder and runs a step.
 *   list | describe <provider> | run <provider> key=value ... [--node NAME attr=value ...]
 * System properties: bradaria.plugins (plug-in jar), bradaria.base (base folder, with
 * etc/framework.properties, projects/<project>/etc/project.properties and keys/<path> files),
 * bradaria.project (project name).
 */
package com.dtolabs.bradaria.runner

import com.dtolabs.bradaria.core.common.INodeEntry
import com.dtolabs.bradaria.core.execution.ExecutionContext
import com.dtolabs.bradaria.core.execution.ExecutionListener
import com.dtolabs.bradaria.core.execution.workflow.steps.StepException
import com.dtolabs.bradaria.core.plugins.Plugin
import com.dtolabs.bradaria.core.plugins.configuration.Description
import com.dtolabs.bradaria.core.storage.StorageTree
import com.dtolabs.bradaria.plugins.step.NodeStepPlugin
import com.dtolabs.bradaria.plugins.step.PluginStepContext
import java.util.jar.Manifest

class Runner {
    final File base
    final String project
    final PrintStream out
    /** provider name -> plug-in class */
    final Map<String, Class> providers = new TreeMap<>()

    Runner(File plugins, File base, String project, PrintStream out) {
        this.base = base
        this.project = project
        this.out = out
        def loader = new URLClassLoader([plugins.toURI().toURL()] as URL[], Runner.classLoader)
        URL manifestUrl = plugins.isDirectory() ? new File(plugins, 'META-INF/MANIFEST.MF').toURI().toURL()
                : new URL("jar:${plugins.toURI()}!/META-INF/MANIFEST.MF")
        String classes = manifestUrl.withInputStream { new Manifest(it).mainAttributes.getValue('Bradaria-Plugin-Classes') }
        classes?.split(',')?.each {
            Class type = loader.loadClass(it.trim())
            Plugin plugin = type.getAnnotation(Plugin)
            if (plugin) {
                providers[plugin.name()] = type
            }
        }
    }

    static void main(String[] args) {
        def runner = new Runner(new File(System.getProperty('bradaria.plugins', 'target/aws-step-plugins-1.0.jar')),
                new File(System.getProperty('bradaria.base', 'stubs/base')), System.getProperty('bradaria.project', 'demo'), System.out)
        System.exit(runner.run(args as List))
    }

    int run(List<String> args) {
        String command = args ? args[0] : ''
        if (command == 'list') {
            providers.each { name, type ->
                out.println "${name}\t${type.getAnnotation(Plugin).service()}\t${description(type).title}"
            }
            return 0
        }
        Class type = args.size() > 1 ? providers[args[1]] : null
        if (!(command in ['describe', 'run']) || !type) {
            out.println 'usage: list | describe <provider> | run <provider> key=value ... [--node NAME attr=value ...]'
            return 2
        }
        Description description = description(type)
        if (command == 'describe') {
            out.println "${description.name}: ${description.title} - ${description.description}"
            description.properties.each { p ->
                Map options = p.renderingOptions ?: [:]
                out.println "  ${p.name}\t${p.title}\t${p.required ? 'required' : 'optional'}\tgroup=${options.groupName}" +
                        (options.selectionAccessor == 'STORAGE_PATH' ? '\tkey-storage' : '') +
                        (p.selectValues ? "\tvalues=${p.selectValues.join(',')}" : '')
            }
            return 0
        }
        return execute(type, description, args.drop(2))
    }

    private int execute(Class type, Description description, List<String> args) {
        Map<String, Object> configuration = [:]
        List<Map> nodes = []
        String name = null
        args.each { arg ->
            if (name == '--node') {
                nodes << [nodename: arg]
            } else if (arg != '--node') {
                List kv = arg.split('=', 2) as List
                (nodes ? nodes.last() : configuration)[kv[0]] = kv.size() > 1 ? kv[1] : ''
            }
            name = arg
        }
        List missing = description.properties.findAll { it.required && !configuration[it.name]?.toString()?.trim() }*.name
        if (missing) {
            out.println "Refused: required fields are blank: ${missing.join(', ')}"
            return 1
        }
        def plugin = type.getDeclaredConstructor().newInstance()
        try {
            if (plugin instanceof NodeStepPlugin) {
                if (!nodes) {
                    out.println 'Refused: a node step needs at least one --node'
                    return 1
                }
                nodes.each { Map attributes ->
                    out.println "Node ${attributes.nodename}:"
                    plugin.executeNodeStep(context(), configuration, [getNodename: { attributes.nodename }, getAttributes: { attributes }] as INodeEntry)
                }
            } else {
                plugin.executeStep(context(), configuration)
            }
        } catch (StepException e) {
            out.println "Failed: ${e.message}"
            return 1
        }
        out.println 'Succeeded'
        return 0
    }

    private PluginStepContext context() {
        ExecutionListener listener = { int level, String message, Map meta -> out.println "[${level}] ${message}" } as ExecutionListener
        StorageTree storage = { String path ->
            File file = new File(new File(base, 'keys'), path.replaceFirst('^/?keys/', ''))
            file.isFile() ? file.bytes : null
        } as StorageTree
        ExecutionContext executionContext = [
                getExecutionListener  : { listener },
                getFrameworkProperties: { properties(new File(base, 'etc/framework.properties')) },
                getProjectProperties  : { properties(new File(base, "projects/${project}/etc/project.properties")) },
                getStorageTree        : { storage }
        ] as ExecutionContext
        return { executionContext } as PluginStepContext
    }

    private static Map<String, String> properties(File file) {
        Properties properties = new Properties()
        if (file.isFile()) {
            file.withReader('UTF-8') { properties.load(it) }
        }
        properties as Map<String, String>
    }

    private static Description description(Class type) {
        type.getDeclaredConstructor().newInstance().getDescription()
    }
}
