/*
 * Starts a StubServer before a test or a test class and stops it after, using the default seed
 * unless dataFile is given.
 */
package com.lorvirix.testutil

import com.lorvirix.stub.server.StubServer
import org.junit.rules.ExternalResource
import java.io.File

/**
 * Runs the server stand-in in-process on the manifest's port (8099) around a test class
 * (`@get:ClassRule`/`@JvmField @ClassRule` in a companion) or around each test (`@get:Rule`, a
 * fresh seed for every test). [dataFile] picks another seed file.
 */
open class StubServerRule(private val dataFile: File? = null) : ExternalResource() {

    lateinit var server: StubServer
        private set

    override fun before() {
        server = (if (dataFile != null) StubServer(dataFile) else StubServer()).start()
    }

    override fun after() {
        // If before failed, server is still unset and this throws.
        server.stop()
    }
}
