/*
 * Collects the Telegram token and target channel through DSL-style method calls, each of which
 * just assigns its field.
 */
package com.talvodor.gradle.socialnetwork.telegram

/**
 * A DSL for configure Telegram API
 */
class TelegramDSL {

    String token
    String channel

    /**
     * Token used to access into Telegram's Channel
     *
     * @param token
     */
    void token(String token){
        this.token = token
    }

    /**
     * Where to post messages
     *
     * @param channel
     */
    void channel(String channel){
        this.channel = channel
    }
}
