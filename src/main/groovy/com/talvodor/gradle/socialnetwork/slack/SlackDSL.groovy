/*
 * Holds a Slack token, set as a property or by DSL call.
 */
package com.talvodor.gradle.socialnetwork.slack

class SlackDSL {

    String token
    void token(String token){
        this.token = token
    }
}
