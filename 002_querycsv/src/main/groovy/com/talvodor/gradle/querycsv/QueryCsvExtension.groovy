/*
 * Holds the csv database path as a lazy property, defaulting to build/csv.
 */
package com.talvodor.gradle.querycsv

import org.gradle.api.Project
import org.gradle.api.provider.Property

class QueryCsvExtension {

    final Property<String> database

    QueryCsvExtension(Project project) {
        database = project.objects.property(String)
        database.set( 'build/csv' )
    }

    /**
     * Lets build scripts write database 'path' instead of assigning the property.
     */
    void database( Object f ){
        database.set(f)
    }
}
