/*
 * Applies the base plugin, registers a csv extension, then creates a queryCsv task whose database
 * comes from that extension's property.
 */
package com.talvodor.gradle.querycsv

import org.gradle.api.Plugin
import org.gradle.api.Project

class QueryCsvPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        project.with{
            // The base plugin supplies standard lifecycle tasks such as clean and assemble.
            apply plugin:'base'

            QueryCsvExtension csvExtension = extensions.create('csv', QueryCsvExtension, project)

            task(type: QueryCSVTask, group:'csv', description: 'query a csv imported', 'queryCsv'){
                database = csvExtension.database
            }
        }
    }
}
