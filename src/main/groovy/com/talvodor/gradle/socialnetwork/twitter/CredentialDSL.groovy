/*
 * Holds the Twitter OAuth keys, each set as a property or by a DSL call of the same name.
 */
package com.talvodor.gradle.socialnetwork.twitter

class CredentialDSL {

    String consumerKey
    String consumerSecret
    String accessToken
    String accessTokenSecret

    void consumerKey(String consumerKey){
        this.consumerKey = consumerKey
    }

    void consumerSecret(String consumerSecret){
        this.consumerSecret = consumerSecret
    }

    void accessToken(String accessToken){
        this.accessToken = accessToken
    }

    void accessTokenSecret(String accessTokenSecret){
        this.accessTokenSecret = accessTokenSecret
    }
}
