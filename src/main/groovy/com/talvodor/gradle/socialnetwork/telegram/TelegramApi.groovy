/*
 * Sends text messages and photos to a Telegram chat through the Bot HTTP API with http-builder-ng.
 * Both token and channel must be set before any call, since every request puts them in its path or
 * parameters. Each call configures a fresh HttpBuilder on the base URL and sends one request. The
 * single-file image overload derives a content type and delegates to the general overload.
 */
package com.talvodor.gradle.socialnetwork.telegram

import groovyx.net.http.ApacheEncoders
import groovyx.net.http.HttpBuilder
import groovyx.net.http.MultipartContent
import groovyx.net.http.NativeHandlers

/**
 * Implementation of a Rest Telegram API to send messages
 */
class TelegramApi {

    final static String BASEURL = System.getProperty('telegram.url', 'https://api.telegram.org')

    String token
    String channel

    /**
     * send a formatted messages to a Chat
     *
     * HTML style messages must be escaped like &gt &lt
     *
     * @param message
     * @param format Allowed formats HTML | Markdown
     */
    void sendMessage(String message, String format=null){
        HttpBuilder.configure {
            request.uri = BASEURL
        }.get {
            // The bot token sits in the path, so it appears in the request URI.
            request.uri.path="/bot$token/sendMessage"
            request.uri.query=[chat_id:channel, text:message]
            // Groovy truth skips parse_mode for both null and empty formats.
            if( format ){
                request.uri.query+=[parse_mode:format]
            }
        }
    }
    /**
     * Send an image to a chat
     *
     * @param file
     */
    void sendImage(File file ) {
        // Takes the text after the last dot, so "chart.png" gives "image/png"; a name with no dot
        // yields the whole name.
        String extension = file.name.split('\\.').last()
        sendImage( file.name, file, "image/${extension}" )
    }

    /**
     * Send an image in anyway
     *
     * Images could be send as Files, byte arrays or an InputStream
     * @param name Label to be shown in the chat
     * @param content
     * @param contentType
     */
     void sendImage( String name, def content, String contentType ) {

        HttpBuilder.configure {
            request.uri = BASEURL
        }.post {
            request.uri.path="/bot$token/sendPhoto"
            request.contentType = 'multipart/form-data'
            request.body = MultipartContent.multipart{
                field 'chat_id', channel
                part 'photo', name,  contentType , content
            }
            // The multipart body needs the Apache encoder, and png and jpg parts use the raw binary
            // encoder.
            request.encoder 'multipart/form-data', ApacheEncoders.&multipart
            request.encoder 'image/png', NativeHandlers.Encoders.&binary
            request.encoder 'image/jpg', NativeHandlers.Encoders.&binary
        }
    }

}
