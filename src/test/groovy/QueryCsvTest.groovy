/*
 * Runs the querycsv plugin on a semicolon-separated CSV twice in the same folder, and checks that
 * the second run finds the same rows.
 */
import org.junit.Test

class QueryCsvTest {

    @Test
    void importsTheCsvAndReplacesItsRowsOnTheExistingTable() {
        GradleBuild build = new GradleBuild("""apply plugin: 'com.talvodor.gradle.querycsv'
csv { database 'people' }
queryCsv {
    csv 'people.csv'
    query "select name, note from people where age > '35' order by name"
}
queryCsv.doLast { println queryResult }
""")
        build.file('people.csv').text = 'name;age;note\nana;30;x\nbob;41;\ncid;52;y\n'
        assert build.run('queryCsv').exitCode == 0 : build.output
        // Age is compared as text: '30' is below '35', so ana is dropped; column names come back
        // upper-case.
        String rows = '[{NAME=bob, NOTE=}, {NAME=cid, NOTE=y}]'
        assert build.output.contains(rows)

        // The table exists now, and its rows are replaced, not imported again.
        assert build.run('queryCsv').exitCode == 0 : build.output
        assert build.output.contains(rows)
    }
}
