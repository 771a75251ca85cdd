/*
 * A child from the children call: the student id and the display name.
 */
package com.obvaria.sbt_integration.ui.health.model

data class ChildHealth(val idStudent: Int, val name: String)
