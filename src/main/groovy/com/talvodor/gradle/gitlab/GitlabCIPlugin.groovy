/*
 * Registers the plugin by applying Gradle's base plugin, creating a 'gitlabCI' extension, and
 * adding two tasks in the 'verification' group. Each task takes its settings from the extension.
 */
package com.talvodor.gradle.gitlab

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project

class GitlabCIPlugin implements Plugin<Project>{

    @Override
    void apply(Project project) {
        // Inside project.with, apply, extensions and tasks resolve against the project.
        project.with {

            apply plugin: 'base'
            // The extension is created before the tasks, because their configuration actions refer
            // to it.
            GitlabExtension extension = extensions.create('gitlabCI', GitlabExtension, project )

            tasks.create('installValidateGitlabCIHook', InstallHookTask, new Action<InstallHookTask>() {
                @Override
                void execute(InstallHookTask t) {
                    t.overwrite.set(  extension.oveerwriteHook )
                }
            }).group = 'verification'

            tasks.create('validateGitlabCI', GitlabCIValidatorTask, new Action<GitlabCIValidatorTask>() {
                @Override
                void execute(GitlabCIValidatorTask t) {
                    t.api.set( extension.api )
                }
            }).group = 'verification'
        }
    }
}
