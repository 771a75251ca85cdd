package com.obvaria.sbt_integration

/**
 * The build's flavour settings. A school's build sets idSchool (-1 is the generic build) and isPaymentMethods;
 * BASE_URL is the school transport server. Each can be given as a system property (sbt.idSchool,
 * sbt.isPaymentMethods, sbt.baseUrl) or set by a test.
 */
object BuildConfig {
    @JvmField var idSchool: Int = System.getProperty("sbt.idSchool")?.toInt() ?: -1
    @JvmField var isPaymentMethods: Boolean = System.getProperty("sbt.isPaymentMethods").toBoolean()
    @JvmField var BASE_URL: String = System.getProperty("sbt.baseUrl") ?: "http://localhost:8080/"
}
