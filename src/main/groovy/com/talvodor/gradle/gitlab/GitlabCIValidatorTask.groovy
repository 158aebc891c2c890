/*
 * Checks the project's .gitlab-ci.yml against GitLab's CI lint endpoint. The file is parsed as
 * YAML, turned into a JSON string and posted, and the task fails unless the response status is
 * 'valid'. If the file is absent, the task does nothing.
 */
package com.talvodor.gradle.gitlab

import groovy.json.JsonOutput
import groovyx.net.http.ContentTypes
import groovyx.net.http.HttpBuilder
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskExecutionException
import org.yaml.snakeyaml.Yaml

class GitlabCIValidatorTask extends DefaultTask {

    @Input
    final Property<String> api = project.objects.property(String)

    @Internal
    String getUrl(){
        // The host comes from the gitlab.url system property, by default gitlab.com.
        "${System.getProperty('gitlab.url', 'https://gitlab.com')}/api/${api.get()}/ci/lint"
    }

    @TaskAction
    void main(){

        File gitlabci = project.file('.gitlab-ci.yml')
        if( gitlabci.exists()==false)
            return

        def content = gitlabci.withInputStream { new Yaml().load(it) }

        def resp = HttpBuilder.configure {
            request.uri = url
            request.contentType = ContentTypes.JSON[0]
        }.post {
            request.body = [content : JsonOutput.toJson(content) ]
        }
        // Any status other than 'valid' fails the build, with the response's errors in the
        // message.
        if(resp.status!='valid')
            throw new TaskExecutionException(this,  new RuntimeException("${resp.errors}".toString()))
    }
}
