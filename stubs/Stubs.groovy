/*
 * Stand-ins for the outside servers the plugins call, on one local HTTP port, for runs and tests:
 * GitLab's CI lint API, Telegram's Bot API, Slack's incoming webhooks and Twitter's media upload
 * and status update. Each checks what it is sent, keeps it, and answers from it.
 *
 *   java -cp /usr/share/java/groovy-all.jar:target/plugins/snakeyaml-1.33.jar groovy.ui.GroovyMain stubs/Stubs.groovy 8089
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.yaml.snakeyaml.Yaml

class Stubs {

    static final List RESERVED = ['image', 'services', 'stages', 'types', 'before_script', 'after_script',
                                  'variables', 'cache', 'include', 'default', 'workflow']

    HttpServer server
    List lints = []
    List telegramMessages = []
    List telegramPhotos = []
    List slackMessages = []
    List tweets = []
    List media = []

    static void main(String[] args) {
        Stubs stubs = new Stubs().start(args ? args[0] as int : 8089)
        println "stand-ins listening on http://localhost:${stubs.port}"
    }

    int getPort() { server.address.port }

    Stubs start(int port) {
        server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
        server.createContext('/') { HttpExchange ex ->
            try {
                byte[] body = ex.requestBody.bytes
                String path = ex.requestURI.path
                if (path == '/api/v4/ci/lint')
                    lint(ex, body)
                else if (path ==~ '/bot[^/]+/send(Message|Photo)')
                    telegram(ex, body)
                else if (path.startsWith('/1.1/'))
                    twitter(ex, body)
                else
                    slack(ex, body)
            } catch (Exception e) {
                answer(ex, 500, [error: e.toString()])
            }
        }
        server.start()
        this
    }

    void stop() { server.stop(0) }

    def lint(HttpExchange ex, byte[] body) {
        String content = new JsonSlurper().parse(body).content
        List errors = []
        def doc = null
        try {
            doc = new Yaml().load(content)
        } catch (Exception e) {
            errors << "Invalid configuration format: ${e.message}".toString()
        }
        if (errors.empty && !(doc instanceof Map))
            errors << 'Invalid configuration format'
        // Only a few of GitLab's lint checks are imitated: a map with a visible job, each job a
        // map with a script, and a listed stage. A job with only trigger:, which GitLab accepts,
        // is reported here as missing a script.
        if (errors.empty) {
            List stages = doc.stages ?: ['build', 'test', 'deploy']
            Map jobs = doc.findAll { k, v -> !(k.toString() in RESERVED) && !k.toString().startsWith('.') }
            if (!jobs)
                errors << 'jobs config should contain at least one visible job'
            jobs.each { name, job ->
                if (!(job instanceof Map))
                    errors << "jobs:${name} config should be a hash".toString()
                else if (!job.script)
                    errors << "jobs:${name} config should implement a script: or a trigger: keyword".toString()
                else if (job.stage && !(job.stage in stages))
                    errors << "${name} job: chosen stage does not exist; available stages are ${stages.join(', ')}".toString()
            }
        }
        lints << [content: content, errors: errors]
        answer(ex, 200, [status: errors ? 'invalid' : 'valid', errors: errors])
    }

    def telegram(HttpExchange ex, byte[] body) {
        String method = ex.requestURI.path.split('/').last()
        // Telegram also takes parameters as form or JSON bodies; here sendMessage reads only the
        // query string and sendPhoto only a multipart upload, so a photo given as a URL or file_id
        // is refused.
        Map params = method == 'sendMessage' ? query(ex.requestURI.rawQuery) : multipart(ex, body)
        String error = null
        if (!params.chat_id)
            error = 'Bad Request: chat_id is empty'
        else if (method == 'sendMessage' && !params.text)
            error = 'Bad Request: message text is empty'
        else if (params.parse_mode && !(params.parse_mode in ['HTML', 'Markdown']))
            error = "Bad Request: unsupported parse_mode ${params.parse_mode}".toString()
        else if (method == 'sendPhoto' && !(params.photo instanceof Map))
            error = 'Bad Request: there is no photo in the request'
        if (error)
            return answer(ex, 400, [ok: false, error_code: 400, description: error])

        Map kept = [token: ex.requestURI.path.split('/')[1].substring(3)] + params
        Map result = [message_id: telegramMessages.size() + telegramPhotos.size() + 1, chat: [id: params.chat_id],
                      date: (System.currentTimeMillis() / 1000) as long]
        if (method == 'sendMessage') {
            telegramMessages << kept
            result.text = params.text
        } else {
            telegramPhotos << kept
            result.photo = [[file_id: "photo${telegramPhotos.size()}".toString(), file_size: params.photo.bytes.length]]
        }
        answer(ex, 200, [ok: true, result: result])
    }

    def slack(HttpExchange ex, byte[] body) {
        def json = body ? new JsonSlurper().parse(body) : null
        if (!(json instanceof Map) || !json.text)
            return answer(ex, 400, 'no_text')
        slackMessages << [path: ex.requestURI.path, text: json.text]
        answer(ex, 200, 'ok')
    }

    def twitter(HttpExchange ex, byte[] body) {
        // Only the OAuth prefix is checked, not the signature, so any keys pass, unlike Twitter.
        if (!ex.requestHeaders.getFirst('Authorization')?.startsWith('OAuth '))
            return answer(ex, 401, [errors: [[code: 32, message: 'Could not authenticate you.']]])
        if (ex.requestURI.path == '/1.1/media/upload.json') {
            Map upload = multipart(ex, body).media
            if (!(upload instanceof Map))
                return answer(ex, 400, [errors: [[code: 38, message: 'media parameter is missing.']]])
            media << upload
            return answer(ex, 200, [media_id: media.size(), media_id_string: "${media.size()}".toString(),
                                    size: upload.bytes.length])
        }
        Map params = query(new String(body, 'UTF-8'))
        if (!params.status)
            return answer(ex, 403, [errors: [[code: 170, message: 'Missing required parameter: status.']]])
        List ids = params.media_ids ? params.media_ids.split(',').collect { it as long } : []
        // Media ids here are 1, 2, 3… in upload order, and any number may be attached; Twitter
        // allows at most four.
        if (ids.any { it < 1 || it > media.size() })
            return answer(ex, 400, [errors: [[code: 324, message: 'Invalid media id.']]])
        tweets << [text: params.status, media_ids: ids]
        answer(ex, 200, [id: tweets.size(), id_str: "${tweets.size()}".toString(), text: params.status,
                         created_at: new Date().format('EEE MMM dd HH:mm:ss Z yyyy', TimeZone.getTimeZone('UTC')),
                         user: [id: 1, screen_name: 'stub']])
    }

    static Map query(String raw) {
        (raw ?: '').split('&').findAll().collectEntries {
            List kv = it.split('=', 2) as List
            [(URLDecoder.decode(kv[0], 'UTF-8')): URLDecoder.decode(kv[1] ?: '', 'UTF-8')]
        }
    }

    // Text fields come back as Strings, file parts as [filename, contentType, bytes].
    static Map multipart(HttpExchange ex, byte[] body) {
        String boundary = (ex.requestHeaders.getFirst('Content-Type') =~ /boundary="?([^";]+)/)[0][1]
        String raw = new String(body, 'ISO-8859-1')
        raw.split("--${boundary}").findAll { !it.startsWith("--") && it.contains("\r\n\r\n") }.collectEntries { part ->
            int split = part.indexOf('\r\n\r\n')
            String headers = part.substring(0, split)
            String content = part.substring(split + 4, part.lastIndexOf('\r\n'))
            String name = (headers =~ /;\s*name="([^"]*)"/)[0][1]
            def filename = headers =~ /filename="([^"]*)"/
            def type = headers =~ /(?i)Content-Type: *(\S+)/
            [(name): filename ? [filename: filename[0][1], contentType: type ? type[0][1] : null,
                                 bytes: content.getBytes('ISO-8859-1')]
                              : new String(content.getBytes('ISO-8859-1'), 'UTF-8')]
        }
    }

    static void answer(HttpExchange ex, int status, def body) {
        byte[] bytes = (body instanceof String ? body : JsonOutput.toJson(body)).getBytes('UTF-8')
        ex.responseHeaders.add('Content-Type', body instanceof String ? 'text/plain' : 'application/json')
        ex.sendResponseHeaders(status, bytes.length)
        ex.responseBody.withStream { it.write(bytes) }
    }
}
