/*
 * Stand-in for the IntelliJ Platform: work that runs once a project is open.
 */
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}
