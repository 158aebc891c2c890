/*
 * Holds the csv database name as a lazy property, defaulting to csv; the task puts it under
 * build/, so the default database is build/csv.
 */
package com.talvodor.gradle.querycsv

import org.gradle.api.Project
import org.gradle.api.provider.Property

class QueryCsvExtension {

    final Property<String> database

    QueryCsvExtension(Project project) {
        database = project.objects.property(String)
        database.set( 'csv' )
    }

    /**
     * Lets build scripts write database 'path' instead of assigning the property.
     */
    void database( Object f ){
        database.set(f)
    }
}
