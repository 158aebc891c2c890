/*
 * A Gradle task that posts a text message and then a series of images to a Telegram channel
 * through TelegramApi. The credentials closure fills a TelegramDSL with token and channel, and the
 * action reads that configuration directly, so credentials must be configured before the task
 * runs. Media entries collect in a private list and become files only when the media property is
 * read: directories are expanded and png/jpg URLs are downloaded. The action sends the message
 * first, then each resolved file as an image, and wraps any failure in a TaskExecutionException.
 */
package com.talvodor.gradle.socialnetwork

import com.talvodor.gradle.socialnetwork.telegram.TelegramApi
import com.talvodor.gradle.socialnetwork.telegram.TelegramDSL

import groovy.util.logging.Log

import org.gradle.api.DefaultTask
import org.gradle.api.InvalidUserDataException
import org.gradle.api.file.FileCollection
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskExecutionException

@Log
class TelegramTask extends DefaultTask{

    private TelegramDSL configuration

    Object message

    @Internal
    String sendAs

    private List<Object> medias = []

    /**
     * Add your credentials to be able to connect
     * with telegram
     */
    @Optional
    @Input
    void credentials(@DelegatesTo(strategy = Closure.DELEGATE_FIRST, value = TelegramDSL) Closure cl) {
      configuration = new TelegramDSL()
      // rehydrate makes the DSL the delegate and the project the owner, so with DELEGATE_FIRST a
      // name such as token resolves on the configuration before the project.
      def clone = cl.rehydrate(configuration, project, this)
      clone()
    }

    @Input
    Object getMessage(){
        message
    }

    /**
     * the message to be sent
     * can be a String or a File
     * with the message
     */
    void message( message ){
        this.message = message
    }

    @Internal
    String getSendAsHTML(){
        // Reading this getter also sets sendAs, so the parse mode passed to sendMessage is
        // whichever of these two getters the build read last; it stays null if neither was read.
        // Both are internal, as Gradle reads every input getter before the action.
        this.sendAs = 'HTML'
        this.sendAs
    }

    @Internal
    String getSendAsMarkdown(){
        this.sendAs = 'Markdown'
        this.sendAs
    }

    @Internal
    private boolean validMediaExtension( String url){
        url = url.toLowerCase()
        if( url.endsWith(".png") )
            return true
        if( url.endsWith(".jpg") )
            return true

        return false
    }

    /**
     * Resolves the media entries to files: directories are expanded
     * and png/jpg URLs are downloaded into the temporary dir
     */
    @Internal
    List<Object> buildFileList(){
        List list = []
        medias.each {
            // Defaults to the raw entry, so a String that is neither a local path nor a png/jpg
            // URL is still added unchanged.
            def add = [it]
            try{
               // project.file throws InvalidUserDataException for values it cannot map to a local
               // path, such as an http URL, and the catch below handles those.
               File file = project.file(it)
               if( file.isDirectory() ){
                   add = file.listFiles()
               }else{
                   add = [file]
               }
            }catch(InvalidUserDataException iudae){
                if( it instanceof String){
                    String url = it.toString()
                    if( url.endsWith(".png") || url.endsWith(".jpg") ) {
                        // A URL ending in /img/cat.png gives '/cat.png', so the download is saved
                        // as cat.png in the task's temporary dir.
                        def tmp = new File(temporaryDir, url.substring(url.lastIndexOf('/')))
                        tmp.bytes = url.toURL().bytes
                        add = [tmp]
                    }
                }
            }
            list.addAll(add)
        }
        list
    }

    @InputFiles
    @Optional
    FileCollection getMedia() {
        project.files(buildFileList())
    }

    void setMedia(Object ... medias) {
        // Replaces the whole list, whereas media appends to it.
        this.medias.clear()
        this.media(medias)
    }

    void media(Object ... medias) {
        this.medias.addAll(medias as List)
    }

    // Method that is executed when the task is run.
    @TaskAction
    void main() {
        try {
            // By Groovy truth, a null or empty message fails here, and the catch below turns that
            // into a task failure.
            assert message : "a message must to be provider"

            TelegramApi api = new TelegramApi(
                    token: configuration.token,
                    channel: configuration.channel
            )

            String txt = null
            // A File message is sent as its contents; anything else is sent as its string form.
            if( message instanceof File )
                txt= message.text
            else
                txt = "$message"

            api.sendMessage( txt, sendAs)

            // Reading media calls buildFileList again, so any URLs are downloaded again at this
            // point.
            media.toList().each {
                api.sendImage( it )
            }

        }catch(Exception e){
            log.severe(e.message)
            throw new TaskExecutionException(this, new Exception("Exception occured while processing twitter task", e))
        }
    }
}
