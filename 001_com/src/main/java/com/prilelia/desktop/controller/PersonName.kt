/*
 * Holds a person's name parts; each defaults to an empty string but may be null.
 */
package com.prilelia.desktop.controller

class PersonName(val firstname : String? = "", val middlename : String? = "", val lastname: String? = "")
