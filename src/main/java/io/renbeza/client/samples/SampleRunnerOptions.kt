package io.renbeza.client.samples

import android.content.Context
import io.renbeza.client.ClientOptions
import io.renbeza.client.LogOptions
import io.renbeza.client.OutputType
import io.renbeza.client.domain.Integrator

class SampleRunnerOptions( type: OutputType<*>, context: Context, integrator: Integrator )
    : ClientOptions(
    context,
    integrator ) {
    
    private val logOptions = LogOptions( levels = 2, outputType = type )
    /**
     * Taken once at construction. Later replacements of the shared handler are not seen by this
     * instance.
     */
    private val handler = SampleRunner.obtainSharedHandler()
    /**
     * All three callbacks go to the runner's handler, so request outcomes drive the run.
     */
    override fun getClientHandler() = SampleRunner.clientHandler
    override fun getFailureHandler() = SampleRunner.clientHandler
    override fun getRequestHandler() = SampleRunner.clientHandler
    override fun getHandler() = handler
    override fun getLogOptions() = logOptions
    
}
