/*
 * Gradle plugin that applies the base plugin and then registers the tasks twitter, telegram and
 * slack in the 'others' group. Each task gets an empty configuration closure, so the build script
 * sets credentials and message itself.
 */
package com.talvodor.gradle.socialnetwork

import org.gradle.api.Plugin
import org.gradle.api.Project

class SocialNetworkPlugin implements Plugin<Project>{

    @Override
    void apply(Project project) {
        // Inside `with`, apply and task resolve against the project.
        project.with{
            apply plugin : 'base'

            task(
                    type: TwitterTask,
                    group: 'others',
                    description: 'publish a tweet',
                    'twitter'
            ){}
            task(
                    type: TelegramTask,
                    group: 'others',
                    description: 'send a message to a Telegram channel',
                    'telegram'
            ){}
            task(
                    type: SlackTask,
                    group: 'others',
                    description: 'send a message to a Slack room',
                    'slack'
            ){}
        }
    }
}
