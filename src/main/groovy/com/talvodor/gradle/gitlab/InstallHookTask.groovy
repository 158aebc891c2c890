/*
 * Writes an executable pre-push Git hook that runs the validateGitlabCI Gradle task through the
 * wrapper before each push. The task action fails when the project has no .git/hooks directory,
 * and replaces an existing hook only when the overwrite property is true.
 */
package com.talvodor.gradle.gitlab

import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskExecutionException

/**
 * Create a pre-push Git hook
*/
class InstallHookTask extends DefaultTask {

    @Optional
    final Property<Boolean> overwrite

    InstallHookTask(){
        overwrite = project.objects.property(Boolean)
    }

    @TaskAction
    void main(){
        File hooksDir = project.file('.git/hooks')
        if( hooksDir.exists()==false ) {
            throw new TaskExecutionException(this, new RuntimeException("There isn't a git repository"))
        }
        File prepush = new File(hooksDir, "pre-push")
        if( prepush.exists() ) {
            if (overwrite.get()==false ) {
                throw new TaskExecutionException(this, new RuntimeException("The pre-push hook already exists"))
            } else {
                logger.info("Overwritting pre-push hook")
            }
        }
        prepush.text = """#!/bin/sh\n./gradlew validateGitlabCI\n"""
        // Git runs a hook only if its file is executable.
        prepush.executable=true
    }
}
