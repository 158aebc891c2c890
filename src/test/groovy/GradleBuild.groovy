/*
 * Test harness: a build in a temporary folder that applies the packaged plugins from target/plugins
 * and points them at the stand-ins, run with Debian's gradle as a user runs it.
 */
class GradleBuild {

    static final Stubs stubs = new Stubs().start(0)

    File dir = File.createTempDir()
    File workingDir = dir
    String output
    int exitCode

    GradleBuild(String script) {
        String url = "http://localhost:${stubs.port}"
        file('build.gradle').text = """buildscript {
    dependencies {
        classpath fileTree('${new File('target/plugins').absolutePath}')
    }
}
""" + script
        file('gradle.properties').text = ['gitlab.url', 'telegram.url', 'slack.url'].collect { "systemProp.$it=$url\n" }.join() +
                "systemProp.twitter4j.restBaseURL=$url/1.1/\nsystemProp.twitter4j.uploadBaseURL=$url/1.1/\n"
    }

    File file(String path) {
        File f = new File(dir, path)
        f.parentFile.mkdirs()
        f
    }

    GradleBuild run(String... tasks) {
        Process p = (['gradle', '--no-daemon', '-q', '--continue', '-p', dir.path] + (tasks as List)).execute(null, workingDir)
        StringBuilder out = new StringBuilder()
        p.waitForProcessOutput(out, out)
        output = out.toString()
        exitCode = p.exitValue()
        this
    }
}
