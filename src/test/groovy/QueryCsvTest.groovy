import org.junit.Test

class QueryCsvTest {

    @Test
    void importsTheCsvAndQueriesItAgainOnTheExistingTable() {
        GradleBuild build = new GradleBuild("""apply plugin: 'com.talvodor.gradle.querycsv'
csv { database 'people' }
queryCsv {
    csv 'people.csv'
    query "select name from people where age > '35' order by name"
}
queryCsv.doLast { println queryResult }
""")
        build.file('people.csv').text = 'name;age\nana;30\nbob;41\ncid;52\n'
        assert build.run('queryCsv').exitCode == 0 : build.output
        assert build.output.contains('[{NAME=bob}, {NAME=cid}]')

        // The table exists now, and the same rows are imported into it again.
        assert build.run('queryCsv').exitCode == 0 : build.output
        assert build.output.contains('[{NAME=bob}, {NAME=bob}, {NAME=cid}, {NAME=cid}]')
    }
}
