/*
 * Posts a tweet through twitter4j: each media file is uploaded first, then the message goes out
 * as a status carrying their ids. twitter4j's own system property twitter4j.restBaseURL chooses the
 * API host; it reads none for uploads, so twitter4j.uploadBaseURL is read here.
 */
package com.talvodor.gradle.socialnetwork.twitter

import twitter4j.StatusUpdate
import twitter4j.Twitter
import twitter4j.TwitterFactory
import twitter4j.conf.ConfigurationBuilder

class TwitterProxy {

    void sendTweet(String message, List media, CredentialDSL credentials){
        Twitter twitter = new TwitterFactory(new ConfigurationBuilder()
                .setOAuthConsumerKey(credentials.consumerKey)
                .setOAuthConsumerSecret(credentials.consumerSecret)
                .setOAuthAccessToken(credentials.accessToken)
                .setOAuthAccessTokenSecret(credentials.accessTokenSecret)
                .setUploadBaseURL(System.getProperty('twitter4j.uploadBaseURL', 'https://upload.twitter.com/1.1/'))
                .build()).instance

        StatusUpdate status = new StatusUpdate(message)
        status.mediaIds = media.collect { twitter.uploadMedia(it as File).mediaId } as long[]
        twitter.updateStatus(status)
    }
}
