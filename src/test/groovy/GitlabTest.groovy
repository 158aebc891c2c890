import org.junit.Test

class GitlabTest {

    static final String APPLY = "apply plugin: 'com.talvodor.gradle.gitlab'\n"

    @Test
    void installsAnExecutablePrePushHook() {
        GradleBuild build = new GradleBuild(APPLY)
        // The hook task needs a .git folder, so the temp folder is made a repository first.
        assert ['git', 'init', '-q', build.dir.path].execute().waitFor() == 0
        assert build.run('installValidateGitlabCIHook').exitCode == 0 : build.output
        File hook = build.file('.git/hooks/pre-push')
        assert hook.canExecute() && hook.text.contains('./gradlew validateGitlabCI')
    }

    @Test
    void hookFailsWhenOneExistsWithoutOverwriteOrOutsideAGitRepository() {
        GradleBuild build = new GradleBuild(APPLY + 'gitlabCI { oveerwriteHook false }\n')
        build.file('.git/hooks/pre-push').text = 'mine'
        assert build.run('installValidateGitlabCIHook').exitCode != 0
        assert build.output.contains('The pre-push hook already exists')
        assert build.file('.git/hooks/pre-push').text == 'mine'

        // A fresh temp folder has no .git, so the task must fail there.
        GradleBuild outside = new GradleBuild(APPLY).run('installValidateGitlabCIHook')
        assert outside.exitCode != 0 && outside.output.contains("There isn't a git repository")
    }

    @Test
    void validatesTheCiFileWithTheLintApi() {
        GradleBuild build = new GradleBuild(APPLY)
        build.file('.gitlab-ci.yml').text = 'unit:\n  script: [echo hi]\n'
        assert build.run('validateGitlabCI').exitCode == 0 : build.output

        // Two faults at once: unit names stage test, which is absent from stages [build], and lint
        // has no script; both must be printed.
        build.file('.gitlab-ci.yml').text = 'stages: [build]\nunit:\n  stage: test\n  script: [echo hi]\nlint:\n  stage: build\n'
        assert build.run('validateGitlabCI').exitCode != 0
        assert build.output.contains('unit job: chosen stage does not exist')
        assert build.output.contains('jobs:lint config should implement a script')
    }
}
