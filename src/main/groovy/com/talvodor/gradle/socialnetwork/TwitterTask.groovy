/*
 * Gradle task that posts a tweet: the build script sets credentials in a closure, a message and
 * media entries, and the task action hands these to TwitterProxy. Media entries are stored raw and
 * resolved to files each time getMedia is read, and that getter also declares them as Gradle input
 * files.
 */
package com.talvodor.gradle.socialnetwork

import com.talvodor.gradle.socialnetwork.twitter.CredentialDSL
import com.talvodor.gradle.socialnetwork.twitter.TwitterProxy

import java.util.logging.Logger

import org.gradle.api.DefaultTask
import org.gradle.api.InvalidUserDataException
import org.gradle.api.file.FileCollection
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskExecutionException

/**
 *
 * This task send a tweet*
 *<pre>
 task sendTweet(type: TwitterTask){
     group "run"

     credentials {
         consumerKey  ''
         consumerSecret  ''
         accessToken  ''
         accessTokenSecret  ''
     }

     message "Testing Gradle! ${new Date()} from ${project.name}"
     media {
        file(jpg)
     }
 }
 </pre>
 */
class TwitterTask extends DefaultTask{

    /**
     * Null until credentials is called, and passed to TwitterProxy as it is.
     */
    private CredentialDSL credentialDSL

    /**
     * Raw String, GString or other object, turned into text only when getMessage reads it.
     */
    private def message

    /**
     * Raw entries (paths, Files, directories or image URLs) in the order added, resolved later by
     * buildFileList.
     */
    private List<Object> medias = []

    private static final transient Logger log = Logger.getLogger(TwitterTask.class.name)

    /**
     * Configure the credentials for this task
     *
     * <pre>
     credentials {
     consumerKey  ''
     consumerSecret  ''
     accessToken  ''
     accessTokenSecret  ''
     }
     </pre>
     * @param cl
     *    a close with a delegate to {@class CredentialDSL}
     */
    @Optional
    @Input
    void credentials(@DelegatesTo(strategy = Closure.DELEGATE_FIRST, value = CredentialDSL) Closure cl){
        // Each call makes a fresh CredentialDSL, so a second credentials block drops the values of
        // the first.
        credentialDSL = new CredentialDSL()
        // The DSL is the delegate, the project the owner and the task thisObject.
        def clone = cl.rehydrate(credentialDSL, project, this)
        clone.call()
    }

    /**
     * A message as the tweet
     *
     * @return the message as a String
     */
    @Input
    String getMessage(){
        // The ?. operator keeps an unset message null rather than the text "null".
        message?.toString()
    }

    /**
     * Set the message before send as tweet
     * @param message a String o a GString or a Closure
     */
    void setMessage( def message){
        this.message = message
    }

    void message( def message){
        this.message = message
    }

    @Internal
    private boolean validMediaExtension(String url){
        url = url.toLowerCase()
        if(url.endsWith(".png"))
            return true
        if(url.endsWith(".jpg"))
            return true
        return false
    }

    /**
     *
     * @return a list of the media in the tweet
     */
    @Internal
    List<Object> buildFileList(){
        List converted = []
        medias.each {
            // The raw entry stays as the default when it is neither a project file nor a
            // downloadable image.
            def add = [it]
            try {
                File file = project.file(it)

                if (file.isDirectory()) {
                    // Keeps only four entries, in listFiles order, so a folder of six images adds
                    // four.
                    add = file.listFiles().take(4)
                } else {
                    add = [file]
                }
            }catch(InvalidUserDataException iudae){
                // not a project file: download remote images into the task's temporary dir
                if(it instanceof String){
                    // Only String entries ending in lowercase .png or .jpg are fetched, and each
                    // file is named after the URL's last path segment.
                    String url = it.toString()
                    if( url.endsWith(".png") || url.endsWith(".jpg")){
                        def tmp = new File(temporaryDir, url.substring(url.lastIndexOf('/')))
                        tmp.bytes = url.toURL().bytes
                        add = [tmp]
                    }
                }
            }
            converted.addAll(add)
        }
        converted
    }

    @InputFiles
    @Optional
    FileCollection getMedia() {
        // Every read runs buildFileList again, so remote images are downloaded on each call.
        project.files(buildFileList())
    }

    void setMedia( Object...medias){
        // Replaces earlier entries, while media appends to them.
        this.medias.clear()
        media(medias)
    }

    void media(Object...medias){
        this.medias.addAll(medias as List)
    }

    @TaskAction
    void main() {
        try {
            // Under Groovy truth a null or empty message fails here, and the catch below handles
            // it like any other error.
            assert message, "a message must to be provider"
            TwitterProxy twitterProxy = new TwitterProxy()
            twitterProxy.sendTweet(message, media.toList(), credentialDSL)
        }catch(Exception ex){
            log.severe(ex.message)
            // The cause is kept so Gradle reports this task's failure.
            throw new TaskExecutionException(this, new Exception("Exception occured while processing twitter task", ex))
        }
    }

}
