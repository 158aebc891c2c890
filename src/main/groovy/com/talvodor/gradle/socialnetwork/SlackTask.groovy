/*
 * Gradle task that posts one text message to Slack through SlackApi. `credentials` runs the build
 * script's closure against a new SlackDSL whose token is used at execution. The message may be a
 * File, whose contents are sent, or any other object, sent as its string form. `credentials` must
 * run before the task executes, because `configuration` is set only there.
 */
package com.talvodor.gradle.socialnetwork

import com.talvodor.gradle.socialnetwork.slack.SlackApi
import com.talvodor.gradle.socialnetwork.slack.SlackDSL
import groovy.util.logging.Log
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskExecutionException

@Log
class SlackTask extends DefaultTask {

    private def message

    @Optional
    @Input
    void credentials(@DelegatesTo(strategy = Closure.DELEGATE_FIRST, value = SlackDSL)Closure cl){
        configuration = new SlackDSL()
        // Rebinds a copy with the new SlackDSL as delegate, the project as owner and this task as
        // this-object, leaving the caller's closure unchanged.
        Closure clone = cl.rehydrate(configuration, project, this)
        clone()
    }

    @Input
    def getMessage(){
        message
    }
    void setMessage(def message ){
        this.message = message
    }

    void message(def message ){
        this.message = message
    }

    @TaskAction
    void main() {
        try{
            // Groovy truth: null or an empty string fails here, and the catch below reports it.
            assert message, "a message must to be provider"
            SlackApi api = new SlackApi(token: configuration.token)
            String txt = null
            // A File is read whole, while any other value goes through a GString, so 42 is sent as
            // "42".
            if( message instanceof File){
                txt = message.text
            }else{
                txt = "${message}"
            }
            api.sendMessage(txt)
        }
        catch(Exception e){
            log.severe(e.message)
            // Wraps the error so Gradle fails the build with the original exception kept as the
            // cause.
            throw new TaskExecutionException(this, new Exception("Exception occured while processing twitter task", e))
        }
    }

    private SlackDSL configuration
}
