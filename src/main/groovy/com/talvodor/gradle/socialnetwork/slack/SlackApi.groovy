/*
 * Sends a message as a JSON text field to a Slack webhook on the hooks host.
 */
package com.talvodor.gradle.socialnetwork.slack

import groovyx.net.http.ContentTypes
import groovyx.net.http.HttpBuilder

class SlackApi {
    static final String BASEURL = System.getProperty('slack.url', "https://hooks.slack.com")

    String token

    void sendMessage(String message, String format = null){

        HttpBuilder.configure {

            request.uri = BASEURL
            request.contentType = ContentTypes.JSON[0]
        }.post {
            // The token makes up the whole path after the host.
            request.uri.path="/${token}"
            request.body = [
                    text: message
            ]
        }
    }
}
