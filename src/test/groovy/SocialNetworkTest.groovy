import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.junit.Test

class SocialNetworkTest {

    static final String APPLY = "apply plugin: 'com.talvodor.gradle.socialnetwork'\n"

    Stubs stubs = GradleBuild.stubs

    static File image(File file, String type) {
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), type, file)
        file
    }

    @Test
    void tweetsTheMessageWithAtMostFourImages() {
        GradleBuild build = new GradleBuild(APPLY + """twitter {
    credentials { consumerKey 'ck'; consumerSecret 'cs'; accessToken 'at'; accessTokenSecret 'ats' }
    message 'hello twitter'
    media 'images'
}
""")
        (1..5).each { image(build.file("images/${it}.png"), 'png') }
        int before = stubs.media.size()
        // Running from the parent folder checks that 'images' is found relative to the project,
        // not the working directory.
        build.workingDir = build.dir.parentFile
        assert build.run('twitter').exitCode == 0 : build.output
        assert stubs.tweets.last() == [text: 'hello twitter', media_ids: ((before + 1)..(before + 4)).toList()]
        // All five files are the same 2x2 black PNG, so this checks the uploaded bytes, not which
        // file went last.
        assert stubs.media.last().bytes == build.file('images/1.png').bytes
    }

    @Test
    void sendsTheTelegramMessageAndEachImage() {
        GradleBuild build = new GradleBuild(APPLY + """telegram {
    credentials { token 'bot-token'; channel '@news' }
    message file('message.txt')
    sendAsHTML
    media 'images'
}
""")
        build.file('message.txt').text = 'hello <b>telegram</b>'
        image(build.file('images/a.png'), 'png')
        image(build.file('images/b.jpg'), 'jpg')
        int before = stubs.telegramPhotos.size()
        assert build.run('telegram').exitCode == 0 : build.output
        assert stubs.telegramMessages.last() == [token: 'bot-token', chat_id: '@news', text: 'hello <b>telegram</b>', parse_mode: 'HTML']
        // Sorted, so the order the photos are sent in does not matter.
        assert stubs.telegramPhotos.drop(before)*.photo*.filename.sort() == ['a.png', 'b.jpg']
    }

    @Test
    void postsTheSlackMessage() {
        GradleBuild build = new GradleBuild(APPLY + "slack {\n    credentials { token 'T0/B0/secret' }\n    message 42\n}\n")
        assert build.run('slack').exitCode == 0 : build.output
        assert stubs.slackMessages.last() == [path: '/T0/B0/secret', text: '42']
    }

    @Test
    void anEmptyMessageFailsEachTask() {
        GradleBuild build = new GradleBuild(APPLY + """twitter { credentials { consumerKey 'ck' }; message '' }
telegram { credentials { token 't'; channel 'c' }; message '' }
slack { credentials { token 't' }; message '' }
""")
        int sent = stubs.tweets.size() + stubs.telegramMessages.size() + stubs.slackMessages.size()
        // --continue lets all three tasks run, so each failure is reported.
        assert build.run('twitter', 'telegram', 'slack').exitCode != 0
        ['twitter', 'telegram', 'slack'].each { assert build.output.contains("Execution failed for task ':$it'") }
        assert stubs.tweets.size() + stubs.telegramMessages.size() + stubs.slackMessages.size() == sent
    }
}
