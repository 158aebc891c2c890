/*
 * Gradle task that loads a delimited text file into an embedded Derby table and can then run a SQL
 * query against it, storing the rows in queryResult. The action imports first, which builds the
 * shared data source and creates the table if needed. It then queries through that same data
 * source and closes a connection. executeQuery relies on runImportCSV having set
 * embeddedDataSource.
 */
package com.talvodor.gradle.querycsv

import groovy.sql.Sql
import org.apache.derby.jdbc.EmbeddedDataSource
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

class QueryCSVTask extends DefaultTask {

    private Object csvObject

    @InputFile
    File getCsv() { project.file( csvObject )}

    void setCsv( Object csvFile ){
        csvObject = csvFile
    }

    void csv(Object csvFile ){ csvObject = csvFile }


    private String queryString
    @Optional
    @Input
    String getQuery(){ queryString }

    void setQuery(String queryString){
        this.queryString = queryString
    }

    void query(String queryString ){ this.queryString = queryString }


    @Optional
    List<Map> queryResult

    @Optional
    @Input
    String tableName

    @Optional
    @Input
    String separator=';'

    @Internal
    Property<String> database

    @Internal
    EmbeddedDataSource embeddedDataSource

    QueryCSVTask(){
        // The database name must be set before the action runs, because Property.get() fails when
        // no value is present.
        this.database = project.objects.property(String.class)
    }

    @TaskAction
    void main(){
        if(csv.exists())
            runImportCSV()
        if(queryString)
            executeQuery(queryString)

        embeddedDataSource.connection.close()
    }

    void runImportCSV(){
        // The default table name is the file name with its last extension removed, e.g.
        // "sales.2020.csv" splits to [sales, 2020, csv], drops csv and joins to "sales2020".
        this.tableName = this.tableName ?: csv.name.split('\\.').dropRight(1).join('')
        this.embeddedDataSource = new EmbeddedDataSource(databaseName:"build/${database.get()}", createDatabase: "create" )

        Sql sql = new Sql(this.embeddedDataSource)
        List header = null

        csv.withReader {
            header = it.readLine().split( separator ) as List
            try{
                // Used as an existence probe: any failure is taken to mean the table is missing.
                sql.rows("select count(*) from " + this.tableName).size()
                // the table exists: empty it, so the rows below replace those of an earlier run
                sql.execute("DELETE FROM " + this.tableName)
            }catch(Exception e){
                // the table does not exist yet, so create it from the header columns
                e.printStackTrace()
                List createTableScript = [ "CREATE TABLE ${tableName} ("]
                // Every column is varchar(250); header [a,b] yields "a varchar(250) ," then "b
                // varchar(250) ".
                header.eachWithIndex { f, i ->  createTableScript.add( "${f} varchar(250) ${i==header.size()-1?'':','}")}
                createTableScript.add(")")
                sql.execute createTableScript.join(" ")
            }

        }

        // eachLine rereads the file from the start, so the header must be skipped again.
        Boolean first = true

        List qry = ["INSERT INTO ${tableName} ("]
        header.eachWithIndex { f, i ->  qry.add( "${f} ${i==header.size()-1?'':','}")}
        qry.add( ") VALUES (")
        header.eachWithIndex { f, i ->  qry.add("${i==header.size()-1?'?':'?,'}")}
        qry.add(")")

        // Inserts are sent in batches of 1000.
        sql.withBatch(1000, qry.join(" ") ) { ps ->
            csv.eachLine { line ->
                // skip the header line
                if( first ){
                    first = false
                    return null
                }
                // limit -1 keeps trailing empty fields, so a line ending in an empty value is kept
                def fields = line.split(separator, -1) as List
                if( fields.size() == header.size() )
                    ps.addBatch fields
            }
        }
    }


    void executeQuery(String query){
        Sql sql = new Sql(this.embeddedDataSource)
        queryResult = sql.rows(query)
    }
}
